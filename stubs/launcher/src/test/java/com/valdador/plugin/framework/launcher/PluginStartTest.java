package com.valdador.plugin.framework.launcher;

import com.sun.net.httpserver.HttpServer;
import com.valdador.autoupdate.plusworkflow.config.Config;
import com.valdador.autoupdate.plusworkflow.update.UpdateState;
import com.valdador.autoupdate.plusworkflow.update.Updates;
import com.valdador.autoupdate.plusworkflow.update.engine.UpdateEngine;
import com.valdador.autoupdate.plusworkflow.update.system.SystemUpdate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The update plug-in started in the host stand-in, against an update server on this machine.
 */
public class PluginStartTest {

    @TempDir
    protected File root;
    @TempDir
    protected File store;

    protected HttpServer server;
    protected final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * The answers of the server's check route, by version asked.
     */
    protected String checkFrom1 = "{\"newestVersion\":null,\"patches\":[]}";
    protected final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private final List<File> hostResources = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("X-Auth-Token"));
            byte[] answer = answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null || answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (answer != null) {
                    out.write(answer);
                }
            }
        });
        server.start();
        // the trial registration goes to the client's default (plain http) address: through a proxy here
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("host.store", store.getAbsolutePath());
    }

    @AfterEach
    void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        hostResources.forEach(File::delete);
    }

    protected byte[] answer(String path, String query) throws IOException {
        String text = null;
        if (path.equals("/trial")) {
            text = "{\"apiToken\":\"trial-token\"}";
        } else if (path.equals("/projects")) {
            text = "[{\"name\":\"plusworkflow\",\"channels\":[\"stable\"]}]";
        } else if (path.equals("/updates/plusworkflow/stable/check")) {
            text = checkFrom1;
        }
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    protected String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * One of the host's own configuration files, which the host has on its class path.
     */
    protected void hostResource(String name, String content) throws Exception {
        File file = new File(new File(getClass().getResource("/").toURI()), name);
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        hostResources.add(file);
    }

    protected Launcher launch(File... installed) throws Exception {
        List<File> plugins = new ArrayList<>();
        Collections.addAll(plugins, installed);
        return new Launcher(root, plugins, new PrintStream(printed, true));
    }

    @Test
    void startConfiguresItselfFromTheHostsPropertiesWithATrialClient() throws Exception {
        hostResource("autoupdate.properties", "update.project=plusworkflow\nupdate.channel=stable\nupdate.client.env=dev\n");
        hostResource("client-version.properties", "revision=1\n");

        UpdateEngine engine = launch().bean(UpdateEngine.class);

        assertTrue(engine.isConfigured());
        assertEquals("trial-token", engine.getConfig().getApiToken().getToken());
        assertEquals("dev", engine.getConfig().getEnvironment().getEnv());
        assertEquals(Config.DEFAULT_ADDR, engine.getConfig().getServerUrl().toString());
        assertEquals("1", FileUtils.readFileToString(new File(root, ".autoupdate"), StandardCharsets.UTF_8));
        assertEquals(List.of("POST /trial null"), requests);

        // configured once: the next start keeps it and registers no other client
        hostResource("autoupdate.properties", "update.project=other\nupdate.channel=beta\nupdate.client.apiToken=t\n");
        UpdateEngine again = launch().bean(UpdateEngine.class);
        assertEquals("plusworkflow", again.getConfig().getSystemProject());
        assertEquals("trial-token", again.getConfig().getApiToken().getToken());
        assertEquals(1, requests.size());
    }

    @Test
    void startWithoutARevisionOrConfigurationSkipsTheSetUp() throws Exception {
        hostResource("autoupdate.properties", "update.project=plusworkflow\nupdate.channel=stable\n");
        assertFalse(launch().bean(UpdateEngine.class).isConfigured());
        assertFalse(new File(root, ".autoupdate").exists());
        assertTrue(requests.isEmpty());
    }

    @Test
    void configurationIsKeptInThePluginStoreAndOldDefaultAddressesMove() throws Exception {
        File saved = new File(store, "plusworkflow-autoupdate/config");
        FileUtils.writeStringToFile(saved, "{\"systemProject\":\"plusworkflow\",\"systemChannel\":\"stable\","
                + "\"serverUrl\":\"http://www.updates.example\",\"apiToken\":\"saved\"}", StandardCharsets.UTF_8);
        Launcher launcher = launch();
        assertEquals(Config.DEFAULT_ADDR, launcher.bean(UpdateEngine.class).getConfig().getServerUrl().toString());

        launcher.run("configure", address(), "t0ken");

        assertTrue(FileUtils.readFileToString(saved, StandardCharsets.UTF_8).contains(address()));
        UpdateEngine restarted = launch().bean(UpdateEngine.class);
        assertEquals(address(), restarted.getConfig().getServerUrl().toString());
        assertEquals("t0ken", restarted.getConfig().getApiToken().getToken());
    }

    @Test
    void checkShowsTheServersPatchesAndTheStateSummary() throws Exception {
        hostResource("autoupdate.properties", "update.project=plusworkflow\nupdate.channel=stable\nupdate.client.apiToken=t0ken\n");
        hostResource("client-version.properties", "revision=1\n");
        checkFrom1 = "{\"newestVersion\":\"3\",\"patches\":["
                + "{\"id\":\"6f1c2f7e-1f4e-4a53-9d0a-6b5e8a0f4c11\",\"fromVersion\":\"1\",\"toVersion\":\"2\"},"
                + "{\"id\":\"7f1c2f7e-1f4e-4a53-9d0a-6b5e8a0f4c11\",\"fromVersion\":\"2\",\"toVersion\":\"3\"}]}";
        Launcher launcher = launch();
        SystemUpdate system = launcher.bean(SystemUpdate.class);
        assertEquals("Updates have not been checked yet.", system.getUpdates().getStateSummary());

        launcher.run("configure", address());
        launcher.run("check");

        Updates updates = system.getUpdates();
        assertEquals(UpdateState.UPDATES_AVAILABLE, updates.getState());
        assertEquals("Updates are available.", updates.getStateSummary());
        assertEquals("3", updates.getNewestVersion());
        assertEquals("1", updates.getCurrentVersion());
        assertEquals(2, updates.getUpdates().neededFor("3").size());
        assertEquals("GET /updates/plusworkflow/stable/check t0ken", requests.get(requests.size() - 1));
        assertTrue(printed.toString().contains("\"state\" : \"UPDATES_AVAILABLE\""), printed.toString());

        // a channel the server does not have
        launcher.bean(UpdateEngine.class).applyConfiguration(launcher.bean(UpdateEngine.class).getConfig().withSystemChannel("beta"));
        launcher.run("check");
        assertEquals(UpdateState.NO_UPDATES, system.state());
    }
}
