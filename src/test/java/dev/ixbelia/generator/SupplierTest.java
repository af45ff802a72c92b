/*
 * Tests an annotated Supplier end to end on Temporal's in-memory service. A PersonGenerator and a
 * TeamOrchestrator are registered once for the whole class, together with a stub warehouse
 * workflow on ObtainW's inbound queue, and each test calls items through ItemCaller or a GenerateW
 * stub. The generator tests check output, iteration with context and non-retryable failures. The
 * orchestrator test checks that request, requestMany and requestList reach the stub warehouse, and
 * that a failed dataset surfaces as FATAL_ERROR. Further tests check the manifest's contents, the
 * refusal of items without factory records, bootstrap's list of missing settings, and that a
 * failed connection pass shuts down its service stubs before the loop retries.
 */
package dev.ixbelia.generator;

import dev.ixbelia.api.data.Context;
import dev.ixbelia.api.data.Dataset;
import dev.ixbelia.api.data.Field;
import dev.ixbelia.api.data.Item;
import dev.ixbelia.api.data.ItemType;
import dev.ixbelia.api.data.JMap;
import dev.ixbelia.api.data.Manifest;
import dev.ixbelia.api.data.OutputKind;
import dev.ixbelia.api.data.ResultStatus;
import dev.ixbelia.api.data.RunMode;
import dev.ixbelia.api.exception.IxbeliaClientException;
import dev.ixbelia.api.exception.IxbeliaNonRetryableException;
import dev.ixbelia.api.rpc.GenerateW;
import dev.ixbelia.api.rpc.ObtainW;
import dev.ixbelia.generator.FactoryController.FactoryControllerResult;
import dev.ixbelia.generator.ItemCaller.Call;
import dev.ixbelia.generator.annotation.InputField;
import dev.ixbelia.generator.annotation.ItemMetadata;
import dev.ixbelia.generator.annotation.SupplierMetadata;

import io.temporal.client.WorkflowOptions;
import io.temporal.testing.TestWorkflowEnvironment;
import io.temporal.worker.WorkerFactory;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static dev.ixbelia.generator.ItemCaller.input;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SupplierTest {

    public static class PersonInput {
        @InputField(description = "First name", required = true)
        public String name;
        public Integer age;
    }

    public static class Person {
        public String name;
        public Integer age;
    }

    public static class TeamInput {
        public Boolean broken;
    }

    public static class Team {
        public String lead;
        public String names;
    }

    @ItemMetadata(name = "PERSON", description = "One person")
    public static class PersonGenerator extends Generator {
        /**
         * A null name fails permanently. A null age stores a cursor in the context and halts for
         * 30 seconds, so one generator covers the OK, ITERATE and FATAL_ERROR results.
         */
        public Person generate(PersonInput input, Context context) {
            if (input.name == null) {
                throw new IxbeliaNonRetryableException("name is required");
            }
            if (input.age == null) {
                context.set("cursor", "page-2");
                haltAndIterateAfter(Duration.ofSeconds(30));
            }
            Person person = new Person();
            // getEnvironment returns the supplier's configured environment, so name Ada in dev
            // gives "Ada of dev".
            person.name = input.name + " of " + getEnvironment();
            person.age = input.age;
            return person;
        }
    }

    @ItemMetadata(name = "TEAM")
    public static class TeamOrchestrator extends Orchestrator {
        public Team generate(TeamInput input) {
            // Against FixedObtainWi the single request yields Ada, and each list-shaped request
            // yields Ada and Bob. That makes the lead Ada and the names "Ada,Bob,Ada,Bob".
            Person lead = request("people", "PERSON", Person.class, Map.of("name", "Ada"));
            List<Person> many = requestMany("people", "PERSON", Person.class, List.of(Map.of("name", "Ada"), Map.of("name", "Bob")));
            List<Map<String, Object>> list = requestList("people", "PERSON", Map.of("name", "Ada"));
            if (Boolean.TRUE.equals(input.broken)) {
                // The stub marks BROKEN datasets as FAILED, and the test expects the stub's
                // progress text to become the detail of a FATAL_ERROR message.
                request("people", "BROKEN", Map.of());
            }
            Team team = new Team();
            team.lead = lead.name;
            team.names = Stream.concat(many.stream().map(p -> p.name), list.stream().map(p -> (String) p.get("name")))
                    .collect(Collectors.joining(","));
            return team;
        }
    }

    /**
     * The maintainer set here is expected to appear on the manifest and on each item.
     */
    @SupplierMetadata(name = "people", maintainer = "team@example.com")
    static class PeopleSupplier extends Supplier {
        PeopleSupplier(SupplierConfig config) {
            super(config);
        }
    }

    /**
     * Hands the previous pass's worker factory to the test when the bootstrap loop comes round
     * again, then holds the loop there.
     */
    @SupplierMetadata(name = "people")
    static class RetryingSupplier extends Supplier {
        /**
         * A blocking queue lets the test wait up to 30 seconds for the loop to come round to a
         * second pass.
         */
        final BlockingQueue<WorkerFactory> previousPasses = new LinkedBlockingQueue<>();

        RetryingSupplier(SupplierConfig config) {
            super(config);
        }

        @Override
        protected List<Item> discoverItems() {
            // The first pass is expected to see no worker factory. A later pass hands over the
            // factory left from the failed pass.
            if (getWorkerFactory() != null) {
                previousPasses.add(getWorkerFactory());
                // Parking keeps the loop from starting a new pass while the test inspects the
                // handed-over factory.
                LockSupport.park(this);
            }
            return super.discoverItems();
        }
    }

    /**
     * Test data: answers each obtain with fixed people, one for a flat request and two for a list.
     */
    public static class FixedObtainWi implements ObtainW {
        @Override
        public Dataset obtain(Dataset dataset) {
            // Matches on the item name, so only TEAM's broken branch reaches this failure path.
            if ("BROKEN".equals(dataset.getItem())) {
                dataset.setStatus(Dataset.DatasetStatus.FAILED);
                dataset.setProgress("generator crashed");
                return dataset;
            }
            dataset.setStatus(Dataset.DatasetStatus.FULFILLED);
            // The output kind echoes what the request expected: a flat request gets one map, and
            // any list kind gets two.
            dataset.setOutputKind(dataset.getExpectedOutputKind());
            dataset.setOutput(dataset.getExpectedOutputKind() == OutputKind.FLAT
                    ? Map.of("name", "Ada")
                    : List.of(Map.of("name", "Ada"), Map.of("name", "Bob")));
            return dataset;
        }
    }

    /**
     * Shared by all tests: built in the BeforeAll method and closed in the AfterAll method, so the
     * tests depend on that single started environment.
     */
    private static TestWorkflowEnvironment env;
    private static Manifest manifest;

    private static PeopleSupplier supplier(RunMode runMode) {
        SupplierConfig config = new SupplierConfig();
        config.setEnvironment("dev");
        config.setRunMode(runMode);
        PeopleSupplier supplier = new PeopleSupplier(config);
        // The generator is passed as an instance and the orchestrator as a class, and the manifest
        // test expects both to appear as items.
        supplier.withGenerators(new PersonGenerator()).withOrchestrators(TeamOrchestrator.class);
        return supplier;
    }

    @BeforeAll
    static void start() {
        env = TestWorkflowEnvironment.newInstance();
        // Registers the item workers before env.start(), together with the warehouse stub on the
        // next line.
        manifest = ItemCaller.register(env, supplier(RunMode.DEPLOYED));
        // The orchestrator's dataset requests are answered by this stub workflow.
        env.newWorker(ObtainW.WAREHOUSE_INBOUND_QUEUE).registerWorkflowImplementationTypes(FixedObtainWi.class);
        env.start();
    }

    @AfterAll
    static void stop() {
        env.close();
    }

    private static Context context(int iteration) {
        return new Context(iteration, new JMap(), "dev", "d1");
    }

    @Test
    void generatorRunsAsTheItemsActivity() {
        Call call = ItemCaller.call(env, manifest, "PERSON", input("name", "Ada", "age", 36), context(0));
        assertEquals(ResultStatus.OK, call.generated.getResultStatus());
        assertEquals(OutputKind.FLAT, call.generated.getOutputKind());
        assertEquals(Map.of("name", "Ada of dev", "age", 36), call.generated.getOutput());
        // An annotated generator supplies no configure or cleanup results, so both stay null.
        assertNull(call.configured);
        assertNull(call.cleanedUp);
    }

    @Test
    void generatorIteratesWithItsContextAndStopsOnNonRetryableErrors() {
        FactoryControllerResult iterate = ItemCaller.call(env, manifest, "PERSON", input("name", "Ada"), context(0)).generated;
        assertEquals(ResultStatus.ITERATE, iterate.getResultStatus());
        assertEquals(Map.of("cursor", "page-2"), iterate.getContextMap());
        assertNotNull(iterate.getNextIterationDate());

        // With input() empty, name is null, so the generator throws before it reaches the age
        // check.
        FactoryControllerResult fatal = ItemCaller.call(env, manifest, "PERSON", input(), context(0)).generated;
        assertEquals(ResultStatus.FATAL_ERROR, fatal.getResultStatus());
        assertEquals("name is required", fatal.getMessage());
    }

    private static FactoryControllerResult runTeam(Boolean broken) {
        // TEAM is called as a workflow on its item queue, unlike PERSON, which ItemCaller reaches
        // as activities.
        GenerateW team = env.getWorkflowClient().newWorkflowStub(GenerateW.class,
                WorkflowOptions.newBuilder().setTaskQueue(ItemCaller.queue(manifest, "TEAM")).build());
        return team.generate(input("broken", broken), context(0));
    }

    @Test
    void orchestratorRequestsDatasetsFromTheWarehouse() {
        FactoryControllerResult result = runTeam(false);
        assertEquals(ResultStatus.OK, result.getResultStatus());
        assertEquals(Map.of("lead", "Ada", "names", "Ada,Bob,Ada,Bob"), result.getOutput());

        FactoryControllerResult failed = runTeam(true);
        assertEquals(ResultStatus.FATAL_ERROR, failed.getResultStatus());
        assertEquals("Request failed for people/BROKEN: generator crashed", failed.getMessage());
    }

    @Test
    void manifestHoldsBothItemsAndTheSupplierMetadata() {
        assertEquals("people", manifest.getSupplier());
        assertEquals("dev", manifest.getEnvironment());
        assertEquals("team@example.com", manifest.getSupplierMaintainer());
        assertEquals(RunMode.DEPLOYED, manifest.getRunMode());

        Map<String, Item> items = manifest.getItems().stream().collect(Collectors.toMap(Item::getName, item -> item));
        Item person = items.get("PERSON");
        assertEquals(ItemType.GENERATOR, person.getItemType());
        assertEquals(OutputKind.FLAT, person.getOutputKind());
        assertEquals("One person", person.getDescription());
        assertEquals("team@example.com", person.getMaintainer());
        assertEquals("PersonInput", person.getInput().getName());
        // Fields are expected in declaration order, and only name is required because of its
        // InputField.
        assertEquals(List.of("name", "age"), person.getInput().getFields().stream().map(Field::getName).toList());
        assertTrue(person.getInput().getFields().get(0).isRequired());
        assertEquals("Person", person.getOutput().getName());

        Item team = items.get("TEAM");
        assertEquals(ItemType.ORCHESTRATOR, team.getItemType());
        assertEquals(OutputKind.FLAT, team.getOutputKind());
        assertEquals("TeamInput", team.getInput().getName());
        assertEquals("Team", team.getOutput().getName());

        // A fresh supplier built in DEV mode shows that the manifest's run mode follows the
        // configuration.
        assertEquals(RunMode.DEV, supplier(RunMode.DEV).discoverManifest().getRunMode());
    }

    @Test
    void supplierRefusesItemsWithoutFactoryRecords() {
        Item dynamic = Item.builder().name("ECHO").itemType(ItemType.GENERATOR).build();
        // The plain Supplier refuses an item that has no factory record and points to
        // DynamicSupplier. A null worker suffices because the refusal is expected first.
        assertEquals("Dynamic manifest item 'ECHO' cannot be registered by '" + PeopleSupplier.class.getName() + "' class. Use DynamicSupplier for manifest items without factory records.",
                assertThrows(IllegalStateException.class, () -> supplier(RunMode.DEV).registerExecutionWorkerForItem(manifest, dynamic, null)).getMessage());
    }

    @Test
    void aFailedConnectPassShutsDownItsServiceStubsBeforeTheRetry() throws Exception {
        SupplierConfig config = new SupplierConfig();
        // Port 0 picks a free port, and the socket is closed again before bootstrap, so connecting
        // there is expected to fail and force a retry.
        try (ServerSocket unused = new ServerSocket(0)) {
            config.setIxbeliaUrl("localhost:" + unused.getLocalPort());
        }
        config.setOrganization("acme");
        config.setAuthToken("token");
        config.setEnvironment("dev");
        config.setClientCertificatePath("stubs/certs/client.pem");
        config.setClientKeyPath("stubs/certs/client.key");
        RetryingSupplier supplier = new RetryingSupplier(config);
        // The test polls previousPasses only after bootstrap returns, waiting for the second pass.
        supplier.withGenerators(new PersonGenerator()).bootstrap();

        // A timeout yields null, and the next line then fails the test.
        WorkerFactory failedPass = supplier.previousPasses.poll(30, TimeUnit.SECONDS);
        assertTrue(failedPass.getWorkflowClient().getWorkflowServiceStubs().isShutdown());
    }

    @Test
    void bootstrapNamesEveryMissingSetting() {
        // An empty config is expected to name all six settings at once, together with the
        // environment variables that supply them.
        assertEquals("Following parameters are not set: 'ixbeliaUrl', 'organization', 'clientCertificatePath', 'clientKeyPath', 'authToken', 'environment'. Please set them using env variables (IXBELIA_URL, IXBELIA_ORGANIZATION, IXBELIA_CLIENT_CERTIFICATE_PATH, IXBELIA_CLIENT_KEY_PATH, IXBELIA_AUTH_TOKEN, IXBELIA_ENVIRONMENT) or with the supplier's with...(...) methods",
                assertThrows(IxbeliaClientException.class, () -> new PeopleSupplier(new SupplierConfig()).bootstrap()).getMessage());
    }
}
