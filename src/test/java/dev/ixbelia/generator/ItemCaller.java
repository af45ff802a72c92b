/*
 * Sets up and drives item activities for the supplier tests: register is used before the
 * TestWorkflowEnvironment starts, and call is used after. Item queues come from queue, which feeds
 * the manifest's environment, supplier and item name into GeneratorA.options. The caller workflow
 * builds its activity stub from those same options, so the item's worker and the stub meet on one
 * queue. input builds Configuration values from alternating keys and values.
 */
package dev.ixbelia.generator;

import dev.ixbelia.api.data.Configuration;
import dev.ixbelia.api.data.Context;
import dev.ixbelia.api.data.Item;
import dev.ixbelia.api.data.Manifest;
import dev.ixbelia.api.data.Request;
import dev.ixbelia.api.data.Result;
import dev.ixbelia.api.rpc.GenerateA;
import dev.ixbelia.api.rpc.GeneratorA;

import io.temporal.client.WorkflowOptions;
import io.temporal.testing.TestWorkflowEnvironment;
import io.temporal.workflow.Workflow;
import io.temporal.workflow.WorkflowInterface;
import io.temporal.workflow.WorkflowMethod;

/**
 * Registers a supplier's items on Temporal's in-memory service through the supplier's own
 * registration, one worker per item queue as its start does, and calls an item's activities from
 * a workflow, as the platform would.
 */
final class ItemCaller {
    /**
     * A task queue used only by the caller workflow, kept apart from the per-item activity queues.
     */
    private static final String QUEUE = "item_caller";

    private ItemCaller() {
    }

    @WorkflowInterface
    public interface CallerW {
        @WorkflowMethod
        Call call(String environment, String supplier, String item, Configuration input, Context context);
    }

    /**
     * A field stays null when its activity returns null, which the supplier tests expect for
     * configure and cleanup on an annotated generator.
     */
    public static class Call {
        public Result configured;
        public FactoryController.FactoryControllerResult generated;
        public Result cleanedUp;
    }

    public static class CallerWi implements CallerW {
        @Override
        public Call call(String environment, String supplier, String item, Configuration input, Context context) {
            // These options are the ones queue() reads the task queue from, so the stub targets
            // the worker that register created for this item.
            GenerateA activities = Workflow.newActivityStub(GenerateA.class, GeneratorA.options(environment, supplier, item));
            // Configure and cleanup receive the input and the context's persisted custom values,
            // while generate receives the full context.
            Request request = new Request(item, input, context.getPersistedCustomContextValues());
            Call call = new Call();
            // The activities run strictly in sequence: configure, then generate, then cleanup.
            call.configured = activities.configure(request);
            call.generated = activities.generateInActivity(input, context);
            call.cleanedUp = activities.cleanup(request);
            return call;
        }
    }

    static String queue(Manifest manifest, String item) {
        // Takes the queue name from the options themselves, so the naming rule lives only in
        // GeneratorA.
        return GeneratorA.options(manifest.getEnvironment(), manifest.getSupplier(), item).getTaskQueue();
    }

    static Manifest register(TestWorkflowEnvironment env, AbstractSupplier<?> supplier) {
        Manifest manifest = supplier.discoverManifest();
        for (Item item : manifest.getItems()) {
            // Creates one worker per manifest item, on that item's own queue, and lets the
            // supplier register what the item needs.
            supplier.registerExecutionWorkerForItem(manifest, item, env.newWorker(queue(manifest, item.getName())));
        }
        env.newWorker(QUEUE).registerWorkflowImplementationTypes(CallerWi.class);
        return manifest;
    }

    static Call call(TestWorkflowEnvironment env, Manifest manifest, String item, Configuration input, Context context) {
        // Calling the workflow method on the stub blocks until the workflow completes and returns
        // its Call.
        return env.getWorkflowClient()
                .newWorkflowStub(CallerW.class, WorkflowOptions.newBuilder().setTaskQueue(QUEUE).build())
                .call(manifest.getEnvironment(), manifest.getSupplier(), item, input, context);
    }

    static Configuration input(Object... keysAndValues) {
        Configuration input = new Configuration();
        // Reads arguments in pairs, so input("name", "Ada", "age", 36) gives two entries and
        // input() gives an empty Configuration. An odd count fails on keysAndValues[i + 1], and a
        // non-String key fails the cast.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            input.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return input;
    }
}
