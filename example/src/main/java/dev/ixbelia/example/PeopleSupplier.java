/*
 * Starts the example supplier with one PersonGenerator instance and the TeamOrchestrator class,
 * then calls bootstrap, which reads its connection settings from the IXBELIA_* environment
 * variables.
 */
package dev.ixbelia.example;

import dev.ixbelia.generator.Supplier;
import dev.ixbelia.generator.annotation.SupplierMetadata;

/**
 * The example supplier: its settings come from the IXBELIA_* environment variables.
 */
@SupplierMetadata(name = "people", description = "Example supplier of people and teams", maintainer = "data-team@example.com")
public class PeopleSupplier extends Supplier {

    public static void main(String[] args) {
        // Generators are passed as ready instances, but orchestrators are passed as classes.
        new PeopleSupplier()
                .withGenerators(new PersonGenerator())
                .withOrchestrators(TeamOrchestrator.class)
                .bootstrap();
    }
}
