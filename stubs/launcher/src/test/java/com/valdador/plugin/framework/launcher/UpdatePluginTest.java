package com.valdador.plugin.framework.launcher;

import com.sun.net.httpserver.HttpServer;
import com.valdador.autoupdate.plusworkflow.config.Config;
import com.valdador.autoupdate.plusworkflow.update.UpdateState;
import com.valdador.autoupdate.plusworkflow.update.Updates;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.valdador.autoupdate.patch.PatchMeta;
import com.valdador.autoupdate.patch.plusworkflow.ValidationResult;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.PatchAssembler;
import com.valdador.autoupdate.patcher.Context;
import com.valdador.autoupdate.patcher.PatcherPlan;
import com.valdador.autoupdate.patcher.runtime.Main;
import com.valdador.autoupdate.plusworkflow.update.Changelog;
import com.valdador.autoupdate.plusworkflow.update.engine.ComponentUpdate;
import com.valdador.autoupdate.plusworkflow.update.engine.UpdateEngine;
import com.valdador.autoupdate.plusworkflow.update.plugin.PluginUpdates;
import com.valdador.autoupdate.plusworkflow.update.system.Rollback;
import com.valdador.autoupdate.plusworkflow.update.system.Rollbacks;
import com.valdador.autoupdate.plusworkflow.update.system.SystemUpdate;
import com.valdador.plugin.framework.Plugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The update plug-in started in the host stand-in, against an update server on this machine.
 */
public class UpdatePluginTest {

    @TempDir
    private File root;
    @TempDir
    private File store;

    private HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * The server's answer to a check from version 1; from any other the newest is 3, with no patch.
     */
    private String checkFrom1 = "{\"newestVersion\":null,\"patches\":[]}";
    /**
     * What the server serves: the archives by patch id, and other routes by path.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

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

    private byte[] answer(String path, String query) throws IOException {
        String text = null;
        if (path.equals("/trial")) {
            text = "{\"apiToken\":\"trial-token\"}";
        } else if (path.equals("/projects")) {
            text = "[{\"name\":\"plusworkflow\",\"channels\":[\"stable\"]}]";
        } else if (path.equals("/updates/plusworkflow/stable/check")) {
            text = query.startsWith("version=1") ? checkFrom1 : "{\"newestVersion\":\"3\",\"patches\":[]}";
        } else if (path.startsWith("/events/")) {
            text = "";
        }
        return served.containsKey(path) || text == null ? served.get(path) : text.getBytes(StandardCharsets.UTF_8);
    }

    private String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * One of the host's own configuration files, which the host has on its class path.
     */
    private void hostResource(String name, String content) throws Exception {
        File file = new File(new File(getClass().getResource("/").toURI()), name);
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        hostResources.add(file);
    }

    private Launcher launch(File... installed) throws Exception {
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

    private static final String FIRST = "6f1c2f7e-1f4e-4a53-9d0a-6b5e8a0f4c11";
    private static final String SECOND = "7f1c2f7e-1f4e-4a53-9d0a-6b5e8a0f4c11";

    private static InputStream text(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static HashCode md5(String text) {
        return Hashing.md5().hashString(text, StandardCharsets.UTF_8);
    }

    private byte[] archive(String id, String from, String to, PatchAssembler.Assemble changes) throws IOException {
        File file = new File(store, id + ".zip");
        Archive.assemble(new PatchMeta(id, from, to), file, changes).close();
        return FileUtils.readFileToByteArray(file);
    }

    private String read(String path) throws IOException {
        return FileUtils.readFileToString(new File(root, path), StandardCharsets.UTF_8);
    }

    /**
     * A web app at version 1 and a server with the patches 1 to 2 and 2 to 3 for it.
     */
    private Launcher systemAtVersion1() throws Exception {
        FileUtils.writeStringToFile(new File(root, "index.html"), "v1", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(root, "old.js"), "x", StandardCharsets.UTF_8);
        hostResource("autoupdate.properties", "update.project=plusworkflow\nupdate.channel=stable\nupdate.client.apiToken=t0ken\n");
        hostResource("client-version.properties", "revision=1\n");
        served.put("/patches/download/" + FIRST, archive(FIRST, "1", "2", p -> p.update("index.html", text("v2"))
                .add("new.txt", text("n")).checksum("index.html", md5("v1")).checksum("old.js", md5("x"))));
        served.put("/patches/download/" + SECOND, archive(SECOND, "2", "3", p -> p.update("index.html", text("v3"))
                .delete("old.js").checksum("index.html", md5("v2")).checksum("old.js", md5("x")).checksum("new.txt", md5("n"))));
        checkFrom1 = "{\"newestVersion\":\"3\",\"patches\":["
                + "{\"id\":\"" + FIRST + "\",\"fromVersion\":\"1\",\"toVersion\":\"2\"},"
                + "{\"id\":\"" + SECOND + "\",\"fromVersion\":\"2\",\"toVersion\":\"3\"}]}";
        Launcher launcher = launch();
        launcher.run("configure", address());
        launcher.run("check");
        return launcher;
    }

    @Test
    void confirmedUpdateIsScheduledForThePatcherThenRolledBack() throws Exception {
        Launcher launcher = systemAtVersion1();
        SystemUpdate system = launcher.bean(SystemUpdate.class);
        launcher.run("update", "3");
        assertEquals(UpdateState.READY, system.state());
        Changelog changelog = system.getPendingChangelog();
        assertEquals(Set.of("new.txt"), changelog.getAdded());
        assertEquals(Set.of("old.js"), changelog.getDeleted());
        launcher.run("confirm");

        assertEquals(UpdateState.POSTPONED_UPDATE, system.state());
        File patcher = new File(root, ".patcher");
        assertTrue(new File(patcher, "pending/" + FIRST).exists() && new File(patcher, "pending/" + SECOND).exists());
        assertTrue(new File(patcher, "patcher.jar").length() > 0);
        PatcherPlan plan = PatcherPlan.load(new Context(root)).get();
        assertEquals(List.of(UUID.fromString(FIRST), UUID.fromString(SECOND)), plan.getPatches());
        assertEquals(address(), plan.getServerURI().toString());
        // the postponed update outlives a restart
        assertEquals(UpdateState.POSTPONED_UPDATE, launch().bean(SystemUpdate.class).state());

        Main.main(new String[] {root.getAbsolutePath()});
        assertEquals("v3", read("index.html"));
        assertEquals(2, requests.stream().filter(request -> request.startsWith("POST /events/update/success")).count());
        Launcher restarted = launch();
        Updates updates = restarted.bean(SystemUpdate.class).getUpdates();
        assertEquals("3", updates.getCurrentVersion());
        assertEquals(UpdateState.UP_TO_DATE, updates.getState());

        List<Rollback> rollbacks = restarted.bean(Rollbacks.class).discover();
        assertEquals(List.of("3", "2"), rollbacks.stream().map(Rollback::getFrom).collect(Collectors.toList()));
        restarted.run("rollback", rollbacks.get(0).getFileName());
        assertEquals(UpdateState.POSTPONED_BACKUP, restarted.bean(SystemUpdate.class).state());
        assertEquals(List.of(rollbacks.get(0).getFileName()), PatcherPlan.load(new Context(root)).get().getRollbacks());

        Main.main(new String[] {root.getAbsolutePath()});
        assertEquals("2", read(".autoupdate"));
        assertEquals("x", read("old.js"));

        // a patch back to 1 uploaded by hand leaves a backup from 1 to 2: the backups lead round
        Launcher back = launch();
        assertTrue(back.bean(SystemUpdate.class).apply(new ByteArrayInputStream(archive(UUID.randomUUID().toString(), "2", "1",
                p -> p.update("index.html", text("v1")).delete("new.txt").checksum("index.html", md5("v2"))
                        .checksum("old.js", md5("x")).checksum("new.txt", md5("n"))))).isSuccess());
        back.run("confirm");
        Main.main(new String[] {root.getAbsolutePath()});
        List<Rollback> round = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> launch().bean(Rollbacks.class).discover());
        assertEquals(List.of("1", "2"), round.stream().map(Rollback::getFrom).collect(Collectors.toList()));
    }

    @Test
    void cancelRemovesTheScheduledUpdateAndHandEditsFailValidation() throws Exception {
        Launcher launcher = systemAtVersion1();
        SystemUpdate system = launcher.bean(SystemUpdate.class);
        launcher.run("update", "3");
        launcher.run("confirm");
        launcher.run("cancel");

        assertFalse(new File(root, ".patcher/pending").exists());
        assertFalse(new File(root, ".patcher/patcher.plan").exists());
        assertEquals(UpdateState.UPDATES_AVAILABLE, system.state());
        // a restart starts afresh, without the cancelled update
        assertNull(launch().bean(SystemUpdate.class).getUpdates().getPendingPatches());

        FileUtils.writeStringToFile(new File(root, "index.html"), "changed by hand", StandardCharsets.UTF_8);
        launcher.run("update", "3");
        assertEquals(UpdateState.VALIDATED_ERROR, system.state());
        ValidationResult result = (ValidationResult) system.getUpdates().getProperties().get("validationResult");
        assertEquals(List.of("index.html"), result.getChecksumUpdated());
    }

    @Test
    void uploadedArchiveIsValidatedWhenItUpdatesTheRunningVersion() throws Exception {
        Launcher launcher = systemAtVersion1();
        SystemUpdate system = launcher.bean(SystemUpdate.class);

        ComponentUpdate.ApplyResult refused = system.apply(new ByteArrayInputStream(served.get("/patches/download/" + SECOND)));
        assertFalse(refused.isSuccess());
        assertEquals(UpdateState.UPDATES_AVAILABLE, system.state());

        assertTrue(system.apply(new ByteArrayInputStream(served.get("/patches/download/" + FIRST))).isSuccess());
        assertEquals(UpdateState.READY, system.state());
        assertEquals(FIRST, system.getUpdates().getPendingPatches().get(0).getId());
    }

    private File pluginJar(String name, String key, String version, String requireBundle) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Bundle-SymbolicName", key);
        manifest.getMainAttributes().putValue("Bundle-Version", version);
        if (requireBundle != null) {
            manifest.getMainAttributes().putValue("Require-Bundle", requireBundle);
        }
        File jar = new File(store, name);
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        return jar;
    }

    @Test
    void pluginUpdateChecksRequirementsAndInstallsTheNewJar() throws Exception {
        File installed = pluginJar("installed.jar", "my.plugin", "1.0.0", null);
        // an installed plug-in that needs my.plugin 1.0.0 or later, optionally
        File reports = pluginJar("reports.jar", "reports", "3.0.0",
                "core;bundle-version=\"5.0.0\", my.plugin;bundle-version=\"1.0.0\";resolution:=optional");
        served.put("/projects", "[{\"name\":\"my.plugin\",\"channels\":[\"release\"]}]".getBytes(StandardCharsets.UTF_8));
        served.put("/updates/my.plugin/release/checkAll", ("{\"newer\":["
                + "{\"id\":\"" + SECOND + "\",\"fromVersion\":\"ANY\",\"toVersion\":\"2.0.0\",\"properties\":{\"requirements\":"
                + "\"[{\\\"id\\\":\\\"core\\\",\\\"version\\\":\\\"5.0.0\\\",\\\"mandatory\\\":true}]\"}},"
                + "{\"id\":\"" + FIRST + "\",\"fromVersion\":\"ANY\",\"toVersion\":\"1.1.0\"}],"
                + "\"older\":[{\"id\":\"" + UUID.randomUUID() + "\",\"fromVersion\":\"ANY\",\"toVersion\":\"0.9.0\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        served.put("/patches/download/" + FIRST, FileUtils.readFileToByteArray(pluginJar("new.jar", "my.plugin", "1.1.0", null)));
        hostResource("autoupdate.properties", "update.project=plusworkflow\nupdate.channel=stable\nupdate.client.apiToken=t0ken\n");
        hostResource("client-version.properties", "revision=1\n");
        Launcher launcher = launch(installed, reports);
        launcher.run("configure", address());

        launcher.run("plugin", "my.plugin", "check");
        ComponentUpdate plugin = launcher.component("my.plugin");
        assertEquals(UpdateState.UPDATES_AVAILABLE, plugin.state());
        PluginUpdates patches = (PluginUpdates) plugin.getUpdates().getUpdates();
        assertEquals(List.of(false, true), patches.getUpdates().stream().map(PluginUpdates.Validated::isValid).collect(Collectors.toList()));
        PluginUpdates.Validated downgrade = patches.getDowngrades().get(0);
        assertEquals("0.9.0", downgrade.getToVersion());
        assertFalse(downgrade.isValid());
        assertEquals(Set.of("reports:TOO_OLD:1.0.0"), downgrade.getValidation().getProvided().getOptional().stream()
                .map(m -> m.getKey() + ":" + m.getResolution() + ":" + m.getRequiredVersion()).collect(Collectors.toSet()));
        assertTrue(patches.getUpdates().get(1).getValidation().getProvided().getOptional().isEmpty());
        assertEquals("1.1.0", plugin.getUpdates().getNewestVersion());
        assertTrue(printed.toString().contains("\"resolution\" : \"MISSING\""), printed.toString());

        // no patch leads to the version asked
        launcher.run("plugin", "my.plugin", "update", "7.7.7");
        assertEquals(UpdateState.ERROR, plugin.state());
        launcher.run("plugin", "my.plugin", "check");

        launcher.run("plugin", "my.plugin", "update", "1.1.0");
        assertEquals("1.1.0", plugin.getUpdates().getCurrentVersion());
        assertEquals("1.1.0", new Plugin(installed, store).getVersion());
    }
}
