/*
 * Runs a supplier's lifecycle against a Temporal server on one background thread. Each pass
 * discovers items into a manifest, builds TLS stubs, a client and a worker factory, registers the
 * manifest through a registration workflow, then starts one signalisation worker and one worker
 * per item. Subclasses supply the items and the per-item activity registration, and the fluent
 * with* setters change the shared config. After connecting, the loop blocks on a lock until
 * refreshRegistration sets a flag, then closes the connection and runs another pass. Registration
 * and unknown errors retry after a pause, while fatal errors exit the JVM.
 */
package dev.ixbelia.generator;

import dev.ixbelia.api.data.Item;
import dev.ixbelia.api.data.ItemType;
import dev.ixbelia.api.data.Manifest;
import dev.ixbelia.api.data.RegistrationResult;
import dev.ixbelia.api.data.RunMode;
import dev.ixbelia.api.data.SupplierMetadata;
import dev.ixbelia.api.exception.IxbeliaFatalException;
import dev.ixbelia.api.exception.IxbeliaRegistrationException;
import dev.ixbelia.api.rpc.NormalisationUtils;
import dev.ixbelia.api.rpc.RegistrationW;
import dev.ixbelia.api.rpc.SupplierAi;
import dev.ixbelia.generator.annotation.SupplierMetadataValidator;
import dev.ixbelia.utils.FormatUtils;
import dev.ixbelia.utils.TextPrinter;
import dev.ixbelia.utils.Timer;

import io.grpc.netty.shaded.io.netty.handler.ssl.SslContext;
import io.temporal.authorization.AuthorizationGrpcMetadataProvider;
import io.temporal.client.WorkflowClient;
import io.temporal.client.WorkflowClientOptions;
import io.temporal.client.WorkflowExecutionAlreadyStarted;
import io.temporal.client.WorkflowFailedException;
import io.temporal.failure.ApplicationFailure;
import io.temporal.serviceclient.SimpleSslContextBuilder;
import io.temporal.serviceclient.WorkflowServiceStubs;
import io.temporal.serviceclient.WorkflowServiceStubsOptions;
import io.temporal.worker.Worker;
import io.temporal.worker.WorkerFactory;
import io.temporal.worker.WorkerOptions;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.security.Security;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all concrete supplier implementations.
 *
 * <p>It owns bootstrap orchestration (connect + register), keeping
 * per-item activity/worker startup delegated to the concrete subclass.</p>
 */
public abstract class AbstractSupplier<T extends AbstractSupplier<T>> {

    /**
     * Named after the validated supplier name plus " Supplier", so it can only be created in the
     * constructor once the metadata exists.
     */
    protected final Logger LOGGER;

    private final SupplierConfig config;
    private final SupplierMetadata supplierMetadata;
    /**
     * Replaced on every init pass, and never set back to null.
     */
    private WorkflowClient workflowClient;
    private WorkerFactory factory;
    /**
     * Volatile so refreshRegistration, called from another thread, sees the flag. It is set before
     * the bootstrap thread starts and is never cleared.
     */
    private volatile boolean bootstrapStarted = false;
    /**
     * Guarded by lock. Several refresh calls made before the loop waits collapse into one
     * re-registration, because the waiter resets the flag once.
     */
    private boolean refreshRequested = false;
    private final Object lock = new Object();
    /**
     * Copy-on-write so listeners can be added while emitStatus iterates on the bootstrap thread.
     */
    private final CopyOnWriteArrayList<SupplierStatusListener> statusListeners = new CopyOnWriteArrayList<>();

    protected AbstractSupplier() {
        this(SupplierConfig.fromEnv());
    }

    protected AbstractSupplier(SupplierConfig config) {
        // Security.addProvider returns -1 without re-adding when a provider of the same name is
        // installed, so constructing several suppliers installs BouncyCastle once.
        Security.addProvider(new BouncyCastleProvider());
        this.config = config;
        // Metadata is read from the runtime subclass, not from this base class.
        this.supplierMetadata = SupplierMetadataValidator.validateAndGetMetadata(this.getClass());
        LOGGER = LoggerFactory.getLogger(supplierMetadata.getSupplierName() + " Supplier");
    }

    @SuppressWarnings("unchecked")
    private T self() {
        // The cast holds when a subclass names itself as T, as DynamicSupplier extends
        // AbstractSupplier<DynamicSupplier>. This lets the with* setters return the subclass type
        // for chaining.
        return (T) this;
    }

    /**
     * The setters change the shared config in place. verify runs once at bootstrap, but init reads
     * the values again on every pass, so a change made after bootstrap takes effect on the next
     * pass without being verified.
     */
    public final T withIxbeLiaUrl(String ixbeliaUrl) {
        this.config.setIxbeliaUrl(ixbeliaUrl);
        return self();
    }

    public final T withOrganization(String organization) {
        this.config.setOrganization(organization);
        return self();
    }

    /**
     * Writes the organization, exactly as withOrganization does. That value becomes the Temporal
     * namespace and the organization argument of the registration call.
     */
    public final T withAccount(String organization) {
        this.config.setOrganization(organization);
        return self();
    }

    public final T withClientCertificatePath(String clientCertificatePath) {
        this.config.setClientCertificatePath(clientCertificatePath);
        return self();
    }

    public final T withClientKeyPath(String clientKeyPath) {
        this.config.setClientKeyPath(clientKeyPath);
        return self();
    }

    public final T withAuthToken(String authToken) {
        this.config.setAuthToken(authToken);
        return self();
    }

    public final T withEnvironment(String environment) {
        this.config.setEnvironment(environment);
        return self();
    }

    /**
     * Null is rejected here, so emitStatus never meets a null listener. The same listener added
     * twice is notified twice.
     */
    public final T withStatusListener(SupplierStatusListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Supplier status listener cannot be null.");
        }
        this.statusListeners.add(listener);
        return self();
    }

    protected final SupplierConfig getConfig() {
        return this.config;
    }

    protected final SupplierMetadata getSupplierMetadata() {
        return supplierMetadata;
    }

    /**
     * Null until the first init; afterwards it is the factory of the current pass.
     */
    protected final WorkerFactory getWorkerFactory() {
        return this.factory;
    }

    /**
     * Example: environment "env1", supplier "sup" and DEV mode give "env1_sup__/__dev" before
     * NormalisationUtils.safe, so dev runs poll a separate queue.
     */
    private static String getSignalisationTaskQueue(Manifest manifest) {
        String name = manifest.getEnvironment() + "_" + manifest.getSupplier();
        if (RunMode.DEV.equals(manifest.getRunMode()))
            name += "__/__dev";
        return NormalisationUtils.safe(name);
    }

    /**
     * Example: "env1_sup_item1" before normalisation. Unlike the signalisation queue, it gets no
     * dev suffix.
     */
    private static String getFactoryTaskQueue(Manifest manifest, String item) {
        return NormalisationUtils.safe(manifest.getEnvironment() + "_" + manifest.getSupplier() + "_" + item);
    }

    /**
     * If the loop is still inside a pass, the flag stays set and the next waitForRefreshRequest
     * returns at once, so the request is not lost.
     */
    public final void refreshRegistration() {
        if (!this.bootstrapStarted) {
            throw new IllegalStateException("Cannot refresh registration before bootstrap. Start the supplier first.");
        }
        synchronized (this.lock) {
            this.refreshRequested = true;
            this.lock.notifyAll();
        }
    }

    public final void bootstrap() {
        // verify runs before the flag is set, so a failing config leaves refreshRegistration
        // unusable and starts no thread.
        this.config.verify();
        this.bootstrapStarted = true;
        LOGGER.info("Starting supplier with ixbeliaUrl: {}, account: {}, environment: {}, certificatePath: {}, keyPath: {}",
                config.getIxbeliaUrl(), config.getOrganization(), config.getEnvironment(),
                config.getClientCertificatePath(), config.getClientKeyPath());

        // Used for measuring time of the first startup
        Instant startupStartTime = Instant
                .ofEpochMilli(ManagementFactory.getRuntimeMXBean().getStartTime());

        // The hook only logs; it does not stop workers or the bootstrap thread.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> LOGGER.warn("Shutdown signal received, stopping ..."),
                "hook"));

        // The loop ends only through System.exit. init must precede registerManifest, which
        // requires a client. Registration precedes start, so workers poll only after the server
        // has accepted the manifest.
        Runnable mainLoop = () -> {
            while (true) {
                try {
                    Manifest discoveredManifest = discoverManifest();
                    init();
                    registerManifest(discoveredManifest);
                    start(discoveredManifest);
                    // The start time of the first pass comes from JVM start, so later passes
                    // report the time since JVM start up to the end of that pass's connect.
                    Instant startupEndTime = Instant.now();
                    LOGGER.info("Connected");
                    emitStatus(new SupplierStatusEvent(
                            SupplierStatusType.CONNECTED,
                            Instant.now(),
                            FormatUtils.mFormat("Supplier '{}' connected in environment '{}'",
                                    discoveredManifest.getSupplier(),
                                    discoveredManifest.getEnvironment())));
                    // Example: with the JVM started at t0 and this line reached at t0+4200 ms, it
                    // logs "Started in 4200 ms".
                    LOGGER.info("Started in {} ms", Duration.between(startupStartTime, startupEndTime).toMillis());

                    // Block until refreshRegistration() is called, then re-register the manifest. The worker keeps running.
                    waitForRefreshRequest();
                    LOGGER.info("Refresh requested, re-discovering items and re-registering supplier manifest.");
                    // Shuts down this pass's factory and stubs so the next init can build fresh
                    // ones for the re-discovered manifest.
                    closeConnection();

                } catch (IxbeliaRegistrationException e) {
                    LOGGER.error(e.getMessage());
                    printCause(e);
                    handleRetry();

                } catch (IxbeliaFatalException e) {
                    //Something beyond control happened, so we halt
                    printCause(e);
                    LOGGER.error("Exiting the main loop");
                    // Reached for server-side registration errors, missing certificate or key
                    // files, and failed registration workflows.
                    System.exit(1);

                } catch (Throwable e) {
                    LOGGER.error("Ixbelia unknown exception caught at top level");
                    printCause(e);
                    handleRetry();
                }
            }
        };

        // bootstrap returns as soon as this thread starts; connecting and registration happen
        // asynchronously.
        Thread thread = new Thread(mainLoop, "IxbeliaBootstrap");
        thread.start();
    }

    private void init() {
        // The token supplier lambda reads config on each request, so a token changed through
        // withAuthToken is sent without rebuilding the stubs. Long polls time out after 55
        // seconds.
        WorkflowServiceStubs service =
                WorkflowServiceStubs.newServiceStubs(
                        WorkflowServiceStubsOptions.newBuilder()
                                .setSslContext(buildSslContext())
                                .addGrpcMetadataProvider(
                                        new AuthorizationGrpcMetadataProvider(() -> "Bearer " + config.getAuthToken())
                                )
                                .setTarget(config.getIxbeliaUrl())
                                .setRpcLongPollTimeout(Duration.ofSeconds(55))
                                .validateAndBuildWithDefaults()
                );

        // The organization is used as the Temporal namespace.
        workflowClient = WorkflowClient.newInstance(service,
                WorkflowClientOptions.newBuilder()
                .setNamespace(config.getOrganization())
                .build()
        );

        // Bound to the new client; getWorkerFactory callers holding an older factory keep the
        // shut-down one.
        factory = WorkerFactory.newInstance(workflowClient);
    }

    /**
     * Blocks until {@link #refreshRegistration()} is called. Must be called on a background thread.
     */
    private void waitForRefreshRequest() throws InterruptedException {
        synchronized (this.lock) {
            // The while loop re-checks the flag, so a spurious wakeup does not end the wait.
            while (!this.refreshRequested) {
                this.lock.wait(); // wait() atomically releases the lock and waits until notify() is called from refreshRegistration(), then re-acquires the lock.
            }
            // Reset under the lock so the next pass blocks again until another refresh.
            this.refreshRequested = false;
        }
    }

    private void closeConnection(){
        LOGGER.warn("Closing connection to Ixbelia ...");
        // Null only before the first init succeeds, as when discovery fails on the first pass.
        if (this.factory != null) {
            // A failed init() can leave the previous pass's factory and service stubs here, so
            // they may be shut down twice; neither is ever reset to null.
            this.factory.shutdownNow();
            this.workflowClient.getWorkflowServiceStubs().shutdownNow();
        }
    }

    private void handleRetry() {
        closeConnection();
        LOGGER.info("Retrying in 10 seconds ...");
        // Pauses the loop after a failure, matching the logged ten seconds.
        Timer.sleep(10);
    }

    /**
     * Discovers items from the concrete supplier implementation and builds
     * the manifest that must be registered in Ixbelia.
     */
    protected Manifest discoverManifest() {
        // discoverItems is called again on every pass, so a refresh picks up items added or
        // removed since the last registration.
        Manifest discoveredManifest = createManifest(discoverItems());
        validateDynamicManifestItems(discoveredManifest);
        if(this.config.getRunMode().equals(RunMode.DEV)) {
            TextPrinter.printDevMode(LOGGER);
        }
        LOGGER.info("Running supplier {} on environment {} with following items: {}",
                discoveredManifest.getSupplier(), discoveredManifest.getEnvironment(),
                discoveredManifest.getItems().stream().map(Item::getName).collect(Collectors.joining(", ")));
        return discoveredManifest;
    }

    /**
     * A null item list passes. An item without a factory record counts as dynamic, and only a
     * dynamic ORCHESTRATOR is rejected. Example: an ORCHESTRATOR with a factory record passes, but
     * one without a record throws.
     */
    private void validateDynamicManifestItems(Manifest manifest) {
        if (manifest.getItems() == null) {
            return;
        }
        for (Item item : manifest.getItems()) {
            boolean dynamicItem = item.getFactoryRecord() == null;
            if (dynamicItem && ItemType.ORCHESTRATOR.equals(item.getItemType())) {
                throw new IllegalArgumentException(
                        FormatUtils.mFormat("Dynamic manifest item '{}' is marked as ORCHESTRATOR. Dynamic suppliers can only register GENERATOR items.", item.getName()));
            }
        }
    }

    protected abstract List<Item> discoverItems();

    /**
     * Combines the runtime config (environment, run mode) with the supplier's static metadata.
     */
    protected Manifest createManifest(List<Item> items) {
        return Manifest.builder()
                .environment(this.config.getEnvironment())
                .items(items)
                .supplier(this.supplierMetadata.getSupplierName())
                .supplierDescription(this.supplierMetadata.getDescription())
                .supplierMaintainer(this.supplierMetadata.getMaintainer())
                .supplierReportIssueUrl(this.supplierMetadata.getReportIssueUrl())
                .supplierReportIssueEmail(this.supplierMetadata.getReportIssueEmail())
                .runMode(this.config.getRunMode())
                .supplierAlertRecipients(this.supplierMetadata.getAlertEmails())
                .build();
    }

    private void start(Manifest manifest) {
        LOGGER.info("Trying to connect to Ixbelia ...");

        // Signalisation activities run at most 5 at a time on the supplier-wide queue.
        Worker signalisationWorker = this.factory.newWorker(getSignalisationTaskQueue(manifest),
                WorkerOptions.newBuilder().setMaxConcurrentActivityExecutionSize(5).validateAndBuildWithDefaults());
        signalisationWorker.registerActivitiesImplementations(new SupplierAi(manifest.getSupplier()));

        registerExecutionWorkers(manifest);
        // Started only after every worker is registered on the factory.
        this.factory.start();
    }

    private void registerExecutionWorkers(Manifest manifest) {
        manifest.getItems().forEach(item -> {
            // Each item's worker runs one activity at a time.
            WorkerOptions.Builder builder =
                    WorkerOptions.newBuilder()
                    .setMaxConcurrentActivityExecutionSize(1);

            if (RunMode.DEV.equals(this.config.getRunMode())) {
                // In DEV the deadlock detection timeout is set to Long.MAX_VALUE, so it never
                // fires.
                builder.setDefaultDeadlockDetectionTimeout(Long.MAX_VALUE);
            }

            Worker worker = this.factory.newWorker(getFactoryTaskQueue(manifest, item.getName()), builder.build());
            registerExecutionWorkerForItem(
                    manifest,
                    item,
                    worker);
        });
    }

    /**
     * Registers the per-item activity implementation in the worker.
     *
     * <p>Must be implemented by the concrete supplier:</p>
     * <ul>
     * <li>{@link Supplier} - registers static factory controller implementation for item</li>
     * <li>{@link DynamicSupplier} - registers dynamic generator controller implementation for item</li>
     * </ul>
     *
     */
    protected abstract void registerExecutionWorkerForItem(Manifest manifest, Item item, Worker worker);

    /**
     * Attempts to register the supplied manifest in Ixbelia for the current configured environment.
     */
    public final void registerManifest(Manifest manifest) {
        // Public entry point that guards the preconditions; the bootstrap loop reaches it only
        // after init.
        if (manifest == null) {
            throw new IllegalArgumentException("Manifest cannot be null.");
        }
        if (this.workflowClient == null) {
            throw new IllegalStateException("Cannot register manifest before connecting to Ixbelia. " +
                    "This API should be called during supplier startup after initialization.");
        }
        register(manifest);
    }

    /**
     * Executes internal registration workflow and reports result.
     */
    private void register(Manifest manifest) {
        // Workflow options are built from environment and supplier, so two instances of one
        // supplier in one environment target the same registration workflow.
        RegistrationW registrationWorkflow = this.workflowClient.newWorkflowStub(
                RegistrationW.class,
                RegistrationW.Options.get(manifest.getEnvironment(), manifest.getSupplier()));

        LOGGER.info("Registering supplier's catalogue for environment {}", manifest.getEnvironment());

        try {
            RegistrationResult result = registrationWorkflow.register(this.config.getOrganization(), manifest);

            // Warnings are logged only; registration still succeeds.
            result.getWarnings().forEach(LOGGER::warn);

            if (!result.getErrors().isEmpty()) {
                LOGGER.error("Server returned fatal errors during registration:");
                result.getErrors().forEach(LOGGER::error);
                throw new IxbeliaFatalException("Registration failed with fatal errors");
            }

        } catch (WorkflowExecutionAlreadyStarted e) {
            // Should catch re-registrations
            throw new IxbeliaRegistrationException("Server did not yet process the previous registration request " +
                    "maybe from another instance. If this error repeats without any other instance running, it means " +
                    "a bug in Ixbelia itself, please reach out to the support.");
        } catch (IxbeliaFatalException e) {
            // Rethrown unchanged so the generic Exception catch below does not turn the fatal
            // error from the error list into a retryable one.
            throw e;
        } catch (WorkflowFailedException e) {
            // An ApplicationFailure cause carries the server's own message, which is surfaced as a
            // fatal error.
            if (e.getCause() != null && ApplicationFailure.class.isAssignableFrom(e.getCause().getClass())) {
                String message = ((ApplicationFailure) e.getCause()).getOriginalMessage();
                throw new IxbeliaFatalException("Server returned error with message: " + message);
            } else {
                throw new IxbeliaFatalException("Unexpected error occurred during registration", e);
            }
        } catch (Exception e) {
            // Any other failure, such as a connection error, is treated as retryable by the main
            // loop.
            throw new IxbeliaRegistrationException("Communication with server failed, if the issues " +
                    "persists, please contact us.", e);
        }

        LOGGER.info("Registration was successful");
    }

    /**
     * Builds TLS context from configured client certificate files.
     *
     * @throws IxbeliaFatalException if certificate files cannot be loaded
     */
    private SslContext buildSslContext() {
        // A missing file throws IxbeliaFatalException and exits. An SSLException becomes
        // IllegalArgumentException, which the loop retries.
        try {
            return SimpleSslContextBuilder
                    .forPKCS8(
                            getFileAsStreamOrFatal(this.config.getClientCertificatePath()),
                            getFileAsStreamOrFatal(this.config.getClientKeyPath())
                    )
                    .build();
        } catch (SSLException e) {
            throw new IllegalArgumentException(
                    FormatUtils.mFormat("Failed building SSL Context with files looked up at {} and {}",
                            this.config.getClientCertificatePath(), this.config.getClientKeyPath()),
                    e);
        }
    }

    private static InputStream getFileAsStreamOrFatal(String path){
        try {
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            throw new IxbeliaFatalException(FormatUtils.mFormat("Could not find the file {}", path),
                    e);
        }
    }

    /**
     * Recursively logs root cause details for operator troubleshooting.
     */
    private void printCause(Throwable e) {
        // Follows the cause chain to its end and logs only the deepest message. For example, A
        // caused by B caused by C logs C's message.
        if (e.getCause() != null) {
            printCause(e.getCause());
        } else {
            LOGGER.error("Root cause identified: {}", e.getMessage());
        }
    }

    private void emitStatus(SupplierStatusEvent event) {
        // Failures are logged and swallowed, so one listener cannot stop later listeners or break
        // the bootstrap loop.
        for (SupplierStatusListener listener : this.statusListeners) {
            try {
                listener.onStatus(event);
            } catch (Exception e) {
                LOGGER.warn("Supplier status listener failed for event {}: {}", event.getType(), e.getMessage());
            }
        }
    }

}
