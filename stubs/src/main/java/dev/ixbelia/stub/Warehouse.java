/*
 * Stand-in for the platform's warehouse workflows on "warehouse_queue": RegistrationW keeps each
 * supplier's manifest in memory, ObtainW runs the item that a dataset names on the supplier's
 * workers and returns the dataset FULFILLED or failed.
 */
package dev.ixbelia.stub;

import dev.ixbelia.api.data.Configuration;
import dev.ixbelia.api.data.Context;
import dev.ixbelia.api.data.Dataset;
import dev.ixbelia.api.data.Dataset.DatasetStatus;
import dev.ixbelia.api.data.InputKind;
import dev.ixbelia.api.data.Item;
import dev.ixbelia.api.data.ItemType;
import dev.ixbelia.api.data.JMap;
import dev.ixbelia.api.data.Manifest;
import dev.ixbelia.api.data.OutputKind;
import dev.ixbelia.api.data.RegistrationResult;
import dev.ixbelia.api.data.Request;
import dev.ixbelia.api.data.ResultStatus;
import dev.ixbelia.api.data.RunMode;
import dev.ixbelia.api.data.SupplierStatus;
import dev.ixbelia.api.data.SupplierTelemetry;
import dev.ixbelia.api.rpc.GenerateA;
import dev.ixbelia.api.rpc.GenerateW;
import dev.ixbelia.api.rpc.GenerationW;
import dev.ixbelia.api.rpc.GeneratorA;
import dev.ixbelia.api.rpc.NormalisationUtils;
import dev.ixbelia.api.rpc.ObtainW;
import dev.ixbelia.api.rpc.RegistrationW;
import dev.ixbelia.api.rpc.SupplierA;
import dev.ixbelia.generator.FactoryController.FactoryControllerResult;

import io.temporal.activity.ActivityOptions;
import io.temporal.common.RetryOptions;
import io.temporal.failure.TemporalFailure;
import io.temporal.workflow.Workflow;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Warehouse {
    private static final int MAX_TRIES = 3;
    private static final Duration TELEMETRY_TIMEOUT = Duration.ofSeconds(10);

    /**
     * Manifests by organization (namespace), environment and supplier.
     */
    private static final Map<String, Manifest> MANIFESTS = new ConcurrentHashMap<>();

    private Warehouse() {
    }

    private static String key(String environment, String supplier) {
        return Workflow.getInfo().getNamespace() + "/" + environment + "/" + supplier;
    }

    public static class RegistrationWi implements RegistrationW {
        @Override
        public RegistrationResult register(String environment, Manifest manifest) {
            List<String> warnings = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            if (manifest.getEnvironment() == null || manifest.getSupplier() == null) {
                errors.add("The manifest names no environment or no supplier.");
            }
            for (Item item : manifest.getItems()) {
                if (item.getName() == null || item.getItemType() == null) {
                    errors.add("An item has no name or no item type.");
                } else if (item.getDescription() == null || item.getDescription().isBlank()) {
                    warnings.add("Item " + item.getName() + " has no description.");
                }
            }
            if (errors.isEmpty()) {
                String key = key(manifest.getEnvironment(), manifest.getSupplier());
                Workflow.sideEffect(Manifest.class, () -> MANIFESTS.put(key, manifest));
                System.out.println("Registered " + key + " with items " + manifest.getItems().stream().map(Item::getName).toList());
            }
            return new RegistrationResult(warnings, errors);
        }
    }

    public static class ObtainWi implements ObtainW {
        @Override
        public Dataset obtain(Dataset dataset) {
            String key = key(dataset.getEnvironment(), dataset.getSupplier());
            Manifest manifest = Workflow.sideEffect(Manifest.class, () -> MANIFESTS.get(key));
            Item item = manifest == null ? null : manifest.getItems().stream()
                    .filter(candidate -> candidate.getName().equals(dataset.getItem()))
                    .findFirst().orElse(null);
            if (item == null) {
                return fail(dataset, DatasetStatus.NOT_FOUND, "No item " + dataset.getItem() + " is registered for " + key);
            }
            if (!answersTelemetry(manifest)) {
                return fail(dataset, DatasetStatus.SUPPLIER_DISCONTINUED, "Supplier " + dataset.getSupplier() + " does not answer");
            }

            boolean listInput = dataset.getInputKind() == InputKind.LIST;
            List<Configuration> inputs = listInput ? dataset.getInputList() : Collections.singletonList(dataset.getInput());
            List<Object> outputs = new ArrayList<>();
            OutputKind outputKind = OutputKind.FLAT;
            for (int index = 0; index < inputs.size(); index++) {
                FactoryControllerResult result = generate(dataset, item, inputs.get(index), index);
                if (result.getResultStatus() != ResultStatus.OK) {
                    return fail(dataset, DatasetStatus.FAILED, result.getMessage());
                }
                outputs.add(result.getOutput());
                outputKind = result.getOutputKind();
            }
            dataset.setStatus(DatasetStatus.FULFILLED);
            if (listInput) {
                dataset.setOutput(outputs);
                dataset.setOutputKind(outputKind == OutputKind.FLAT ? OutputKind.LIST : OutputKind.LIST_OF_LISTS);
            } else {
                dataset.setOutput(outputs.get(0));
                dataset.setOutputKind(outputKind);
            }
            Instant now = Instant.ofEpochMilli(Workflow.currentTimeMillis());
            dataset.setGenerationFinishedDate(now);
            dataset.setUserAllocationDate(now);
            return dataset;
        }

        private static boolean answersTelemetry(Manifest manifest) {
            String queue = manifest.getEnvironment() + "_" + manifest.getSupplier();
            if (RunMode.DEV.equals(manifest.getRunMode())) {
                queue += "__/__dev";
            }
            SupplierA supplier = Workflow.newActivityStub(SupplierA.class, ActivityOptions.newBuilder()
                    .setTaskQueue(NormalisationUtils.safe(queue))
                    .setScheduleToCloseTimeout(TELEMETRY_TIMEOUT)
                    .setRetryOptions(RetryOptions.newBuilder().setMaximumAttempts(1).build())
                    .build());
            try {
                SupplierTelemetry telemetry = supplier.getTelemetry();
                return telemetry != null && telemetry.getStatus() == SupplierStatus.OK;
            } catch (TemporalFailure e) {
                return false;
            }
        }

        /**
         * Runs the item for one input until it is done: ITERATE waits and runs the next iteration
         * with the returned context values, ERROR is tried again up to MAX_TRIES in all.
         */
        private static FactoryControllerResult generate(Dataset dataset, Item item, Configuration input, int index) {
            String id = Workflow.getInfo().getWorkflowId();
            Context context = new Context(0, new JMap(), dataset.getEnvironment(), id);
            int tries = 0;
            while (true) {
                FactoryControllerResult result = runOnce(dataset, item, input, context, id + "_" + index);
                if (result.getResultStatus() == ResultStatus.ITERATE) {
                    Duration wait = Duration.ofMillis(result.getNextIterationDate().toEpochMilli() - Workflow.currentTimeMillis());
                    if (!wait.isNegative() && !wait.isZero()) {
                        Workflow.sleep(wait);
                    }
                    JMap values = result.getContextMap() == null ? new JMap() : result.getContextMap();
                    context = new Context(context.getIteration() + 1, values, dataset.getEnvironment(), id);
                    continue;
                }
                if (result.getResultStatus() == ResultStatus.ERROR && ++tries < MAX_TRIES) {
                    continue;
                }
                return result;
            }
        }

        private static FactoryControllerResult runOnce(Dataset dataset, Item item, Configuration input, Context context, String childId) {
            try {
                if (ItemType.ORCHESTRATOR.equals(item.getItemType())) {
                    GenerateW orchestrator = Workflow.newChildWorkflowStub(GenerateW.class, GenerationW.childOptions(
                            dataset.getEnvironment(), dataset.getSupplier(), item.getName(), childId, context.getIteration()));
                    return orchestrator.generate(input, context);
                }
                GenerateA generator = Workflow.newActivityStub(GenerateA.class,
                        GeneratorA.options(dataset.getEnvironment(), dataset.getSupplier(), item.getName()));
                Request request = new Request(item.getName(), input, context.getPersistedCustomContextValues());
                generator.configure(request);
                FactoryControllerResult result = generator.generateInActivity(input, context);
                generator.cleanup(request);
                return result;
            } catch (TemporalFailure e) {
                return FactoryControllerResult.failedNonFatal(context.getPersistedCustomContextValues(), e);
            }
        }

        private static Dataset fail(Dataset dataset, DatasetStatus status, String message) {
            dataset.setStatus(status);
            dataset.setProgress(message);
            return dataset;
        }
    }
}
