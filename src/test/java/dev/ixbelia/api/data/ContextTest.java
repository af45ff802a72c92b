/*
 * Checks how Context handles reserved keys and its JSON form. The keys iteration, obtain,
 * environment and datasetId are dropped by set, get and unSet. Custom values are written as
 * top-level JSON properties beside iteration and datasetId, and they are read back. A legacy
 * details object and unknown top-level properties are merged in with the same filtering.
 */
package dev.ixbelia.api.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class ContextTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void reservedKeysAreDroppedBySetUnSetAndGet() {
        Context context = new Context().set("iteration", 5).set("obtain", true).set("page", 2);
        context.setEnvironment("dev");
        // set("iteration", 5) was dropped, so the iteration keeps its default of 0. Only page
        // reaches details, which gives size 1.
        assertEquals(0, context.getIteration());
        assertNull(context.get("obtain"));
        assertNull(context.get("environment"));
        assertEquals(2, context.get("page"));
        assertEquals(1, context.getDetails().size());

        // unSet on a reserved key is ignored, so the real environment survives.
        context.unSet("page").unSet("environment");
        assertNull(context.get("page"));
        assertEquals("dev", context.getEnvironment());
    }

    @Test
    void reservedKeysInstalledDirectlyAreNotPersisted() {
        JMap details = new JMap();
        details.put("datasetId", "x");
        details.put("page", 2);
        // Arguments as this test uses them: iteration 1, the details map, environment dev,
        // datasetId d1. The datasetId put into the map is not persisted, so only page remains.
        Context context = new Context(1, details, "dev", "d1");
        assertEquals(1, context.getPersistedCustomContextValues().size());
        assertEquals(2, context.getPersistedCustomContextValues().get("page"));
    }

    @Test
    void customValuesAreFlattenedIntoJsonAndReadBack() throws Exception {
        Context context = new Context(3, new JMap(), "dev", "d1").set("page", 2);
        JsonNode json = MAPPER.readTree(MAPPER.writeValueAsString(context));
        assertEquals(3, json.get("iteration").asInt());
        assertEquals("d1", json.get("datasetId").asText());
        assertEquals(2, json.get("page").asInt());

        Context read = MAPPER.readValue(json.toString(), Context.class);
        assertEquals(3, read.getIteration());
        assertEquals("dev", read.getEnvironment());
        assertEquals(2, read.get("page"));
    }

    @Test
    void legacyDetailsAndUnknownPropertiesMergeThroughSet() throws Exception {
        // The page from legacy details and the top-level cursor both become custom values. The
        // reserved keys from either place are dropped, and datasetId is not taken from details.
        Context read = MAPPER.readValue(
                "{\"iteration\":1,\"details\":{\"page\":2,\"datasetId\":\"x\"},\"cursor\":\"c\",\"obtain\":true}", Context.class);
        assertEquals(2, read.get("page"));
        assertEquals("c", read.get("cursor"));
        assertNull(read.getDatasetId());
        assertFalse(read.getDetails().containsKey("obtain"));
        assertFalse(read.getDetails().containsKey("datasetId"));
    }
}
