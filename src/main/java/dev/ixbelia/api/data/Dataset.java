/*
 * Models one dataset record exchanged as JSON with the server: its ids, lifecycle status,
 * timestamps and the input and output payloads. Jackson fills the object, with private raw
 * accessors so that the wire values bypass the checking getters. Input and output are kept as
 * untyped objects next to a kind tag. The typed accessors check the status and the kind before
 * converting them through the Ixbelia.Utils mappers. The refresh methods hand the instance to
 * Ixbelia.refreshDataset with an absolute deadline. Callers must wait for a final status before
 * reading the output or the later dates.
 */
package dev.ixbelia.api.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import dev.ixbelia.client.Ixbelia;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

import static dev.ixbelia.client.Ixbelia.Utils.mapConfigurationToObject;
import static dev.ixbelia.client.Ixbelia.Utils.mapObjectToConfiguration;
import static dev.ixbelia.client.Ixbelia.Utils.mapObjectToList;
import static dev.ixbelia.client.Ixbelia.Utils.mapObjectToListOfLists;
import static dev.ixbelia.utils.FormatUtils.mFormat;

/**
 * Unknown JSON properties are dropped. Lombok skips any accessor written out below, so those
 * explicit methods win. The builder and the all-args constructor assign fields directly, so the id
 * splitting in setId does not run for them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class Dataset {
    /**
     * Template for the not-yet-final errors; it is passed to mFormat together with a label naming
     * the value that was requested.
     */
    private static final String DATASET_NOT_DONE_ERROR = "{} is only available for datasets where status.isFinal() == true. Please use dataset.refreshFromServerWaitFor(long waitForMilliseconds) to keep waiting for the dataset.";

    /**
     * Holds the id exactly as last set; datasetId and requestId below are the split views derived
     * from it by setId.
     */
    private String id;
    private String datasetId;
    private String requestId;
    private String parentRequestId;
    private Integer childOrder;
    /**
     * Drives availability: the later date getters and every output accessor throw unless this is
     * non-null and isFinal().
     */
    private DatasetStatus status;
    private String progress;
    private String parent;
    private String user;
    private String environment;
    private String supplier;
    private String item;

    // Deprecated date / time fields
    @Deprecated
    private Instant requestDate;
    /**
     * @deprecated Use the {@link Dataset#getGenerationQueuedDate()} method if you want to know the dataset generation queued date.
     * @see #getUserRequestDate()
     */
    @Deprecated
    private Instant generationDate;

    /**
     * @deprecated Use {@link #getUserAllocationDate()} - Available only when the dataset is in final state.
     * @see #getAllocationDate()
     */
    @Deprecated
    @JsonProperty("allocationDate")
    private Instant allocationDate;

    @Getter(AccessLevel.NONE)
    @JsonProperty
    private Instant userRequestDate;

    @Getter(AccessLevel.NONE)
    @JsonProperty
    private Instant generationQueuedDate;

    /**
     * Available only when the dataset is in final state.
     */
    @Getter(AccessLevel.NONE)
    @JsonProperty
    private Instant generationFinishedDate;

    /**
     * Available only when the dataset is in final state.
     */
    @Getter(AccessLevel.NONE)
    @JsonProperty
    private Instant userAllocationDate;

    private Instant configurationDate;
    private Instant cleanupDate;

    @JsonIgnore
    public Instant getUserRequestDate() {
        return userRequestDate;
    }

    @JsonIgnore
    public Instant getGenerationQueuedDate() {
        return generationQueuedDate;
    }

    /**
     * Same guard as getUserAllocationDate: a null or non-final status throws. For example, AWAITED
     * fails with the "Generation finished date" message.
     */
    @JsonIgnore
    public Instant getGenerationFinishedDate() {
        if ((status == null) || (!status.isFinal())) {
            throw new IllegalStateException(mFormat(DATASET_NOT_DONE_ERROR, "Generation finished date"));
        }
        return generationFinishedDate;
    }

    @JsonIgnore
    public Instant getUserAllocationDate() {
        if ((status == null) || (!status.isFinal())) {
            throw new IllegalStateException(mFormat(DATASET_NOT_DONE_ERROR, "User allocation date"));
        }
        return userAllocationDate;
    }

    // Configuration fields
    private Object input;
    /**
     * Raw kind as received or set; getInputKind resolves it through InputKind.effective before any
     * kind check.
     */
    private InputKind inputKind;

    private Configuration configuration;

    private OutputKind expectedOutputKind;

    /**
     * A missing output kind is treated as FLAT, so getOutput works on a record whose server
     * payload had no outputKind.
     */
    @JsonIgnore
    public OutputKind getOutputKind() {
        return Objects.requireNonNullElse(outputKind, OutputKind.FLAT);
    }

    @JsonIgnore
    public InputKind getInputKind() {
        return InputKind.effective(inputKind);
    }

    /**
     * JSON goes through this raw getter instead of getInputKind. A null kind is left out of the
     * output rather than replaced by the resolved value.
     */
    @JsonProperty("inputKind")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private InputKind getInputKindRaw() {
        return inputKind;
    }

    @JsonSetter("inputKind")
    private void setInputKindRaw(InputKind inputKind) {
        this.inputKind = inputKind;
    }

    /**
     * Ids starting with "r_" are request ids and are also kept as the dataset id until one is known;
     * any other id is a dataset id.
     */
    @JsonSetter("id")
    @SuppressWarnings("unused")
    private void setIdFromJson(String rawValue) {
        // Routes JSON ids through setId so that deserialized records get the same request/dataset
        // split as direct callers.
        setId(rawValue);
    }

    /**
     * Example: setId("r_7") sets requestId to r_7, and also datasetId to r_7 if it was null. A
     * later setId("d9") replaces datasetId with d9 and keeps requestId as r_7. A null id clears
     * only the id field.
     */
    @SuppressWarnings("unused")
    public void setId(String id) {
        this.id = id;
        if (id == null) {
            return;
        }
        if (id.startsWith("r_")) {
            requestId = id;
            if (datasetId == null) {
                datasetId = id;
            }
        } else {
            datasetId = id;
        }
    }

    /**
     * A non-null request id also overwrites id and fills datasetId only if it is still empty. Null
     * clears requestId alone and leaves id and datasetId untouched.
     */
    @SuppressWarnings("unused")
    public void setRequestId(String requestId) {
        this.requestId = requestId;
        if (requestId != null) {
            this.id = requestId;
            if (datasetId == null) {
                datasetId = requestId;
            }
        }
    }

    // Uses the split id field first and falls back to the plain id when it has the request prefix.
    public String getRequestId() {
        if (requestId != null) return requestId;
        return id != null && id.startsWith("r_") ? id : null;
    }

    // Uses the split id field first and falls back to the plain id when it lacks the request prefix.
    public String getDatasetId() {
        if (datasetId != null) return datasetId;
        return id != null && !id.startsWith("r_") ? id : null;
    }

    /**
     * Raw output kind for JSON; a null value is omitted instead of being written as the FLAT
     * default from getOutputKind.
     */
    @JsonProperty("outputKind")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private OutputKind getOutputKindRaw() {
        return outputKind;
    }

    @JsonSetter("outputKind")
    private void setOutputKindRaw(OutputKind outputKind) {
        this.outputKind = outputKind;
    }

    /**
     * A null input returns null before the kind check, so a request without input never throws
     * here. Otherwise the kind must resolve to OBJECT.
     */
    @JsonIgnore
    public Configuration getInput() {
        if (input == null) return null;
        if (getInputKind() != InputKind.OBJECT) {
            throw new IllegalStateException(
                    "Unable to get input as configuration, the dataset input kind is "
                            + getInputKind()
                            + ". Use list-specific accessors instead."
            );
        }
        return mapObjectToConfiguration(input);
    }

    /**
     * Passing null keeps the previous kind, so clearing the input does not forget whether it was
     * an object or a list.
     */
    @SuppressWarnings("unused")
    public void setInput(Configuration input) {
        this.input = input;
        inputKind = input == null ? inputKind : InputKind.OBJECT;
    }

    @JsonProperty("input")
    private Object getInputRaw() {
        return input;
    }

    /**
     * Jackson sets the payload and the inputKind property separately; this setter never changes
     * the kind.
     */
    @JsonSetter("input")
    private void setInputRaw(Object rawInput) {
        this.input = rawInput;
    }

    /**
     * Mirrors getInput: null input gives null, otherwise the resolved kind must be LIST before the
     * elements are mapped to Configuration.
     */
    @JsonIgnore
    public List<Configuration> getInputList() {
        if (input == null) return null;
        if (getInputKind() != InputKind.LIST) {
            throw new IllegalStateException(
                    "Unable to get input as list, the dataset input kind is "
                            + getInputKind()
                            + ". Use the matching accessor instead."
            );
        }
        return mapObjectToList(input, Configuration.class);
    }

    /**
     * A non-null list tags the input as LIST; null keeps the prior kind, as in setInput.
     */
    @SuppressWarnings("unused")
    public void setInputList(List<Configuration> input) {
        this.input = input;
        inputKind = input == null ? inputKind : InputKind.LIST;
    }

    /**
     * A null value reads as FLAT through getOutputKind.
     */
    private OutputKind outputKind;

    @JsonProperty("output")
    private Object output;

    /**
     * Checks run in order: final, non-failed status first, then a FLAT kind, then conversion. A
     * pending dataset therefore reports "not done" before any kind mismatch.
     */
    @SuppressWarnings("unchecked")
    @JsonIgnore
    public Configuration getOutput() {
        ensureOutputAvailable();
        var currentOutputKind = getOutputKind();
        if (currentOutputKind != OutputKind.FLAT) {
            throw new IllegalStateException("Unable to get Output as flat configuration, the dataset output kind is " + currentOutputKind + ". Use list-specific accessors instead.");
        }
        return mapObjectToConfiguration(output);
    }

    @SuppressWarnings("unchecked")
    @JsonIgnore
    public List<Configuration> getOutputList() {
        ensureOutputAvailable();
        var currentOutputKind = getOutputKind();
        if (currentOutputKind != OutputKind.LIST) {
            throw new IllegalStateException("Unable to get Output as list, the dataset output kind is " + currentOutputKind + ". Use the matching accessor instead.");
        }
        return mapObjectToList(output, Configuration.class);
    }

    /**
     * Needs a final, non-failed status and a LIST_OF_LISTS kind; each inner list is mapped to
     * Configuration.
     */
    @SuppressWarnings("unchecked")
    @JsonIgnore
    public List<List<Configuration>> getOutputListOfLists() {
        ensureOutputAvailable();
        var currentOutputKind = getOutputKind();
        if (currentOutputKind != OutputKind.LIST_OF_LISTS) {
            throw new IllegalStateException("Unable to get Output as list of lists, the dataset output kind is " + currentOutputKind + ". Use the matching accessor instead.");
        }
        return mapObjectToListOfLists(output, Configuration.class);
    }

    /**
     * Example: TIMED_OUT is final and failed but not a missing-path status, so it gets the
     * "contact the maintainers" message. NOT_FOUND gets the spelling hint with the environment,
     * supplier and item path.
     */
    private void ensureOutputAvailable() {
        if (status == null || !status.isFinal()) {
            throw new IllegalStateException(mFormat(DATASET_NOT_DONE_ERROR, "Output"));
        }
        if (status.isFailed()) {
            if (isMissingPathStatus()) {
                throw new IllegalStateException("Unable to get Output, the dataset creation has failed with status: " + status + ". Please make sure the spelling is correct, remember that names are case sensitive:  " + environment + " -> " + supplier + " -> " + item + ".");
            }
            throw new IllegalStateException("Unable to get Output, the dataset creation has failed with status: " + status + ". Please contact the maintainers of " + environment + " -> " + supplier + " -> " + item + ".");
        }
    }

    /**
     * Subset of the failed statuses that point to a wrong or vanished path. TIMED_OUT, CANCELLED
     * and FAILED are not in it.
     */
    private boolean isMissingPathStatus() {
        return status == DatasetStatus.ENVIRONMENT_DISCONTINUED
                || status == DatasetStatus.SUPPLIER_DISCONTINUED
                || status == DatasetStatus.ITEM_DISCONTINUED
                || status == DatasetStatus.NOT_FOUND
                || status == DatasetStatus.ITEM_REMOVED;
    }

    /**
     * Passes the current time as the deadline and returns this for chaining.
     */
    @SuppressWarnings({"unused", "UnusedReturnValue"})
    public Dataset refreshFromServerNow() {
        Ixbelia.refreshDataset(this, System.currentTimeMillis());
        return this;
    }

    /**
     * The argument is an absolute epoch-millisecond deadline, not a duration.
     */
    @SuppressWarnings({"unused", "UnusedReturnValue"})
    public Dataset refreshFromServerWaitUntil(long waitUntilMillis) {
        Ixbelia.refreshDataset(this, waitUntilMillis);
        return this;
    }

    @SuppressWarnings({"unused", "UnusedReturnValue"})
    public Dataset refreshFromServerWaitFor(long waitForMillis) {
        // Turns the duration into a deadline. Example: called at 1000 with 5000, it passes 6000.
        Ixbelia.refreshDataset(this, System.currentTimeMillis() + waitForMillis);
        return this;
    }

    /**
     * Only ACCEPTED passes; a null status also throws, and the message then shows null.
     */
    @SuppressWarnings("unused")
    public Dataset assertAccepted() {
        if (status != DatasetStatus.ACCEPTED) {
            throw new IllegalStateException("Expected dataset status ACCEPTED after request, but was " + status + ".");
        }
        return this;
    }

    /**
     * Inherits every check of getOutput, so it throws for a pending, failed or non-flat dataset.
     */
    public <T> T outputAs(Class<T> clazz) {
        return mapConfigurationToObject(getOutput(), clazz);
    }

    /**
     * Carries the kind check of getInput: a resolved kind other than OBJECT throws before any
     * mapping.
     */
    public <T> T inputAs(Class<T> clazz) {
        return mapConfigurationToObject(getInput(), clazz);
    }

    /**
     * Same checks as getInputList, but elements are mapped to the caller's class instead of
     * Configuration.
     */
    public <T> List<T> inputAsList(Class<T> elementClass) {
        if (input == null) return null;
        if (getInputKind() != InputKind.LIST) {
            throw new IllegalStateException(
                    "Unable to get input as list, the dataset input kind is "
                            + getInputKind()
                            + ". Use the matching accessor instead."
            );
        }
        return mapObjectToList(input, elementClass);
    }

    /**
     * Status is checked before shape, the same order as getOutputList.
     */
    public <T> List<T> outputAsList(Class<T> elementClass) {
        ensureOutputAvailable();
        validateOutputKind(OutputKind.LIST, "list");
        return mapObjectToList(output, elementClass);
    }

    public <T> List<List<T>> outputAsListOfLists(Class<T> elementClass) {
        ensureOutputAvailable();
        validateOutputKind(OutputKind.LIST_OF_LISTS, "list of lists");
        return mapObjectToListOfLists(output, elementClass);
    }

    /**
     * requestedShape only names the shape in the error text; the comparison uses the resolved
     * kind, so null counts as FLAT.
     */
    private void validateOutputKind(OutputKind expectedOutputKind, String requestedShape) {
        OutputKind actualOutputKind = getOutputKind();
        if (actualOutputKind != expectedOutputKind) {
            throw new IllegalStateException(
                    "Unable to get Output as " + requestedShape + ", the dataset output kind is "
                            + actualOutputKind
                            + ". Use the matching accessor instead."
            );
        }
    }

    // For internal/API use, don't use this if you don't know what you're doing
    public void updateFrom(Dataset dataset) {
        // Fields are assigned directly, so the setId/setRequestId splitting does not run. The
        // plain id field is not among the copied values.
        status = dataset.status;
        progress = dataset.progress;
        parent = dataset.parent;
        user = dataset.user;
        environment = dataset.environment;
        supplier = dataset.supplier;
        item = dataset.item;
        requestDate = dataset.requestDate;

        //noinspection deprecation
        generationDate = dataset.generationDate;
        allocationDate = dataset.allocationDate;
        userRequestDate = dataset.userRequestDate;
        generationQueuedDate = dataset.generationQueuedDate;
        generationFinishedDate = dataset.generationFinishedDate;
        userAllocationDate = dataset.userAllocationDate;

        configurationDate = dataset.configurationDate;
        cleanupDate = dataset.cleanupDate;
        input = dataset.input;
        inputKind = dataset.inputKind;
        configuration = dataset.configuration;
        expectedOutputKind = dataset.expectedOutputKind;
        outputKind = dataset.outputKind;
        output = dataset.output;
        datasetId = dataset.datasetId;
        requestId = dataset.requestId;
        parentRequestId = dataset.parentRequestId;
        childOrder = dataset.childOrder;
    }

    /**
     * Reads the deprecated field behind the same final-status guard as the newer date getters.
     */
    @JsonIgnore
    @Deprecated
    public Instant getAllocationDate() {
        if ((status == null) || (!status.isFinal())) {
            throw new IllegalStateException(mFormat(DATASET_NOT_DONE_ERROR, "Allocation date"));
        }
        return allocationDate;
    }

    @SuppressWarnings("unused")
    public enum DatasetStatus {
        NEW,
        ACCEPTED,
        STOCKED,
        PLANNED,
        REQUESTED,
        AWAITED,
        GENERATION_DONE,
        GENERATION_FAILED,
        FULFILLED,
        ENVIRONMENT_DISCONTINUED,
        SUPPLIER_DISCONTINUED,
        ITEM_DISCONTINUED,
        ITEM_REMOVED,
        TIMED_OUT,
        CANCELLED,
        NOT_FOUND,
        FAILED;

        /**
         * Nine terminal statuses. GENERATION_DONE and GENERATION_FAILED are not among them, so the
         * guarded getters still throw in those states.
         */
        public boolean isFinal() {
            return this == FULFILLED
                    || this == ENVIRONMENT_DISCONTINUED
                    || this == SUPPLIER_DISCONTINUED
                    || this == ITEM_DISCONTINUED
                    || this == TIMED_OUT
                    || this == CANCELLED
                    || this == NOT_FOUND
                    || this == FAILED
                    || this == ITEM_REMOVED;
        }

        /**
         * Every final status except FULFILLED. A status that is failed is therefore always final,
         * which ensureOutputAvailable relies on by checking finality first.
         */
        public boolean isFailed() {
            return this == ENVIRONMENT_DISCONTINUED
                    || this == SUPPLIER_DISCONTINUED
                    || this == ITEM_DISCONTINUED
                    || this == TIMED_OUT
                    || this == CANCELLED
                    || this == NOT_FOUND
                    || this == FAILED
                    || this == ITEM_REMOVED;
        }
    }
}
