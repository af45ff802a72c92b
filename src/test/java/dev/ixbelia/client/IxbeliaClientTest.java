/*
 * Runs the client against a local MockWebServer. Each test queues canned JSON answers, makes calls
 * through the Ixbelia builder or an IxbeliaClient, and then checks the HTTP requests the server
 * recorded. The shared Ixbelia.config() is pointed at a fresh server before every test, so the
 * builder calls rely on that global state, not on environment variables. The tests cover the
 * signed POST, server and status errors, input-mode conflicts, missing settings, the default URL,
 * and polling until a dataset is final.
 */
package dev.ixbelia.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.ixbelia.api.data.Configuration;
import dev.ixbelia.api.data.Dataset;
import dev.ixbelia.api.exception.IxbeliaClientException;
import dev.ixbelia.api.exception.IxbeliaServerException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IxbeliaClientTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private MockWebServer server;

    public static class Person {
        public String name;
    }

    @BeforeEach
    void pointTheClientAtAMockServer() throws Exception {
        server = new MockWebServer();
        server.start();
        String url = server.url("").toString();
        // The trailing slash of the server URL is removed before it is used as the base URL.
        Ixbelia.config()
                .setUrl(url.substring(0, url.length() - 1))
                .setOrganization("acme")
                .setUserId("tester")
                .setApiKey("secret");
    }

    @AfterEach
    void stopTheServer() throws Exception {
        server.shutdown();
    }

    private void answer(int code, String json) {
        // The mock server returns queued answers in order, one per incoming request.
        server.enqueue(new MockResponse().setResponseCode(code).setBody(json.replace('\'', '"')));
    }

    private static InputBuilder personRequest() {
        return Ixbelia.newDataset().onEnvironment("dev").fromSupplier("people").item("PERSON");
    }

    @Test
    void requestPostsASignedDatasetAndReturnsTheAcceptedOne() throws Exception {
        answer(200, "{'id':'r_1','status':'ACCEPTED'}");

        Dataset dataset = personRequest().withInput("name", "Ada").withInput("age", 36).request();
        assertEquals("r_1", dataset.getRequestId());

        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        assertEquals("/3/requests", recorded.getPath());
        JsonNode body = MAPPER.readTree(recorded.getBody().readUtf8());
        assertEquals("dev", body.get("environment").asText());
        assertEquals("people", body.get("supplier").asText());
        assertEquals("PERSON", body.get("item").asText());
        assertEquals("Ada", body.get("input").get("name").asText());
        assertEquals(36, body.get("input").get("age").asInt());
        // Input set through withInput is sent with the OBJECT input kind.
        assertEquals("OBJECT", body.get("inputKind").asText());

        assertEquals("acme", recorded.getHeader("SX-Account"));
        assertEquals("tester", recorded.getHeader("SX-User"));
        // The signature is the HMAC of "timestamp|nonce" keyed with the api key. Recomputing it
        // with HmacHelper checks the header. A SHA-256 digest is 32 bytes, which gives 64 hex
        // characters.
        String signed = recorded.getHeader("SX-Timestamp") + "|" + recorded.getHeader("SX-Nonce");
        assertEquals(HmacHelper.bytesToHex(HmacHelper.macFactory("secret").doFinal(signed.getBytes(StandardCharsets.UTF_8))),
                recorded.getHeader("SX-Signature"));
        assertEquals(64, recorded.getHeader("SX-Signature").length());
    }

    @Test
    void requestErrorPaths() {
        // A 401 answer becomes an IxbeliaServerException that carries the code and the message
        // from the error body.
        answer(401, "{'message':'bad signature','httpCode':'401'}");
        assertEquals("Server returned an error with code 401: bad signature",
                assertThrows(IxbeliaServerException.class, () -> personRequest().request()).getMessage());

        // A 200 answer still fails if the returned status is not ACCEPTED.
        answer(200, "{'id':'r_2','status':'NOT_FOUND'}");
        assertEquals("Expected dataset status ACCEPTED after request, but was NOT_FOUND.",
                assertThrows(IllegalStateException.class, () -> personRequest().request()).getMessage());

        // Once list input is set, the builder refuses object fields instead of mixing the two.
        InputBuilder listInput = personRequest().withInputList(List.of(new Configuration()));
        assertEquals("Unable to add object input fields after configuring list input.",
                assertThrows(IllegalStateException.class, () -> listInput.withInput("name", "Ada")).getMessage());

        // Arguments as used here: url, organization, user id, api key. With organization and api
        // key both null, one exception reports both, and it names the organization 'account'.
        IxbeliaClient unset = new IxbeliaClient(server.url("").toString(), null, "tester", null);
        assertEquals("Following parameters are not set: 'account', 'apiKey'. Please set them using env variables (IXBELIA_ORGANIZATION, IXBELIA_API_KEY) or with setters Ixbelia.config().setOrganization(...) or ixbeliaInstance.setOrganization(...)",
                assertThrows(IxbeliaClientException.class, () -> unset.requestDataset(new Dataset())).getMessage());
    }

    @Test
    void getDatasetWithoutAUrlUsesTheDefaultOne() {
        answer(200, "{'id':'r_1','status':'FULFILLED'}");
        List<HttpUrl> asked = new ArrayList<>();
        // With a null url, the client targets its default host. The interceptor records each URL
        // and then reroutes the call, by path, to the mock server.
        IxbeliaClient client = new IxbeliaClient(null, "acme", "tester", "secret").setHttpClient(new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    asked.add(chain.request().url());
                    return chain.proceed(chain.request().newBuilder().url(server.url(chain.request().url().encodedPath())).build());
                }).build());

        assertEquals(Dataset.DatasetStatus.FULFILLED, client.getDataset("r_1", 0).getStatus());
        // The query is removed so that only scheme, host and path are compared.
        assertEquals("https://api.ixbelia.dev/3/requests/r_1", asked.get(0).newBuilder().query(null).build().toString());
    }

    @Test
    void waitPollsUntilTheDatasetIsFinalAndUpdatesItInPlace() throws Exception {
        // Three answers: ACCEPTED for the POST, PLANNED for the first poll, and FULFILLED with
        // split ids for the second. Waiting therefore takes exactly two GETs.
        answer(200, "{'id':'r_1','status':'ACCEPTED'}");
        answer(200, "{'id':'r_1','status':'PLANNED'}");
        answer(200, "{'id':'d_1','requestId':'r_1','datasetId':'d_1','status':'FULFILLED','output':{'name':'Ada'}}");

        Dataset dataset = personRequest().withInput("name", "Ada").request();
        long before = System.currentTimeMillis();
        dataset.refreshFromServerWaitFor(10_000);

        assertEquals(Dataset.DatasetStatus.FULFILLED, dataset.getStatus());
        // getId still returns the request id r_1 while the dataset id becomes d_1, which shows the
        // same object was updated.
        assertEquals("r_1", dataset.getId());
        assertEquals("d_1", dataset.getDatasetId());
        assertEquals("Ada", dataset.outputAs(Person.class).name);

        // The first recorded request is the POST, so it is skipped.
        server.takeRequest();
        for (int poll = 0; poll < 2; poll++) {
            RecordedRequest recorded = server.takeRequest();
            assertEquals("GET", recorded.getMethod());
            assertEquals("/3/requests/r_1", recorded.getRequestUrl().encodedPath());
            long waitUntil = Long.parseLong(recorded.getRequestUrl().queryParameter("waitUntil"));
            // Each poll sends waitUntil in epoch milliseconds, within the 10-second wait plus one
            // second of slack for timing.
            assertTrue(waitUntil >= before && waitUntil <= before + 10_000 + 1000);
        }
    }
}
