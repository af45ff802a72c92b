/*
 * Requests datasets from other items by starting one child workflow per call and converting that
 * child's output into the caller's types. Every public request variant, and every deprecated
 * obtain variant, ends in obtainDataset with a supplier, an item, a configuration and the output
 * kind it expects. obtainDataset builds the request Dataset, runs the child stub, turns child
 * failures into ObtainFailedException, and rejects results that are null, non-final or failed. Two
 * instance fields carry state across calls: datasetId becomes the parent of every request, and
 * obtainCallIndex gives each child call its own index.
 */
package dev.ixbelia.generator;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import dev.ixbelia.api.data.Configuration;
import dev.ixbelia.api.data.Dataset;
import dev.ixbelia.api.data.OutputKind;
import dev.ixbelia.api.exception.ObtainFailedException;
import dev.ixbelia.api.exception.IxbeliaNonRetryableException;
import dev.ixbelia.api.rpc.ObtainW;
import dev.ixbelia.utils.Deterministic;

import io.temporal.failure.ActivityFailure;
import io.temporal.failure.ApplicationFailure;
import io.temporal.failure.ChildWorkflowFailure;
import io.temporal.failure.TemporalFailure;
import io.temporal.workflow.ChildWorkflowOptions;
import io.temporal.workflow.Workflow;

import java.util.List;
import java.util.Map;

/**
 * Use this class to create an Orchestrator
 */
public class Orchestrator extends Factory implements OrchestratorInterface {

    /**
     * The mapper is shared by every instance and configured once in the static block. Unknown
     * properties are ignored, so outputs with extra fields still convert. Empty beans are allowed,
     * and java.time types are supported.
     */
    private final static ObjectMapper MAPPER = new ObjectMapper();
    static {
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        MAPPER.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        MAPPER.registerModule(new JavaTimeModule());
    }

    /**
     * This is written into every request as the parent id. If setDatasetId is not called before
     * the first request, requests carry a null parent.
     */
    private String datasetId;
    /**
     * The counter grows by one for each child call, so the first call uses 0, the next 1, and so
     * on. It depends only on call order, so a workflow replay that issues the same calls in the
     * same order gets the same indexes.
     */
    private int obtainCallIndex = 0;

    void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    @Override
    public final <T> T request(
            String supplier,
            String item,
            Class<T> returnType,
            Object configuration
    ) {
        // The single flat output is converted by Jackson into returnType. For example, an output
        // map with an id of 1 and a returnType of Customer becomes a Customer with that id.
        return MAPPER.convertValue(obtainDataset(supplier, item, configuration, OutputKind.FLAT).getOutput(), returnType);
    }

    @Override
    public final Map<String, Object> request(String supplier, String item, Object configuration) {
        return request(supplier, item, Map.class, configuration);
    }

    @Override
    public final List<Map<String, Object>> requestList(String supplier, String item, Object configuration) {
        // The raw cast lets Map.class stand in for Class<Map<String, Object>>, so each element
        // comes back as a map.
        return requestList(supplier, item, (Class) Map.class, configuration);
    }

    @Override
    public final <T> List<T> requestMany(
            String supplier,
            String item,
            Class<T> returnType,
            List<?> configurations
    ) {
        // The whole collection goes to one child request, with the expected kind raised one level:
        // each configuration yields a flat result, so the request as a whole expects LIST.
        return obtainDataset(
                supplier,
                item,
                configurations,
                expectedOutputKindForManyRequest(OutputKind.FLAT)
        ).outputAsList(returnType);
    }

    @Override
    public final List<Map<String, Object>> requestMany(String supplier, String item, List<?> configurations) {
        return requestMany(supplier, item, (Class) Map.class, configurations);
    }

    @Override
    public final <T> List<T> requestList(String supplier, String item, Class<T> elementType, Object configuration) {
        // A single configuration whose item produces a list, read back element by element as
        // elementType.
        return obtainDataset(supplier, item, configuration, OutputKind.LIST).outputAsList(elementType);
    }

    @Override
    public final List<List<Map<String, Object>>> requestManyLists(String supplier, String item, List<?> configurations) {
        return requestManyLists(supplier, item, (Class) Map.class, configurations);
    }

    @Override
    public final <T> List<List<T>> requestManyLists(
            String supplier,
            String item,
            Class<T> elementType,
            List<?> configurations
    ) {
        // Each configuration yields a LIST here, so expectedOutputKindForManyRequest raises the
        // expected kind to LIST_OF_LISTS.
        return obtainDataset(
                supplier,
                item,
                configurations,
                expectedOutputKindForManyRequest(OutputKind.LIST)
        ).outputAsListOfLists(elementType);
    }

    @Override
    public final List<List<Map<String, Object>>> requestListOfLists(String supplier, String item, Object configuration) {
        return requestListOfLists(supplier, item, (Class) Map.class, configuration);
    }

    @Override
    public final <T> List<List<T>> requestListOfLists(
            String supplier,
            String item,
            Class<T> elementType,
            Object configuration
    ) {
        // A single configuration asks directly for LIST_OF_LISTS; the kind is not raised.
        return obtainDataset(supplier, item, configuration, OutputKind.LIST_OF_LISTS).outputAsListOfLists(elementType);
    }

    @Deprecated
    @Override
    public final <T> T obtain(
        String supplier,
        String item,
        Class<T> returnType,
        Object configuration
    ) {
        // Each deprecated obtain variant forwards unchanged to its request counterpart, so the two
        // behave the same.
        return request(supplier, item, returnType, configuration);
    }

    @Deprecated
    @Override
    public final Map<String, Object> obtain(String supplier, String item, Object configuration) {
        return request(supplier, item, configuration);
    }

    @Deprecated
    @Override
    public final List<Map<String, Object>> obtainList(String supplier, String item, Object configuration) {
        return requestList(supplier, item, configuration);
    }

    @Deprecated
    @Override
    public final <T> List<T> obtainMany(
            String supplier,
            String item,
            Class<T> returnType,
            List<?> configurations
    ) {
        return requestMany(supplier, item, returnType, configurations);
    }

    @Deprecated
    @Override
    public final List<Map<String, Object>> obtainMany(String supplier, String item, List<?> configurations) {
        return requestMany(supplier, item, configurations);
    }

    @Deprecated
    @Override
    public final <T> List<T> obtainList(String supplier, String item, Class<T> elementType, Object configuration) {
        return requestList(supplier, item, elementType, configuration);
    }

    @Deprecated
    @Override
    public final List<List<Map<String, Object>>> obtainManyLists(String supplier, String item, List<?> configurations) {
        return requestManyLists(supplier, item, configurations);
    }

    @Deprecated
    @Override
    public final <T> List<List<T>> obtainManyLists(
            String supplier,
            String item,
            Class<T> elementType,
            List<?> configurations
    ) {
        return requestManyLists(supplier, item, elementType, configurations);
    }

    @Deprecated
    @Override
    public final List<List<Map<String, Object>>> obtainListOfLists(String supplier, String item, Object configuration) {
        return requestListOfLists(supplier, item, configuration);
    }

    @Deprecated
    @Override
    public final <T> List<List<T>> obtainListOfLists(String supplier, String item, Class<T> elementType, Object configuration) {
        return requestListOfLists(supplier, item, elementType, configuration);
    }

    private Dataset obtainDataset(String supplier, String item, Object configuration, OutputKind expectedOutputKind) {
        // Null names are rejected before obtainCallIndex is advanced, so a rejected call neither
        // uses up an index nor starts a child.
        if (supplier == null) {
            throw new IxbeliaNonRetryableException("Unable to obtain, provided supplier name is null");
        }
        if (item == null) {
            throw new IxbeliaNonRetryableException("Unable to obtain, provided item name is null");
        }

        // The index is read and then incremented, so this call's options carry the value the
        // counter had before the increment.
        ChildWorkflowOptions options = ObtainW.getChildOptions(Workflow.getInfo().getWorkflowId(), supplier, item, obtainCallIndex++);
        var obtainW = Workflow.newChildWorkflowStub(ObtainW.class, options);

        Dataset result;
        LOGGER.debug("Requesting dataset {}/{} with input {}", supplier, item, configuration);
        // Only ChildWorkflowFailure is caught here; any other exception passes to the caller
        // untranslated.
        try {
            result = obtainW.obtain(createObtainDataset(
                    datasetId,
                    getEnvironment(),
                    supplier,
                    item,
                    configuration,
                    expectedOutputKind
            ));
        } catch (ChildWorkflowFailure e) {
            handleObtainFailure(e, supplier, item);
            // handleObtainFailure throws on every path, so this throw is not reached. It lets the
            // catch block end without result being assigned.
            throw new ObtainFailedException("Unknown error while obtaining dataset.", supplier, item); // we should never get here
        }

        LOGGER.debug("Obtained output {}", result);
        // Validation must come before reading the status, because validateObtainedDataset is what
        // rejects a null result and a null or non-final status.
        validateObtainedDataset(result, supplier, item);
        // A final but failed dataset is reported with the dataset's progress as the exception
        // message.
        if (result.getStatus().isFailed()) {
            LOGGER.debug("Dataset {}/{} with input {} obtain FAILED due to item's generator failure. Status: {}",
                    supplier, item, configuration, result.getStatus());
            throw new ObtainFailedException(result.getProgress(), supplier, item);
        }

        return result;
    }

    static void validateObtainedDataset(Dataset result, String supplier, String item) {
        if (result == null) {
            throw new ObtainFailedException("Obtain returned no dataset result.", supplier, item);
        }

        Dataset.DatasetStatus status = result.getStatus();
        // A null status is also rejected, and the message then reads "with status null.".
        if (status == null || !status.isFinal()) {
            throw new ObtainFailedException(
                    "Obtain returned a non-final dataset result with status " + status + ".",
                    supplier,
                    item
            );
        }
    }

    static Dataset createObtainDataset(
            String parentDatasetId,
            String environment,
            String supplier,
            String item,
            Object input,
            OutputKind expectedOutputKind
    ) {
        // The request is built first and the input is set afterwards, because setRequestInput
        // chooses between the single input and the input list.
        var request = Dataset.builder()
                .parent(parentDatasetId)
                .environment(environment)
                .supplier(supplier)
                .item(item)
                .expectedOutputKind(expectedOutputKind)
                .requestDate(Deterministic.deterministicNow())
                .userRequestDate(Deterministic.deterministicNow())
                .build();
        setRequestInput(request, input);
        return request;
    }

    /**
     * The kind is raised one level: FLAT becomes LIST and LIST becomes LIST_OF_LISTS.
     * LIST_OF_LISTS, null or any other kind throws, because there is no deeper kind to map to.
     */
    static OutputKind expectedOutputKindForManyRequest(OutputKind childOutputKind) {
        if (childOutputKind == OutputKind.FLAT) {
            return OutputKind.LIST;
        }
        if (childOutputKind == OutputKind.LIST) {
            return OutputKind.LIST_OF_LISTS;
        }
        throw new IllegalArgumentException(
                "Collection input obtain does not support child output kind " + childOutputKind + "."
        );
    }

    static void setRequestInput(Dataset request, Object input) {
        // Any List takes this path and each element is converted to a Configuration. That includes
        // a List passed as the one configuration of a single request.
        if (input instanceof List<?> listInput) {
            request.setInputList(MAPPER.convertValue(
                    listInput,
                    TypeFactory.defaultInstance().constructCollectionType(List.class, Configuration.class)
            ));
        } else {
            // Every non-List input, including a map or a bean, is converted into one
            // Configuration.
            request.setInput(MAPPER.convertValue(input, Configuration.class));
        }
    }

    /**
     * This method always throws ObtainFailedException and never returns normally. The message
     * comes from the most specific failure it recognises.
     */
    private void handleObtainFailure(ChildWorkflowFailure e, String supplier, String item) {
        LOGGER.error("Child workflow exception occurred: ", e);
        var cause = e.getCause();
        if (cause instanceof ApplicationFailure applicationFailure) {
            // When the child itself raised an ObtainFailedException, it arrives as an
            // ApplicationFailure with that type name, and its original message is passed on as is.
            if ("ObtainFailedException".equals(applicationFailure.getType())) {
                throw new ObtainFailedException(applicationFailure.getOriginalMessage(), supplier, item);
            }
        }

        if (cause instanceof ActivityFailure) {
            // When an activity inside the child failed, the deepest cause in the chain gives the
            // message. A TemporalFailure supplies getOriginalMessage; any other Throwable supplies
            // getMessage.
            var rootCause = getRootCause(cause);
            if (rootCause instanceof TemporalFailure) {
                throw new ObtainFailedException(((TemporalFailure)rootCause).getOriginalMessage(), supplier, item);
            } else {
                throw new ObtainFailedException(rootCause.getMessage(), supplier, item);
            }
        }

        // Any other cause, such as a timeout or a cancellation of the child, ends here with a
        // generic message.
        LOGGER.error("Unknown error while obtaining dataset. Consider updating the SDK version.", e);
        throw new ObtainFailedException("Unknown error while obtaining dataset.", supplier, item);
    }

    private Throwable getRootCause(Throwable t) {
        // The recursion follows getCause until it reaches a Throwable with no cause and returns
        // that one.
        if (t.getCause() == null) {
            return t;
        }
        return getRootCause(t.getCause());
    }
}
