/*
 * Checks that the Bootstrap lifecycle listener, on an embedded Tomcat, applies the patches a web
 * app has waiting, and leaves a web app without them as it was. Each test builds a web app folder
 * in the temporary folder, and start deploys it as the root context, then starts and stops Tomcat.
 * The patching test also runs a local HTTP server that records the paths of the event requests. It
 * writes a pending patch archive, a plan that names that server and the patch, and the patcher.jar
 * test resource into the app's .patcher folder, then checks the files, the version marker and the
 * recorded events.
 */
package com.valdador.autoupdate.tomcat;

import com.google.common.hash.Hashing;
import com.sun.net.httpserver.HttpServer;
import com.valdador.autoupdate.patch.PatchMeta;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class BootstrapTest {

    /**
     * JUnit gives each test a fresh folder; it holds the web app folders and Tomcat's base folder.
     */
    @TempDir
    File dir;

    private void write(File root, String path, String content) throws Exception {
        FileUtils.writeStringToFile(new File(root, path), content, StandardCharsets.UTF_8);
    }

    private String read(File root, String path) throws Exception {
        return FileUtils.readFileToString(new File(root, path), StandardCharsets.UTF_8);
    }

    /**
     * Starts the web app folder as a context of a Tomcat 8.5 with the listener on it.
     */
    private void start(File root) throws Exception {
        Tomcat tomcat = new Tomcat();
        // Keeps Tomcat's work files inside the test's temporary folder.
        tomcat.setBaseDir(new File(dir, "tomcat").getAbsolutePath());
        // Port 0 lets the system choose a free port.
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext("", root.getAbsolutePath());
        context.addLifecycleListener(new Bootstrap());
        // Stopping right after start is enough, because the assertions only look at the files and
        // the events left once start has returned.
        tomcat.start();
        tomcat.stop();
        tomcat.destroy();
    }

    @Test
    void startingTheWebAppRunsItsPatcher() throws Exception {
        // Synchronized because the handler runs on the server's threads.
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            events.add(exchange.getRequestURI().getPath());
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();

        File root = new File(dir, "ROOT");
        write(root, "index.html", "v1");
        // The marker holds version 1, the from version of the patch below.
        write(root, ".autoupdate", "1");
        UUID id = UUID.randomUUID();
        new File(root, ".patcher/pending").mkdirs();
        // The checksum is the MD5 of "v1", the current content of index.html, so the patch matches
        // the folder as written.
        Archive.assemble(new PatchMeta(id.toString(), "1", "2"), new File(root, ".patcher/pending/" + id), patch -> patch
                .update("index.html", new ByteArrayInputStream("v2".getBytes(StandardCharsets.UTF_8)))
                .checksum("index.html", Hashing.md5().hashString("v1", StandardCharsets.UTF_8))).close();
        // The patch id in the plan is also the file name of the archive under pending.
        write(root, ".patcher/patcher.plan", "{\"client\":{},\"serverURI\":\"http://127.0.0.1:" + server.getAddress().getPort()
                + "/\",\"patches\":[\"" + id + "\"]}");
        try (InputStream patcher = getClass().getResourceAsStream("/patcher.jar")) {
            FileUtils.copyInputStreamToFile(patcher, new File(root, ".patcher/patcher.jar"));
        }

        try {
            start(root);
        } finally {
            server.stop(0);
        }

        assertEquals("2", read(root, ".autoupdate"));
        assertEquals("v2", read(root, "index.html"));
        assertFalse(new File(root, ".patcher/patcher.plan").exists());
        // Exactly one success event is expected, for the one patch.
        assertEquals(List.of("/events/update/success"), events);
    }

    @Test
    void aWebAppWithoutPatcherStartsUntouched() throws Exception {
        File root = new File(dir, "plain");
        write(root, "index.html", "v1");
        write(root, ".autoupdate", "1");

        start(root);

        assertEquals("v1", read(root, "index.html"));
        assertEquals("1", read(root, ".autoupdate"));
        // Starting the app must not create a .patcher folder.
        assertFalse(new File(root, ".patcher").exists());
    }
}
