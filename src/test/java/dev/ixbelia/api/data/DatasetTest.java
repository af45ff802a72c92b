/*
 * Fixes the Dataset rules a client relies on. One id field serves as either request id or dataset
 * id. Each input and output kind allows only its matching accessors. Output and dates can be read
 * only once the status is final. Each misuse has an exact error message. Test JSON is written with
 * single quotes and converted by read. messageOf returns the message of the IllegalStateException
 * that a call must throw.
 */
package dev.ixbelia.api.data;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DatasetTest {

    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule());

    public static class Person {
        public String name;
    }

    private static Dataset read(String json) throws Exception {
        // Every single quote is replaced, so test JSON cannot contain an apostrophe inside a
        // value.
        return MAPPER.readValue(json.replace('\'', '"'), Dataset.class);
    }

    private static String messageOf(Runnable call) {
        return assertThrows(IllegalStateException.class, call::run).getMessage();
    }

    @Test
    void requestIdFillsTheDatasetIdOnlyUntilOneIsKnown() {
        Dataset dataset = new Dataset();
        // The first setId fills both ids. A later setId changes only the dataset id. After that,
        // getId follows setRequestId, not the last setId.
        dataset.setId("r_7");
        assertEquals("r_7", dataset.getRequestId());
        assertEquals("r_7", dataset.getDatasetId());

        dataset.setId("d9");
        assertEquals("d9", dataset.getDatasetId());
        assertEquals("r_7", dataset.getRequestId());

        dataset.setRequestId("r_8");
        assertEquals("r_8", dataset.getId());
        assertEquals("d9", dataset.getDatasetId());
    }

    @Test
    void withoutSplitFieldsThePlainIdIsSortedByItsPrefix() {
        // When only id is set through the builder, its prefix decides its role: r_1 is read as a
        // request id and d1 as a dataset id.
        Dataset request = Dataset.builder().id("r_1").build();
        assertEquals("r_1", request.getRequestId());
        assertNull(request.getDatasetId());

        Dataset generated = Dataset.builder().id("d1").build();
        assertNull(generated.getRequestId());
        assertEquals("d1", generated.getDatasetId());
    }

    @Test
    void inputKindFollowsTheSettersAndGuardsTheAccessors() {
        Dataset dataset = new Dataset();
        // A new Dataset starts with OBJECT input.
        assertEquals(InputKind.OBJECT, dataset.getInputKind());

        Configuration row = new Configuration();
        row.put("name", "Ada");
        dataset.setInputList(List.of(row));
        assertEquals(InputKind.LIST, dataset.getInputKind());
        assertEquals("Ada", dataset.inputAsList(Person.class).get(0).name);
        assertEquals("Unable to get input as configuration, the dataset input kind is LIST. Use list-specific accessors instead.",
                messageOf(dataset::getInput));

        // setInput(null) does not reset the kind; it stays LIST. Only the non-null setInput below
        // switches it back to OBJECT.
        dataset.setInput(null);
        assertEquals(InputKind.LIST, dataset.getInputKind());

        dataset.setInput(row);
        assertEquals("Ada", dataset.inputAs(Person.class).name);
        assertEquals("Unable to get input as list, the dataset input kind is OBJECT. Use the matching accessor instead.",
                messageOf(dataset::getInputList));
    }

    @Test
    void jsonCarriesOnlyAStoredInputKind() throws Exception {
        // An unset kind is left out of the JSON, but a kind read from JSON is written back.
        assertFalse(MAPPER.writeValueAsString(new Dataset()).contains("inputKind"));

        // The stored LIST kind lets the input array be read as a list of configurations.
        Dataset dataset = read("{'input':[{'name':'Ada'}],'inputKind':'LIST'}");
        assertEquals("Ada", dataset.getInputList().get(0).get("name"));
        assertTrue(MAPPER.writeValueAsString(dataset).contains("\"inputKind\":\"LIST\""));
    }

    @Test
    void outputIsReadOnlyOnceTheStatusIsFinal() throws Exception {
        // PLANNED is not final, so the output is withheld even though the JSON contains one. The
        // date getters follow the same rule, and a new Dataset with no status fails too.
        Dataset dataset = read("{'status':'PLANNED','output':{'name':'Ada'}}");
        assertEquals("Output is only available for datasets where status.isFinal() == true. Please use dataset.refreshFromServerWaitFor(long waitForMilliseconds) to keep waiting for the dataset.",
                messageOf(dataset::getOutput));
        assertTrue(messageOf(dataset::getUserAllocationDate).startsWith("User allocation date is only available"));
        assertTrue(messageOf(new Dataset()::getGenerationFinishedDate).startsWith("Generation finished date is only available"));
    }

    @Test
    void failedOutputPointsToTheSpellingOrToTheMaintainers() throws Exception {
        // The NOT_FOUND message points to the spelling of the path, while FAILED points to the
        // maintainers. Both name the path as environment -> supplier -> item.
        Dataset missing = read("{'status':'NOT_FOUND','environment':'dev','supplier':'people','item':'PERSON'}");
        assertEquals("Unable to get Output, the dataset creation has failed with status: NOT_FOUND. Please make sure the spelling is correct, remember that names are case sensitive:  dev -> people -> PERSON.",
                messageOf(missing::getOutput));

        Dataset failed = read("{'status':'FAILED','environment':'dev','supplier':'people','item':'PERSON'}");
        assertEquals("Unable to get Output, the dataset creation has failed with status: FAILED. Please contact the maintainers of dev -> people -> PERSON.",
                messageOf(() -> failed.outputAsList(Person.class)));
    }

    @Test
    void outputKindChoosesTheAccessor() throws Exception {
        // With no outputKind in the JSON, the output is treated as FLAT.
        Dataset flat = read("{'status':'FULFILLED','output':{'name':'Ada'}}");
        assertEquals(OutputKind.FLAT, flat.getOutputKind());
        assertEquals("Ada", flat.outputAs(Person.class).name);
        assertEquals("Unable to get Output as list, the dataset output kind is FLAT. Use the matching accessor instead.",
                messageOf(() -> flat.outputAsList(Person.class)));

        Dataset list = read("{'status':'FULFILLED','outputKind':'LIST','output':[{'name':'Ada'},{'name':'Bob'}]}");
        assertEquals("Bob", list.outputAsList(Person.class).get(1).name);
        assertEquals("Ada", list.getOutputList().get(0).get("name"));
        assertEquals("Unable to get Output as flat configuration, the dataset output kind is LIST. Use list-specific accessors instead.",
                messageOf(list::getOutput));

        // The empty second inner list still counts, so the size is 2.
        Dataset lists = read("{'status':'FULFILLED','outputKind':'LIST_OF_LISTS','output':[[{'name':'Ada'}],[]]}");
        assertEquals("Ada", lists.outputAsListOfLists(Person.class).get(0).get(0).name);
        assertEquals(2, lists.getOutputListOfLists().size());
        assertEquals("Unable to get Output as list, the dataset output kind is LIST_OF_LISTS. Use the matching accessor instead.",
                messageOf(lists::getOutputList));
    }

    @Test
    void requestIsAcceptedOnlyWithStatusAccepted() {
        // assertAccepted throws for any status other than ACCEPTED, here PLANNED, and names the
        // status it found.
        Dataset dataset = Dataset.builder().status(Dataset.DatasetStatus.PLANNED).build();
        assertEquals("Expected dataset status ACCEPTED after request, but was PLANNED.", messageOf(dataset::assertAccepted));
    }
}
