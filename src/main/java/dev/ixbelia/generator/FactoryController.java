/*
 * Runs one generation step for a registered factory. It converts the incoming configuration to the
 * factory's declared input class, takes either the stored generator or a fresh orchestrator
 * instance, calls generate, and wraps the outcome in a FactoryControllerResult. The catch blocks
 * map each outcome to a status: a normal return becomes OK with an output kind inferred from the
 * runtime value, an IterateRequest becomes ITERATE, a non-retryable exception becomes FATAL_ERROR,
 * and any other throwable becomes ERROR. Temporal cancellation and workflow-thread destruction are
 * rethrown instead of being converted.
 */
package dev.ixbelia.generator;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import dev.ixbelia.api.data.Configuration;
import dev.ixbelia.api.data.Context;
import dev.ixbelia.api.data.ExceptionData;
import dev.ixbelia.api.data.JMap;
import dev.ixbelia.api.data.OutputKind;
import dev.ixbelia.api.data.ResultStatus;
import dev.ixbelia.api.exception.IterateRequest;
import dev.ixbelia.api.exception.IxbeliaNonRetryableException;

import io.temporal.failure.ActivityFailure;
import io.temporal.failure.ApplicationFailure;
import io.temporal.failure.CanceledFailure;
import io.temporal.internal.sync.DestroyWorkflowThreadError;

import java.lang.reflect.InvocationTargetException;
import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;

public class FactoryController {
    /**
     * One mapper shared by every call; the static block below configures it once, before any
     * conversion runs.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        // Configuration keys that have no matching property on the input class are ignored instead
        // of failing the conversion; the JavaTimeModule lets java.time fields convert.
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        MAPPER.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        MAPPER.registerModule(new JavaTimeModule());
    }

    public static FactoryControllerResult executeGeneration(Configuration input, Context context, Logger LOGGER, FactoryRecord factoryRecord) {
        String itemName = factoryRecord.getMetadata().getItemName();
        // This runs outside the try, so a conversion failure reaches the caller as an exception
        // instead of becoming an ERROR result.
        Object generatorInput = MAPPER.convertValue(input, factoryRecord.getInput());

        LOGGER.debug("Generating {} with configuration {} iteration {}", itemName, generatorInput, context.getIteration());
        try {
            // For orchestrators, the dataset id from the context is handed to a new instance on
            // every call.
            FactoryInterface factory = getFactory(factoryRecord, context.getDatasetId());
            Object factoryOutput = factory.generate(generatorInput, context);


            LOGGER.debug("Sending back final output {}", factoryOutput);
            OutputKind outputKind = determineOutputKind(factoryOutput);
            LOGGER.debug("Sending back with status OK");
            // Constructor arguments are positional: status, message, contextMap,
            // nextIterationDate, output, outputKind, date, exception.
            return new FactoryControllerResult(ResultStatus.OK, null, null, null, factoryOutput, outputKind, Instant.now(), null);
        } catch (IterateRequest iterateRequest) {
            LOGGER.debug("Next iteration requested after {} with message {}", iterateRequest.getTimeout(), iterateRequest.getMessage());
            // The persisted custom context values are returned so the next iteration can resume
            // from them; nextIterationDate is now plus the requested timeout, so a 5-minute
            // timeout requested at 10:00 gives 10:05.
            return new FactoryControllerResult(
                    ResultStatus.ITERATE,
                    iterateRequest.getMessage(),
                    context.getPersistedCustomContextValues(),
                    Instant.now().plus(iterateRequest.getTimeout()),
                    null,
                    null,
                    Instant.now(),
                    null);
        } catch (IxbeliaNonRetryableException e) {
            LOGGER.error("Stopping generation, fatal error has occured", e);
            return FactoryControllerResult.failedFatal(context.getPersistedCustomContextValues(), e);
        } catch (CanceledFailure | DestroyWorkflowThreadError e) {
            throw e;
        } catch (Throwable t) {
            LOGGER.error("Error occurred during generation", t);
            return FactoryControllerResult.failedNonFatal(context.getPersistedCustomContextValues(), t);
        }

    }

    /**
     * Classifies the runtime value: a non-list, including null, is FLAT; for a list only the first
     * non-null element decides. For example, [null, [1, 2]] gives LIST_OF_LISTS, [null, "a"] gives
     * LIST, and an empty or all-null list gives LIST.
     */
    static OutputKind determineOutputKind(Object factoryOutput) {
        if (!(factoryOutput instanceof List<?>)) {
            return OutputKind.FLAT;
        }

        List<?> outputList = (List<?>) factoryOutput;
        for (Object element : outputList) {
            if (element == null) {
                continue;
            }
            return element instanceof List<?> ? OutputKind.LIST_OF_LISTS : OutputKind.LIST;
        }

        return OutputKind.LIST;
    }


    /**
     * A stored generator is reused across calls, while an orchestrator is built through its no-arg
     * constructor each time. Reflection failures are wrapped in RuntimeException, which the
     * Throwable catch in executeGeneration turns into an ERROR result.
     */
    private static FactoryInterface getFactory(FactoryRecord factoryRecord, String id) {
        Generator generator = factoryRecord.getGenerator();

        if (generator != null) {
            return generator;
        } else {
            try {
                Orchestrator orchestrator = factoryRecord.getOrchestrator().getDeclaredConstructor().newInstance();
                orchestrator.setEnvironment(factoryRecord.getEnvironment());
                orchestrator.setDatasetId(id);
                return orchestrator;
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException |
                     NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Builds the cause chain recursively and ends it with null. ActivityFailure wrappers are
     * skipped so the chain starts at their cause, and ApplicationFailure contributes its original
     * message.
     */
    public static ExceptionData createExceptionData(Throwable e) {
        if (e == null) {
            return null;
        }
        if (e instanceof ActivityFailure) {
            return createExceptionData(e.getCause());
        } else if (e instanceof ApplicationFailure) {
            ExceptionData cause = createExceptionData(e.getCause());
            return new ExceptionData(((ApplicationFailure) e).getOriginalMessage(), e.getStackTrace(), cause);
        }
        ExceptionData cause = createExceptionData(e.getCause());
        return new ExceptionData(e.getMessage(), e.getStackTrace(), cause);
    }

    /**
     * Status-dependent result: OK fills output and outputKind, ITERATE fills nextIterationDate and
     * contextMap, and the failure statuses fill exception; the fields a status does not use stay
     * null.
     */
    @Getter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FactoryControllerResult {
        private ResultStatus resultStatus;
        private String message;
        private JMap contextMap;
        private Instant nextIterationDate;
        private Object output;
        private OutputKind outputKind;
        private Instant date;
        private ExceptionData exception;

        public static FactoryControllerResult failedFatal(JMap contextMap, Throwable cause) {
            return failed(contextMap, cause, ResultStatus.FATAL_ERROR);
        }

        public static FactoryControllerResult failedNonFatal(JMap contextMap, Throwable cause) {
            return failed(contextMap, cause, ResultStatus.ERROR);
        }

        /**
         * The message is taken from cause.getMessage() and may be null; nextIterationDate, output
         * and outputKind stay null for failures.
         */
        public static FactoryControllerResult failed(JMap contextMap, Throwable cause, ResultStatus status) {
            return new FactoryControllerResult(
                    status,
                    cause.getMessage(),
                    contextMap,
                    null,
                    null,
                    null,
                    Instant.now(),
                    FactoryController.createExceptionData(cause)
            );
        }
    }

}
