/*
 * Holds per-run context: iteration, environment and dataset id as fields, plus free-form custom
 * values in details. Custom values go through set, unSet and get, which silently ignore reserved
 * keys. In JSON the custom values are flattened into top-level properties. On reading, unknown
 * properties and a legacy nested details object are merged back into details through set.
 */
package dev.ixbelia.api.data;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Context {

    private int iteration;

    @JsonIgnore
    private static final Set<String> RESERVED_KEYS = reservedKeys();

    /**
     * Kept out of JSON directly; its entries are written through the any-getter instead.
     */
    @JsonIgnore
    private JMap details = new JMap();
    private String environment;
    private String datasetId;

    /**
     * A reserved key is dropped without error and this is still returned, so chained calls go on.
     */
    public Context set(String key, Object value) {
        if (isReservedKey(key)) {
            return this;
        }
        details.put(key, value);
        return this;
    }

    public Context unSet(String key) {
        if (isReservedKey(key)) {
            return this;
        }
        details.remove(key);
        return this;
    }

    public Object get(String key) {
        if (isReservedKey(key)) {
            return null;
        }
        return details.get(key);
    }

    /**
     * Jackson sends every top-level property that no field binds to this method, so a reserved
     * name such as obtain ends up discarded by set.
     */
    @JsonAnySetter
    private void setTopLevelCustomContextValue(String key, Object value) {
        set(key, value);
    }

    @JsonAnyGetter
    private Map<String, Object> getTopLevelCustomContextValues() {
        return getPersistedCustomContextValues();
    }

    @JsonSetter(value = "details")
    private void setLegacyDetails(Map<String, Object> legacyDetails) {
        if (legacyDetails == null) {
            return;
        }
        legacyDetails.forEach(this::set);
    }

    /**
     * Builds a fresh filtered copy on each call. The filter is needed because setDetails and the
     * constructor can install a map holding reserved keys without passing through set.
     */
    @JsonIgnore
    public JMap getPersistedCustomContextValues() {
        JMap persistedContextValues = new JMap();
        details.forEach((key, value) -> {
            if (!isReservedKey(key)) {
                persistedContextValues.put(key, value);
            }
        });
        return persistedContextValues;
    }

    @JsonIgnore
    private static Set<String> reservedKeys() {
        return new HashSet<>(Arrays.asList("iteration", "environment", "datasetId", "obtain"));
    }

    @JsonIgnore
    private static boolean isReservedKey(String key) {
        return RESERVED_KEYS.contains(key);
    }

    // Getters and setters
    public int getIteration() {
        return iteration;
    }

    /**
     * Returns the live map, so writes made through it skip the reserved-key check.
     */
    public JMap getDetails() {
        return details;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getDatasetId() {
        return datasetId;
    }

    public void setIteration(int iteration) {
        this.iteration = iteration;
    }

    @JsonIgnore
    public void setDetails(JMap details) {
        this.details = details;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    public Context() {}

    public Context(int iteration, JMap details, String environment, String datasetId) {
        this.iteration = iteration;
        this.details = details;
        this.environment = environment;
        this.datasetId = datasetId;
    }
}
