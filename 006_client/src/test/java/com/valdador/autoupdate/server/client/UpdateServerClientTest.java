/*
 * Runs UpdateServerClient against a small in-process HTTP server. Its one handler records every
 * request and answers fixed JSON or bytes per path, so the tests check both how the client parses
 * answers and exactly what it sends. Each test gets a fresh server on a free port, started before
 * the test and stopped after it. Unknown paths answer 404, which the failure tests rely on.
 */
package com.valdador.autoupdate.server.client;

import com.sun.net.httpserver.HttpServer;
import com.valdador.autoupdate.server.client.api.ApiException;
import com.valdador.autoupdate.server.client.api.AvailablePatches;
import com.valdador.autoupdate.server.client.api.AvailableUpdates;
import com.valdador.autoupdate.server.client.api.EventData;
import com.valdador.autoupdate.server.client.api.Plugin;
import com.valdador.autoupdate.server.client.api.StorePlugin;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UpdateServerClientTest {

    /**
     * A fixed id, so the handler can match download paths and the canned JSON can embed it.
     */
    private static final UUID PATCH = UUID.fromString("6f1c2f7e-1f4e-4a53-9d0a-6b5e8a0f4c11");

    private HttpServer server;
    /**
     * Each entry is the method, the URI with its query, the X-Auth-Token header (the text null
     * when absent) and the URL-decoded body, separated by spaces.
     */
    private final List<String> requests = new ArrayList<>();
    private URI address;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back when address is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Auth-Token") + " " + URLDecoder.decode(body, "UTF-8"));
            byte[] answer;
            int status = 200;
            if (path.equals("/updates/app/stable/check")) {
                // The extra unknown field must be ignored by the client's mapping, and uploaded is
                // a millisecond count that must come back as the Date's time.
                answer = ("{\"newestVersion\":\"3\",\"unknown\":1,\"patches\":[{\"id\":\"" + PATCH
                        + "\",\"fromVersion\":\"1\",\"toVersion\":\"2\",\"uploaded\":1700000000000,"
                        + "\"checksum\":\"abc\",\"properties\":{\"k\":\"v\"}}]}").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/updates/app/stable/checkAll")) {
                // Only toVersion is filled; the test reads newest and counts the newer entries.
                answer = "{\"newest\":{\"toVersion\":\"3\"},\"newer\":[{\"toVersion\":\"2\"},{\"toVersion\":\"3\"}],\"older\":[]}"
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/projects")) {
                answer = "[{\"name\":\"app\",\"channels\":[\"stable\",\"beta\"]}]".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/trial")) {
                answer = "{\"apiToken\":\"trial-token\"}".getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/patches/download/" + PATCH) || path.equals("/plugin.jar")) {
                answer = "archive".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/plugin.gz")) {
                // Gzips the same text, so the store test can check that plain and gzipped content
                // give identical bytes.
                ByteArrayOutputStream gz = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                    out.write("archive".getBytes(StandardCharsets.UTF_8));
                }
                answer = gz.toByteArray();
            } else if (path.startsWith("/events/")) {
                answer = new byte[0];
            } else {
                status = 404;
                answer = "no such thing".getBytes(StandardCharsets.UTF_8);
            }
            // HttpServer takes -1 as no body at all, while 0 would mean a chunked body of unknown
            // length.
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // Retrofit requires its base URL to end with a slash, and the routes are resolved against
        // it.
        address = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void callsEveryRouteWithTokenAndEnvironment() {
        UpdateServerClient client = UpdateServerClient.create(Identity.builder()
                .serviceUrl(address)
                .apiToken(ApiToken.of("secret"))
                .environment(Environment.builder().env("test").build())
                .build());

        AvailableUpdates updates = client.updates().checkNewest("app", "stable", "1");
        assertEquals("3", updates.getNewestVersion());
        assertEquals(PATCH, updates.getPatches().get(0).getId());
        assertEquals("v", updates.getPatches().get(0).getProperties().get("k"));
        assertEquals(1700000000000L, updates.getPatches().get(0).getUploaded().getTime());

        AvailablePatches all = client.updates().checkAll("app", "stable", "1");
        assertEquals("3", all.getNewest().getToVersion());
        assertEquals(2, all.getNewer().size());

        assertEquals("beta", client.projects().getProjects().get(0).getChannels().get(1));
        assertEquals("trial-token", client.trialRegistration().registerTrial().getApiToken().getToken());

        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        client.patches().download(PATCH, in -> copy(in, archive));
        assertEquals("archive", archive.toString());

        // Only errorCause is set, yet the recorded form field below shows success sent as false.
        client.events().updateError(PATCH, EventData.builder().errorCause("disk full").build());

        // Every call carries the token header and clientEnv=test after its own query parameters;
        // GETs and the trial POST have empty bodies, hence the trailing space.
        assertEquals(List.of(
                "GET /updates/app/stable/check?version=1&clientEnv=test secret ",
                "GET /updates/app/stable/checkAll?version=1&clientEnv=test secret ",
                "GET /projects?clientEnv=test secret ",
                "POST /trial?clientEnv=test secret ",
                "GET /patches/download/" + PATCH + "?clientEnv=test secret ",
                "POST /events/update/error?patchId=" + PATCH + "&clientEnv=test secret "
                        + "data={\"success\":false,\"errorCause\":\"disk full\"}"), requests);
    }

    @Test
    void aFailedAnswerRaisesItsError() {
        // The /missing/ base makes every route fall through to the 404 branch.
        UpdateServerClient client = UpdateServerClient.builder().updateServerAddress(address.resolve("/missing/")).build();
        assertThrows(ApiException.class, () -> client.events().updateSuccess(PATCH, EventData.builder().success(true).build()));
        assertThrows(ApiException.class, () -> client.patches().download(PATCH, in -> { }));
        // checkNewest only has to fail with some runtime exception here.
        assertThrows(RuntimeException.class, () -> client.updates().checkNewest("app", "stable", "1"));
        // no identity: no token header and no clientEnv parameter
        assertEquals("POST /missing/events/update/success?patchId=" + PATCH + " null data={\"success\":true}", requests.get(0));
    }

    @Test
    void storePluginContentIsUnzippedWhenGzipped() {
        UpdateServerClient client = UpdateServerClient.builder().updateServerAddress(address).build();
        for (String content : List.of("plugin.jar", "plugin.gz")) {
            // One plain and one gzipped content URL; both must come out as the plain text, so the
            // client unpacks gzip itself.
            StorePlugin plugin = new StorePlugin(new Plugin().withKey("p").withContent(address.resolve(content)), client.retrofit());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            plugin.download(in -> copy(in, out));
            assertArrayEquals("archive".getBytes(StandardCharsets.UTF_8), out.toByteArray());
        }
        // The server answers this content URL with 404.
        StorePlugin missing = new StorePlugin(new Plugin().withKey("p").withContent(address.resolve("none")), client.retrofit());
        assertThrows(ApiException.class, () -> missing.download(in -> { }));
    }

    /**
     * Wraps the checked IOException so the copy fits the Consumer lambdas.
     */
    private static void copy(java.io.InputStream in, OutputStream out) {
        try {
            IOUtils.copy(in, out);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
