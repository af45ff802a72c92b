/*
 * Final stage of the fluent dataset builder. It collects either keyed object input or list input
 * on the shared Dataset, then sends the Dataset through the shared Ixbelia client. request wraps
 * requestRaw and checks the response with assertAccepted.
 */
package dev.ixbelia.client;

import dev.ixbelia.api.data.Configuration;
import dev.ixbelia.api.data.Dataset;
import dev.ixbelia.api.data.InputKind;

import java.util.List;

public class InputBuilder {
    private final Dataset dataset;

    public InputBuilder(Dataset dataset) {
        this.dataset = dataset;
    }

    Dataset getDataset() {
        return dataset;
    }

    public InputBuilder withInput(String key, Object value) {
        // This must run first so the getInput call below never returns null and list input is
        // never mixed with keyed fields.
        ensureObjectInput();
        Configuration input = dataset.getInput();
        input.put(key, value);
        dataset.setInput(input);
        return this;
    }

    public InputBuilder withInput(Configuration input) {
        dataset.setInput(input);
        return this;
    }

    public InputBuilder withInputList(List<Configuration> input) {
        dataset.setInputList(input);
        return this;
    }

    private void ensureObjectInput() {
        // Per-key additions are refused once the input kind is LIST; the whole-input setters skip
        // this check.
        if (this.dataset.getInputKind() == InputKind.LIST) {
            throw new IllegalStateException("Unable to add object input fields after configuring list input.");
        }
        // The first keyed addition creates an empty Configuration, so callers need no prior
        // withInput(Configuration).
        if (this.dataset.getInput() == null) {
            this.dataset.setInput(new Configuration());
        }
    }

    /**
     * Calls Ixbelia to request data based on the configuration.
     */
    public Dataset request() {
        return requestRaw().assertAccepted();
    }

    /**
     * Calls Ixbelia to request data based on the configuration. This method returns the response immediately without any sort of polling.
     */
    public Dataset requestRaw() {
        return Ixbelia.instance.requestDataset(this.dataset);
    }
}
