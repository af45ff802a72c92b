/*
 * Tests FactoryController.executeGeneration directly, without Temporal, by building a
 * FactoryRecord from a Generator through GeneratorRecordBuilder and running it on a Configuration.
 * Each PeopleGenerator test picks one input mode and checks how the outcome maps onto the result:
 * output and OutputKind on success, context values and the next run time on iteration, FATAL_ERROR
 * for IxbeliaNonRetryableException and ERROR for any other exception. NameGenerator shows that a
 * generate method taking only the input is found as well.
 */
package dev.ixbelia.generator;

import dev.ixbelia.api.data.Configuration;
import dev.ixbelia.api.data.Context;
import dev.ixbelia.api.data.JMap;
import dev.ixbelia.api.data.OutputKind;
import dev.ixbelia.api.data.ResultStatus;
import dev.ixbelia.api.data.SupplierMetadata;
import dev.ixbelia.api.exception.IxbeliaNonRetryableException;
import dev.ixbelia.generator.FactoryController.FactoryControllerResult;
import dev.ixbelia.generator.annotation.ItemMetadata;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FactoryControllerTest {

    public static class Input {
        public String mode;
    }

    public static class Output {
        public String name;
    }

    /**
     * The context value is set before the branching, so every mode, including those that halt or
     * throw, leaves page in the context. With iteration 4 from run, page becomes 5.
     */
    @ItemMetadata(name = "PEOPLE")
    public static class PeopleGenerator extends Generator {
        public List<Output> generate(Input input, Context context) {
            context.set("page", context.getIteration() + 1);
            switch (input.mode) {
                // The test for this mode expects ITERATE with the message "next page", no output,
                // and a next date at least five minutes after the call.
                case "iterate" -> haltAndIterateAfter(Duration.ofMinutes(5), "next page");
                case "fatal" -> throw new IxbeliaNonRetryableException("account closed");
                case "error" -> throw new IllegalStateException("flaky backend");
                default -> { }
            }
            Output output = new Output();
            // The output reads the iteration, not the context value set above, so iteration 4
            // gives "page 4".
            output.name = "page " + context.getIteration();
            return List.of(output);
        }
    }

    @ItemMetadata(name = "NAME")
    public static class NameGenerator extends Generator {
        /**
         * This generate method takes no Context parameter, which the last test relies on.
         */
        public Output generate(Input input) {
            Output output = new Output();
            output.name = input.mode;
            return output;
        }
    }

    /**
     * Every run uses iteration 4 and adds an input key that no field matches. The tests still
     * expect success, so unmatched keys are ignored rather than rejected.
     */
    private static FactoryControllerResult run(Generator generator, String mode) {
        FactoryRecord record = new GeneratorRecordBuilder("dev", SupplierMetadata.builder().supplierName("people").build(), generator).build();
        Configuration input = new Configuration();
        input.put("mode", mode);
        input.put("unknown", "ignored");
        Context context = new Context(4, new JMap(), "dev", "d1");
        return FactoryController.executeGeneration(input, context, LoggerFactory.getLogger("test"), record);
    }

    @Test
    void okCarriesTheOutputAndItsKind() {
        FactoryControllerResult result = run(new PeopleGenerator(), "ok");
        assertEquals(ResultStatus.OK, result.getResultStatus());
        assertEquals(OutputKind.LIST, result.getOutputKind());
        // The cast to List follows from generate's declared List<Output> return type, which is
        // also why the kind is LIST.
        assertEquals("page 4", ((List<Output>) result.getOutput()).get(0).name);
        // On OK the context map is expected to be null even though generate wrote page into the
        // context.
        assertNull(result.getContextMap());
    }

    @Test
    void iterateKeepsTheContextValuesAndTheNextDate() {
        Instant before = Instant.now();
        FactoryControllerResult result = run(new PeopleGenerator(), "iterate");
        assertEquals(ResultStatus.ITERATE, result.getResultStatus());
        assertEquals("next page", result.getMessage());
        assertEquals(Map.of("page", 5), result.getContextMap());
        // The lower bound is taken before the run starts, so a next date computed during the run
        // must be at least before plus five minutes.
        assertTrue(!result.getNextIterationDate().isBefore(before.plus(Duration.ofMinutes(5))));
        assertNull(result.getOutput());
    }

    @Test
    void nonRetryableExceptionsAreFatalAndOthersAreErrors() {
        FactoryControllerResult fatal = run(new PeopleGenerator(), "fatal");
        assertEquals(ResultStatus.FATAL_ERROR, fatal.getResultStatus());
        assertEquals("account closed", fatal.getMessage());
        assertEquals("account closed", fatal.getException().getMessage());
        // The fatal result still carries page 5, because context.set runs before the throw.
        assertEquals(Map.of("page", 5), fatal.getContextMap());

        FactoryControllerResult error = run(new PeopleGenerator(), "error");
        assertEquals(ResultStatus.ERROR, error.getResultStatus());
        assertEquals("flaky backend", error.getException().getMessage());
    }

    @Test
    void generateWithoutContextIsFoundToo() {
        FactoryControllerResult result = run(new NameGenerator(), "Ada");
        assertEquals(ResultStatus.OK, result.getResultStatus());
        assertEquals(OutputKind.FLAT, result.getOutputKind());
        assertEquals("Ada", ((Output) result.getOutput()).name);
    }
}
