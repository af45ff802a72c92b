package dev.ixbelia.client;

import dev.ixbelia.api.data.Dataset;

/**
 * First step of the fluent builder. The environment is set, then the supplier, item and inputs.
 */
public class EnvironmentSetter {

    private final Dataset dataset;

    public EnvironmentSetter() {
        this.dataset = new Dataset();
    }

    /**
     * The environment the Supplier should run on. For example "dev" or "production".
     *
     * @param environment Target environment
     */
    public SupplierSetter onEnvironment(String environment) {
        // Every following setter shares and mutates this same Dataset instance.
        dataset.setEnvironment(environment);
        return new SupplierSetter(dataset);
    }

}
