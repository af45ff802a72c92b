/*
 * Registers generator instances and orchestrator classes with a supplier and turns them into
 * executable items. discoverFactories builds one FactoryRecord per registered generator or
 * orchestrator, keyed by item name. SchemaBuilder then turns those records into the Items used for
 * discovery and manifests. When an item is registered on a Temporal worker, an orchestrator
 * becomes a workflow implementation factory for GenerateW, and a generator becomes activity
 * implementations through GeneratorController.
 */
package dev.ixbelia.generator;

import dev.ixbelia.api.data.Item;
import dev.ixbelia.api.data.ItemType;
import dev.ixbelia.api.data.Manifest;
import dev.ixbelia.api.rpc.GenerateW;
import dev.ixbelia.utils.FormatUtils;

import io.temporal.worker.NonDeterministicException;
import io.temporal.worker.Worker;
import io.temporal.worker.WorkflowImplementationOptions;
import io.temporal.workflow.Functions;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Use this class to create a supplier
 */
public class Supplier extends AbstractSupplier<Supplier> {

    protected Supplier(){
    }

    protected Supplier(SupplierConfig config) {
        super(config);
    }

    /**
     * Use this method to register generators developed with this SDK into the supplier.
     *
     * @param generators Generator instances
     * @return <code>this</code> object
     */
    public final Supplier withGenerators(Generator... generators) {
        getConfig().setGenerators(generators);
        return this;
    }

    /**
     * Use this method to register orchestrators developed with this SDK into the supplier.
     *
     * @param orchestrators Orchestrator classes
     * @return <code>this</code> object
     */
    public final Supplier withOrchestrators(Class<?>... orchestrators) {
        // The array cast is unchecked, so the elements are not verified here to be Orchestrator
        // subclasses.
        getConfig().setOrchestrators((Class<? extends Orchestrator>[]) orchestrators);
        return this;
    }

    @Override
    protected List<Item> discoverItems() {
        return new SchemaBuilder(discoverFactories()).build();
    }

    protected Map<String, FactoryRecord> discoverFactories() {
        // Records are keyed by item name. Orchestrators are added after generators, so an
        // orchestrator with the same item name as a generator replaces it. Within each group, a
        // later entry replaces an earlier one with the same name.
        var factories = new HashMap<String, FactoryRecord>();
        // A null generator or orchestrator array is skipped rather than treated as an error.
        if(getConfig().getGenerators() != null) {
            Arrays.stream(getConfig().getGenerators())
                    .map(g -> new GeneratorRecordBuilder(getConfig().getEnvironment(), getSupplierMetadata(), g).build())
                    .forEach(f -> {
                        LOGGER.info("Analysed generator: {} class: {} input: {} output: {}",
                                f.getMetadata().getItemName(),
                                f.getGenerator().getClass().getSimpleName(),
                                f.getInput().getSimpleName(),
                                f.getOutput().getSimpleName()
                        );
                        factories.put(f.getMetadata().getItemName(), f);
                    });
        }
        if(getConfig().getOrchestrators() != null) {
            Arrays.stream(getConfig().getOrchestrators())
                    .map(o -> new OrchestratorRecordBuilder(getConfig().getEnvironment(), getSupplierMetadata(), o).build())
                    .forEach(f -> {
                        LOGGER.info("Analysed orchestrator: {} class: {} input: {} output: {}",
                                f.getMetadata().getItemName(),
                                f.getOrchestrator().getSimpleName(),
                                f.getInput().getSimpleName(),
                                f.getOutput().getSimpleName()
                        );
                        factories.put(f.getMetadata().getItemName(), f);
                    });
        }
        return factories;
    }

    protected Manifest createManifest(Map<String, FactoryRecord> factories) {
        return createManifest(new SchemaBuilder(factories).build());
    }

    @Override
    protected void registerExecutionWorkerForItem(Manifest manifest, Item item, Worker worker) {
        FactoryRecord factoryRecord = item.getFactoryRecord();
        // Items that come from a dynamic manifest carry no FactoryRecord and cannot be run by this
        // class.
        if (factoryRecord == null) {
            throw new IllegalStateException(FormatUtils.mFormat(
                    "Dynamic manifest item '{}' cannot be registered by '{}' class. Use DynamicSupplier for manifest items without factory records.",
                    item.getName(),
                    getClass().getName()
            ));
        }
        var generator = factoryRecord.getGenerator();
        if (generator != null) {
            // The worker's environment is pushed into the generator before anything is registered.
            generator.setEnvironment(getConfig().getEnvironment());
        }
        if(ItemType.ORCHESTRATOR.equals(item.getItemType())) {
            // NonDeterministicException is listed as a failing exception type, so a nondeterminism
            // error fails the orchestrator workflow instead of leaving its task to be retried.
            var options = WorkflowImplementationOptions.newBuilder()
                    .setFailWorkflowExceptionTypes(
                            NonDeterministicException.class
                    )
                    .build();

            worker.registerWorkflowImplementationFactory(
                    GenerateW.class,
                    (Functions.Func<GenerateW>&Serializable) () -> {
                        LOGGER.trace("Creating a new factory instance for {}", factoryRecord.getMetadata().getItemName());
                        return new GenerateWi(factoryRecord);
                    },
                    options
            );
        } else if (ItemType.GENERATOR.equals(item.getItemType())) {
            // A generator runs as activities through a GeneratorController wrapping its record.
            worker.registerActivitiesImplementations(new GeneratorController(factoryRecord));
        } else {
            // Only ORCHESTRATOR and GENERATOR can be registered; any other item type, including
            // null, stops registration.
            throw new IllegalStateException("Factory record has invalid item type");
        }
    }
}
