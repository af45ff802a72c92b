/*
 * Stand-in for the Ixbelia platform, for trying the SDK on one machine. It is not the platform: it
 * runs Temporal's in-memory test service behind a mutual-TLS endpoint, the warehouse workflows
 * that register suppliers and obtain datasets (Warehouse), and the HTTP request API (RequestApi).
 * Settings come from environment variables, with defaults on 127.0.0.1.
 */
package dev.ixbelia.stub;

import dev.ixbelia.api.rpc.ObtainW;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Deadline;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.ClientAuth;
import io.temporal.client.WorkflowClient;
import io.temporal.client.WorkflowClientOptions;
import io.temporal.internal.testservice.GRPCServerHelper;
import io.temporal.internal.testservice.TestServicesStarter;
import io.temporal.serviceclient.WorkflowServiceStubs;
import io.temporal.serviceclient.WorkflowServiceStubsOptions;
import io.temporal.worker.Worker;
import io.temporal.worker.WorkerFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PlatformStub {
    private static final long LONG_POLL_MARGIN_SECONDS = 2;
    private static final ScheduledExecutorService DEADLINES = Executors.newSingleThreadScheduledExecutor();

    static String setting(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null || value.isBlank() ? defaultValue : value;
    }

    public static void main(String[] args) throws Exception {
        String host = setting("IXBELIA_STUB_HOST", "127.0.0.1");
        int temporalPort = Integer.parseInt(setting("IXBELIA_STUB_TEMPORAL_PORT", "7233"));
        int httpPort = Integer.parseInt(setting("IXBELIA_STUB_HTTP_PORT", "8080"));
        String authToken = setting("IXBELIA_STUB_AUTH_TOKEN", "stub-token");
        String organization = setting("IXBELIA_STUB_ORGANIZATION", "acme");
        String user = setting("IXBELIA_STUB_USER", "tester");
        String apiKey = setting("IXBELIA_STUB_API_KEY", "stub-api-key");
        File certs = new File(setting("IXBELIA_STUB_CERTS", "stubs/certs"));

        // Real time: iterations and timeouts wait as long as they say.
        TestServicesStarter services = new TestServicesStarter(true, 0);

        NettyServerBuilder endpoint = NettyServerBuilder.forAddress(new InetSocketAddress(host, temporalPort))
                .sslContext(GrpcSslContexts.forServer(new File(certs, "server.pem"), new File(certs, "server.key"))
                        .trustManager(new File(certs, "ca.pem"))
                        .clientAuth(ClientAuth.REQUIRE)
                        .build());
        GRPCServerHelper.registerServicesAndHealthChecks(services.getServices(), endpoint, List.of(bearerToken(authToken)));
        endpoint.build().start();

        // The warehouse's own workers reach the same service in process.
        String inProcessName = InProcessServerBuilder.generateName();
        InProcessServerBuilder inProcess = InProcessServerBuilder.forName(inProcessName);
        GRPCServerHelper.registerServicesAndHealthChecks(services.getServices(), inProcess);
        inProcess.build().start();
        ManagedChannel channel = InProcessChannelBuilder.forName(inProcessName).usePlaintext().build();
        WorkflowServiceStubs stubs = WorkflowServiceStubs.newServiceStubs(
                WorkflowServiceStubsOptions.newBuilder().setChannel(channel).build());
        WorkflowClient client = WorkflowClient.newInstance(stubs,
                WorkflowClientOptions.newBuilder().setNamespace(organization).build());

        WorkerFactory factory = WorkerFactory.newInstance(client);
        Worker warehouse = factory.newWorker(ObtainW.WAREHOUSE_INBOUND_QUEUE);
        warehouse.registerWorkflowImplementationTypes(Warehouse.RegistrationWi.class, Warehouse.ObtainWi.class);
        factory.start();

        new RequestApi(client, organization, user, apiKey).start(host, httpPort);
        System.out.printf("Ixbelia platform stand-in: Temporal endpoint %s:%d (TLS), request API http://%s:%d, organization %s%n",
                host, temporalPort, host, httpPort, organization);
    }

    /**
     * Refuses every call whose authorization header is not the stand-in's bearer token.
     */
    private static ServerInterceptor bearerToken(String token) {
        Metadata.Key<String> authorization = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);
        return new ServerInterceptor() {
            @Override
            public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
                if (!("Bearer " + token).equals(headers.get(authorization))) {
                    call.close(Status.UNAUTHENTICATED.withDescription("Invalid auth token"), new Metadata());
                    return new ServerCall.Listener<>() {
                    };
                }
                Context context = Context.current();
                Deadline deadline = context.getDeadline();
                if (deadline != null && deadline.timeRemaining(TimeUnit.SECONDS) > 2 * LONG_POLL_MARGIN_SECONDS) {
                    // Long polls are answered empty a little before the caller's deadline, as the
                    // platform does, instead of failing with DEADLINE_EXCEEDED.
                    Context shorter = context.withDeadline(deadline.offset(-LONG_POLL_MARGIN_SECONDS, TimeUnit.SECONDS), DEADLINES);
                    return Contexts.interceptCall(shorter, call, headers, next);
                }
                return next.startCall(call, headers);
            }
        };
    }
}
