/*
 * Stand-in for the platform's HTTP request API (version 3): POST /3/requests starts ObtainW for a
 * signed dataset request, GET /3/requests/{id}?waitUntil=<epoch ms> waits for its result.
 */
package dev.ixbelia.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.ixbelia.api.data.Dataset;
import dev.ixbelia.api.data.IxbeliaError;
import dev.ixbelia.api.rpc.ObtainW;
import dev.ixbelia.client.HmacHelper;
import dev.ixbelia.client.IxbeliaClient;

import io.temporal.client.WorkflowClient;
import io.temporal.client.WorkflowFailedException;
import io.temporal.client.WorkflowOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class RequestApi {
    private static final String REQUESTS = "/3/requests";
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule());

    private final WorkflowClient client;
    private final String organization;
    private final String user;
    private final String apiKey;
    /**
     * The accepted datasets by id, answered while their ObtainW runs.
     */
    private final Map<String, Dataset> accepted = new ConcurrentHashMap<>();

    RequestApi(WorkflowClient client, String organization, String user, String apiKey) {
        this.client = client;
        this.organization = organization;
        this.user = user;
        this.apiKey = apiKey;
    }

    void start(String host, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(REQUESTS, exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                answer(exchange, 500, new IxbeliaError(String.valueOf(e.getMessage()), "500"));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    private void handle(HttpExchange exchange) throws Exception {
        if (!signed(exchange)) {
            answer(exchange, 401, new IxbeliaError("Unknown account or user, or a wrong signature", "401"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && path.equals(REQUESTS)) {
            answer(exchange, 200, request(MAPPER.readValue(exchange.getRequestBody(), Dataset.class)));
        } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(REQUESTS + "/")) {
            String id = path.substring(REQUESTS.length() + 1);
            Dataset dataset = accepted.get(id);
            if (dataset == null) {
                answer(exchange, 404, new IxbeliaError("No dataset request " + id, "404"));
                return;
            }
            answer(exchange, 200, waitFor(dataset, waitUntil(exchange.getRequestURI().getRawQuery())));
        } else {
            answer(exchange, 404, new IxbeliaError("Not found: " + exchange.getRequestMethod() + " " + path, "404"));
        }
    }

    private boolean signed(HttpExchange exchange) {
        var headers = exchange.getRequestHeaders();
        String timestamp = headers.getFirst(IxbeliaClient.SX_TIMESTAMP);
        String nonce = headers.getFirst(IxbeliaClient.SX_NONCE);
        if (timestamp == null || nonce == null) {
            return false;
        }
        String signature = HmacHelper.bytesToHex(HmacHelper.macFactory(apiKey)
                .doFinal((timestamp + "|" + nonce).getBytes(StandardCharsets.UTF_8)));
        return organization.equals(headers.getFirst(IxbeliaClient.SX_ORGANIZATION))
                && user.equals(headers.getFirst(IxbeliaClient.SX_USER))
                && signature.equals(headers.getFirst(IxbeliaClient.SX_SIGNATURE));
    }

    private Dataset request(Dataset dataset) {
        String id = "r_" + UUID.randomUUID();
        dataset.setId(id);
        dataset.setUser(user);
        dataset.setStatus(Dataset.DatasetStatus.ACCEPTED);
        dataset.setUserRequestDate(Instant.now());
        ObtainW obtain = client.newWorkflowStub(ObtainW.class, WorkflowOptions.newBuilder()
                .setTaskQueue(ObtainW.WAREHOUSE_INBOUND_QUEUE)
                .setWorkflowId(id)
                .build());
        WorkflowClient.start(obtain::obtain, dataset);
        accepted.put(id, dataset);
        return dataset;
    }

    private Dataset waitFor(Dataset dataset, long waitUntil) {
        long wait = Math.max(0, waitUntil - System.currentTimeMillis());
        try {
            return client.newUntypedWorkflowStub(dataset.getId()).getResult(wait, TimeUnit.MILLISECONDS, Dataset.class);
        } catch (TimeoutException e) {
            return dataset;
        } catch (WorkflowFailedException e) {
            dataset.setStatus(Dataset.DatasetStatus.FAILED);
            dataset.setProgress(e.getMessage());
            return dataset;
        }
    }

    private static long waitUntil(String query) {
        if (query != null) {
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("waitUntil=")) {
                    return Long.parseLong(parameter.substring("waitUntil=".length()));
                }
            }
        }
        return 0;
    }

    private static void answer(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] json = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }
}
