package dev.ixbelia.generator;

import dev.ixbelia.api.data.Configuration;
import dev.ixbelia.api.data.Context;
import dev.ixbelia.api.data.Item;
import dev.ixbelia.api.data.ItemType;
import dev.ixbelia.api.data.Manifest;
import dev.ixbelia.api.data.Request;
import dev.ixbelia.api.data.Result;
import dev.ixbelia.api.data.ResultStatus;
import dev.ixbelia.api.exception.IxbeliaNonRetryableException;
import dev.ixbelia.api.rpc.GenerateA;
import dev.ixbelia.utils.FormatUtils;

import io.temporal.worker.Worker;

import java.time.Instant;

/**
 * Specialized {@link AbstractSupplier} whose items are generated through
 * {@link #generate(String, Configuration, Context)}.
 *
 * <p>In dynamic suppliers, {@link #discoverItems()} returns the generator items
 * to register; items must not carry factory records.</p>
 *
 * <p>Generation happens per item:</p>
 * <ol>
 * <li>Temporal calls {@link DynamicGeneratorController#generateInActivity(Configuration, Context)}.</li>
 * <li>Controller invokes concrete dynamic {@link #generate(String, Configuration, Context)} logic.</li>
 * </ol>
 */
public abstract class DynamicSupplier extends AbstractSupplier<DynamicSupplier> {

    /**
     * Constructs a dynamic supplier with configuration read from the environment.
     */
    protected DynamicSupplier() {
        super();
    }

    /**
     * Generates one output item from the provided input.
     *
     * @param itemName item selected by Ixbelia
     * @param input incoming configuration
     * @param context optional execution context
     * @return generated output configuration
     */
    protected abstract Configuration generate(String itemName, Configuration input, Context context);

    /**
     * Optional lifecycle hook for configuring an item; returns null by default.
     */
    protected Result configure(String itemName, Request request) {
        return null;
    }

    /**
     * Optional lifecycle hook: cleanup no longer used generated item.
     */
    protected Result cleanup(String itemName, Request request) {
        return null;
    }

    @Override
    protected void registerExecutionWorkerForItem(Manifest manifest, Item item, Worker worker) {
        // Also rejects ORCHESTRATOR items that carry a factory record, which
        // validateDynamicManifestItems lets through.
        if(!ItemType.GENERATOR.equals(item.getItemType())){
            throw new IllegalStateException(
                    FormatUtils.mFormat("Dynamic manifest item '{}' has unsupported type '{}'. Only GENERATOR items are supported for dynamic registration.",
                            item.getName(), item.getItemType()));
        }
        // Dynamic items are expected to be discovered without static factory metadata.
        if(item.getFactoryRecord() != null){
            // Thrown inside the forEach in registerExecutionWorkers, so items after this one get
            // no worker and the pass retries.
            throw new IllegalStateException(
                    FormatUtils.mFormat("Dynamic manifest item '{}' has static factory metadata attached. DynamicSupplier expects discovered items without factory records.",
                            item.getName()));
        }
        LOGGER.info("Registering dynamic worker handler for item '{}'.", item.getName());
        // One controller per item worker; the item name is fixed at registration, not taken from
        // the request.
        worker.registerActivitiesImplementations(new DynamicGeneratorController(item.getName()));
    }

    /**
     * Activity controller that delegates generation and lifecycle hooks for one item.
     */
    private class DynamicGeneratorController implements GenerateA {

        private final String itemName;

        private DynamicGeneratorController(String itemName) {
            this.itemName = itemName;
        }

        /**
         * Generates output through dynamic-supplier user logic and wraps the result
         * or the failure into a controller result.
         */
        @Override
        public FactoryController.FactoryControllerResult generateInActivity(Configuration input, Context context) {
            try {
                // Output may be null; determineOutputKind receives it unchanged.
                Configuration output = DynamicSupplier.this.generate(this.itemName, input, context);

                return new FactoryController.FactoryControllerResult(ResultStatus.OK, null,
                        null, null, output,
                        FactoryController.determineOutputKind(output), Instant.now(), null);

            } catch (IxbeliaNonRetryableException e) {
                // Non-retryable user errors become fatal results; context may be null, so
                // persisted custom values are passed only when present.
                return FactoryController.FactoryControllerResult.failedFatal(context != null ? context.getPersistedCustomContextValues() : null, e);
            } catch (Throwable t) {
                // Catches Throwable, including Errors, so every failure becomes a non-fatal result
                // instead of an activity exception.
                return FactoryController.FactoryControllerResult.failedNonFatal(context != null ? context.getPersistedCustomContextValues() : null, t);
            }
        }

        @Override
        public Result configure(Request request) {
            // A null result is passed back unchanged when the subclass does not override the hook.
            return DynamicSupplier.this.configure(this.itemName, request);
        }

        @Override
        public Result cleanup(Request request) {
            return DynamicSupplier.this.cleanup(this.itemName, request);
        }
    }
}
