/*
 * Tests the static helpers Orchestrator uses around warehouse requests, without running any
 * workflow. It covers the output kind a many-request expects, how a request value is placed on a
 * Dataset, the check that an obtained dataset is final, and the message format of
 * ObtainFailedException.
 */
package dev.ixbelia.generator;

import dev.ixbelia.api.data.Dataset;
import dev.ixbelia.api.data.InputKind;
import dev.ixbelia.api.data.OutputKind;
import dev.ixbelia.api.exception.ObtainFailedException;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class OrchestratorTest {

    /**
     * A plain object whose default field value lets the tests check that an object input is turned
     * into a configuration.
     */
    public static class Query {
        public String name = "Ada";
    }

    @Test
    void manyRequestsExpectOneLevelMore() {
        // A many-request expects one more list layer than the child produces. LIST_OF_LISTS has no
        // further layer, so it is rejected.
        assertEquals(OutputKind.LIST, Orchestrator.expectedOutputKindForManyRequest(OutputKind.FLAT));
        assertEquals(OutputKind.LIST_OF_LISTS, Orchestrator.expectedOutputKindForManyRequest(OutputKind.LIST));
        assertEquals("Collection input obtain does not support child output kind LIST_OF_LISTS.",
                assertThrows(IllegalArgumentException.class,
                        () -> Orchestrator.expectedOutputKindForManyRequest(OutputKind.LIST_OF_LISTS)).getMessage());
    }

    @Test
    void listInputBecomesAnInputListAndAnythingElseOneConfiguration() {
        Dataset many = new Dataset();
        // The list mixes an object and a Map, and both are expected to end up as entries of the
        // input list; index 1 is the Map, with name Bob.
        Orchestrator.setRequestInput(many, List.of(new Query(), Map.of("name", "Bob")));
        assertEquals(InputKind.LIST, many.getInputKind());
        assertEquals("Bob", many.getInputList().get(1).get("name"));

        Dataset one = new Dataset();
        // Any non-list value becomes a single configuration with kind OBJECT, and the Query's
        // default name Ada appears as its name entry.
        Orchestrator.setRequestInput(one, new Query());
        assertEquals(InputKind.OBJECT, one.getInputKind());
        assertEquals("Ada", one.getInput().get("name"));
    }

    @Test
    void obtainedDatasetsMustBeFinal() {
        // Every message is prefixed with "Request failed for supplier/item", and a null dataset
        // gets its own detail text.
        assertEquals("Request failed for people/PERSON: Obtain returned no dataset result.",
                assertThrows(ObtainFailedException.class,
                        () -> Orchestrator.validateObtainedDataset(null, "people", "PERSON")).getMessage());
        // PLANNED is treated as not final, and the detail names the status it found.
        Dataset running = Dataset.builder().status(Dataset.DatasetStatus.PLANNED).build();
        assertEquals("Request failed for people/PERSON: Obtain returned a non-final dataset result with status PLANNED.",
                assertThrows(ObtainFailedException.class,
                        () -> Orchestrator.validateObtainedDataset(running, "people", "PERSON")).getMessage());
    }

    @Test
    void obtainFailedMessageDropsTheColonWithoutDetail() {
        // A blank detail such as a single space is dropped together with the colon, while a real
        // detail follows it.
        assertEquals("Request failed for people/PERSON", new ObtainFailedException(" ", "people", "PERSON").getMessage());
        assertEquals("Request failed for people/PERSON: boom", new ObtainFailedException("boom", "people", "PERSON").getMessage());
    }
}
