/*
 * Tests a supplier whose items come from a hand-written list instead of annotated factory classes.
 * The first test registers the echo supplier's items on Temporal's in-memory service through
 * ItemCaller, starts the environment, and calls one item twice: once expecting the configure,
 * generate and cleanup overrides to produce their results, and once expecting a non-retryable
 * exception to come back as FATAL_ERROR. The second test needs no Temporal service and checks two
 * refusals: manifest discovery rejects orchestrator items, and worker registration rejects items
 * that carry a factory record.
 */
package dev.ixbelia.generator;

import dev.ixbelia.api.data.Configuration;
import dev.ixbelia.api.data.Context;
import dev.ixbelia.api.data.Item;
import dev.ixbelia.api.data.ItemMetadata;
import dev.ixbelia.api.data.ItemType;
import dev.ixbelia.api.data.JMap;
import dev.ixbelia.api.data.Manifest;
import dev.ixbelia.api.data.OutputKind;
import dev.ixbelia.api.data.Request;
import dev.ixbelia.api.data.Result;
import dev.ixbelia.api.data.ResultStatus;
import dev.ixbelia.api.exception.IxbeliaNonRetryableException;
import dev.ixbelia.generator.ItemCaller.Call;
import dev.ixbelia.generator.annotation.SupplierMetadata;

import io.temporal.testing.TestWorkflowEnvironment;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static dev.ixbelia.generator.ItemCaller.input;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DynamicSupplierTest {

    /**
     * Echoes the input's name together with the item name and the context's environment. An input
     * holding the key refuse makes generate throw instead, so one item covers both the success
     * path and the fatal path.
     */
    @SupplierMetadata(name = "echo")
    static class EchoSupplier extends DynamicSupplier {
        private final List<Item> items;

        EchoSupplier(Item... items) {
            // List.of rejects null elements, so every item passed in must be non-null.
            this.items = List.of(items);
            // Sets the environment in the constructor, so it is in place before either test calls
            // discoverManifest or registration.
            withEnvironment("dev");
        }

        @Override
        protected List<Item> discoverItems() {
            return items;
        }

        @Override
        protected Configuration generate(String itemName, Configuration input, Context context) {
            // Only the key's presence is checked, so input("refuse", true) triggers the refusal
            // whatever its value.
            if (input.containsKey("refuse")) {
                throw new IxbeliaNonRetryableException("refused");
            }
            // For input name Ada, item ECHO and context environment dev, this gives the
            // three-entry map that the first test asserts.
            return input("name", input.get("name"), "item", itemName, "environment", context.getEnvironment());
        }

        @Override
        protected Result configure(String itemName, Request request) {
            // The message embeds the request's name input, so a call with name Ada yields
            // "configured ECHO for Ada"; the remaining result fields stay null.
            return new Result(ResultStatus.OK, "configured " + itemName + " for " + request.getInput().get("name"), null, null, null, null, null);
        }

        @Override
        protected Result cleanup(String itemName, Request request) {
            return new Result(ResultStatus.OK, "cleaned up " + itemName, null, null, null, null, null);
        }
    }

    /**
     * Builds an item with only a name and a type and no factory record, which is the shape a
     * dynamic supplier accepts.
     */
    private static Item item(String name, ItemType type) {
        return Item.builder().name(name).itemType(type).build();
    }

    @Test
    void itemsRunThroughTheSuppliersGenerateAndHooks() {
        // Try-with-resources closes the in-memory service even when an assertion fails.
        try (TestWorkflowEnvironment env = TestWorkflowEnvironment.newInstance()) {
            // Workers are registered before env.start(), and calls are made only after it.
            Manifest manifest = ItemCaller.register(env, new EchoSupplier(item("ECHO", ItemType.GENERATOR)));
            env.start();
            Context context = new Context(0, new JMap(), "dev", "d1");

            Call call = ItemCaller.call(env, manifest, "ECHO", input("name", "Ada"), context);
            assertEquals(ResultStatus.OK, call.generated.getResultStatus());
            assertEquals(OutputKind.FLAT, call.generated.getOutputKind());
            assertEquals(Map.of("name", "Ada", "item", "ECHO", "environment", "dev"), call.generated.getOutput());
            assertEquals("configured ECHO for Ada", call.configured.getMessage());
            assertEquals("cleaned up ECHO", call.cleanedUp.getMessage());

            // Configure and cleanup still run in this call; only generate's result is checked, and
            // it carries the exception message.
            Call refused = ItemCaller.call(env, manifest, "ECHO", input("refuse", true), context);
            assertEquals(ResultStatus.FATAL_ERROR, refused.generated.getResultStatus());
            assertEquals("refused", refused.generated.getMessage());
        }
    }

    @Test
    void orchestratorsAndFactoryRecordsAreRefused() {
        // Discovery itself is expected to fail here, before any worker is involved.
        EchoSupplier orchestrating = new EchoSupplier(item("PLAN", ItemType.ORCHESTRATOR));
        assertEquals("Dynamic manifest item 'PLAN' is marked as ORCHESTRATOR. Dynamic suppliers can only register GENERATOR items.",
                assertThrows(IllegalArgumentException.class, orchestrating::discoverManifest).getMessage());

        // Most record fields are null, because the check only looks at whether a record is
        // attached at all.
        FactoryRecord record = new FactoryRecord("dev", "echo", null, null, null, null, OutputKind.FLAT, null, null, null,
                ItemMetadata.builder().itemName("STATIC").build(), ItemType.GENERATOR);
        Item withRecord = Item.builder().name("STATIC").itemType(ItemType.GENERATOR).factoryRecord(record).build();
        EchoSupplier supplier = new EchoSupplier(withRecord);
        // discoverManifest succeeds because the item is a GENERATOR, and the null worker suffices
        // because the refusal is expected before any worker is used.
        assertEquals("Dynamic manifest item 'STATIC' has static factory metadata attached. DynamicSupplier expects discovered items without factory records.",
                assertThrows(IllegalStateException.class,
                        () -> supplier.registerExecutionWorkerForItem(supplier.discoverManifest(), withRecord, null)).getMessage());
    }
}
