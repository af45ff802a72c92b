/*
 * Implements the generation workflow. Each attempt either runs generation directly through
 * FactoryController when the record has an orchestrator, or dispatches it to a GeneratorA
 * activity. A thrown exception is recorded as ExceptionData, and after a durable backoff sleep the
 * attempt repeats, up to MAX_RETRIES. The first attempt that returns is converted into a Result
 * carrying every earlier exception. If no attempt returns, a failed Result is returned instead of
 * a thrown error.
 */
package dev.ixbelia.generator;

import dev.ixbelia.api.data.ExceptionData;
import dev.ixbelia.api.data.Request;
import dev.ixbelia.api.data.Result;
import dev.ixbelia.api.rpc.AbstractWorkflow;
import dev.ixbelia.api.rpc.GenerationW;
import dev.ixbelia.api.rpc.GeneratorA;

import io.temporal.failure.ActivityFailure;
import io.temporal.failure.ApplicationFailure;
import io.temporal.workflow.Workflow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class GenerationWi extends AbstractWorkflow implements GenerationW {
    protected final Logger LOGGER;
    private final FactoryRecord factoryRecord;

    public GenerationWi(FactoryRecord factoryRecord) {
        this.factoryRecord = factoryRecord;
        this.LOGGER = Workflow.getLogger(factoryRecord.getMetadata().getItemName());
    }

    @Override
    public Result generate(Request request) {
        List<ExceptionData> exceptions = new ArrayList<>();
        int attempt = 1;
        // Sleeps happen after attempts 1 to 4 and last 5, 10, 20 and 40 s. The 60 s cap is
        // computed after attempt 4 but never used.
        Duration interval = INITIAL_INTERVAL;
        for (; ; ) {
            LOGGER.debug("Executing item, attempt: " + attempt);
            try {
                // Only thrown exceptions cause a retry. A controller result with a failed status
                // is returned as it is.
                return convertControllerResult(generateSingleTry(request), exceptions);
            } catch (Exception e) {
                exceptions.add(FactoryController.createExceptionData(e));
                if (attempt >= MAX_RETRIES) {
                    LOGGER.debug("Item {} with configuration {} failed", request.getItemName(), request.getInput());
                    return Result.failed("Retries exceeded: " + getExceptionMessage(e), request.getContextMap(), exceptions);
                }
                LOGGER.error("Exception occurred in item {}, configuration {}. Retrying in {} s", request.getItemName(), request.getInput(), interval.getSeconds(), e);
                // Workflow.sleep is a durable timer that replays deterministically, unlike
                // Thread.sleep.
                Workflow.sleep(interval);
                attempt++;
                interval = Duration.ofMillis((long) (interval.toMillis() * BACKOFF_COEFFICIENT));
                if (interval.compareTo(MAXIMUM_INTERVAL) > 0)
                    interval = MAXIMUM_INTERVAL;
            }
        }
    }

    private FactoryController.FactoryControllerResult generateSingleTry(Request request) {
        // A non-null orchestrator means generation runs inside the workflow rather than as an
        // activity.
        if (factoryRecord.getOrchestrator() != null)
            return FactoryController.executeGeneration(request, LOGGER, factoryRecord);
        return generateInTemporalAction(request);
    }

    private FactoryController.FactoryControllerResult generateInTemporalAction(Request request) {
        GeneratorA generator = Workflow.newActivityStub(GeneratorA.class,
                GeneratorA.options(factoryRecord.getEnvironment(), factoryRecord.getSupplier(), factoryRecord.getMetadata().getItemName()));
        return generator.generate(request);
    }

    private String getExceptionMessage(Throwable e) {
        // An activity failure arrives wrapped, so this unwraps it to report the message originally
        // thrown inside the activity.
        if (e instanceof ActivityFailure && e.getCause() instanceof ApplicationFailure) {
            return ((ApplicationFailure) e.getCause()).getOriginalMessage();
        }
        return e.getMessage();
    }

    private Result convertControllerResult(FactoryController.FactoryControllerResult controllerResult, List<ExceptionData> pastExceptions) {
        // Copying keeps the caller's list unchanged when the controller's own exception is
        // appended.
        List<ExceptionData> pastExceptionsCopy = new ArrayList<>(pastExceptions);
        if (controllerResult.getException() != null)
            pastExceptionsCopy.add(controllerResult.getException());
        return new Result(controllerResult.getResultStatus(), controllerResult.getMessage(),
                controllerResult.getContextMap(), controllerResult.getNextIterationDate(),
                controllerResult.getOutput(), controllerResult.getDate(), pastExceptionsCopy);
    }
}
