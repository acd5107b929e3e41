/*
 * Runs the agent's init, update and rollback commands in separate JVMs against a local HTTP
 * server, then checks the app folder, its .autoupdate version file, the backups under WorkingDir
 * and the requests the server recorded. The server answers check requests for versions 1 and 3,
 * serves the archives p1 (1 to 2) and p2 (2 to 3) assembled in setup, and records every other
 * request as path and X-Auth-Token. run() types the prompt answers as the prompts show, so each
 * answer string must follow the order in which the agent asks.
 */
package com.valdador.autoupdate.agent;

import com.google.common.hash.Hashing;
import com.sun.net.httpserver.HttpServer;
import com.valdador.autoupdate.patch.PatchMeta;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.PatchAssembler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentTest {

    @TempDir
    File app;

    private HttpServer server;
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @BeforeEach
    void start() throws Exception {
        // WorkingDir is not a per-test temporary folder, so backups and files left by earlier
        // tests are cleared first.
        FileUtils.cleanDirectory(WorkingDir.get());
        write("index.html", "v1");
        write("old.js", "x");
        // p1 expects the folder setup writes (index.html v1, old.js x); p2 expects the state p1
        // leaves, with index.html at v2.
        byte[] first = patch("p1", "1", "2", p -> p.update("index.html", text("v2"))
                .checksum("index.html", md5("v1")).checksum("old.js", md5("x")));
        byte[] second = patch("p2", "2", "3", p -> p.update("index.html", text("v3")).delete("old.js")
                .checksum("index.html", md5("v2")).checksum("old.js", md5("x")));
        String p1 = "{\"id\":\"p1\",\"fromVersion\":\"1\",\"toVersion\":\"2\"}";
        String p2 = "{\"id\":\"p2\",\"fromVersion\":\"2\",\"toVersion\":\"3\"}";

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            byte[] answer = new byte[0];
            // Matched on the whole URI with its query: a check from any version other than 1 or 3
            // falls through to the last branch and is recorded like an event.
            if (uri.startsWith("/updates/app/stable/check?version=1")) {
                answer = ("{\"newestVersion\":\"3\",\"patches\":[" + p1 + "," + p2 + "]}").getBytes(StandardCharsets.UTF_8);
            } else if (uri.startsWith("/updates/app/stable/check?version=3")) {
                answer = "{\"newestVersion\":\"3\",\"patches\":[]}".getBytes(StandardCharsets.UTF_8);
            } else if (uri.startsWith("/patches/download/")) {
                // Every download other than p1 gets p2's bytes.
                answer = uri.startsWith("/patches/download/p1") ? first : second;
            } else {
                // Only path and token are recorded, not the body, so assertions compare whole
                // strings.
                events.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("X-Auth-Token"));
            }
            // A length of -1 sends no body for the empty answers.
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private static ByteArrayInputStream text(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static com.google.common.hash.HashCode md5(String text) {
        return Hashing.md5().hashString(text, StandardCharsets.UTF_8);
    }

    private byte[] patch(String id, String from, String to, PatchAssembler.Assemble changes) throws IOException {
        File file = new File(WorkingDir.get(), id + ".zip");
        Archive.assemble(new PatchMeta(id, from, to), file, changes).close();
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The zip is deleted once read, so the working folder holds only what the agent writes.
        file.delete();
        return bytes;
    }

    private void write(String path, String content) throws IOException {
        FileUtils.writeStringToFile(new File(app, path), content, StandardCharsets.UTF_8);
    }

    private String read(String path) throws IOException {
        return FileUtils.readFileToString(new File(app, path), StandardCharsets.UTF_8);
    }

    /**
     * Runs the updater as its command line does, in a process of its own whose prompts read the
     * terminal's input: each answer is typed when the next prompt shows. Gives back what it printed.
     */
    private String run(String answers, String... args) throws Exception {
        // Uses the same Java and test class path as this JVM; the server address, token, project
        // and app folder come in as system properties, and the command's arguments follow the main
        // class.
        List<String> command = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/sun.security.ssl=ALL-UNNAMED", "-Djline.terminal=none",
                "-Dupdate.server.address=http://127.0.0.1:" + server.getAddress().getPort() + "/",
                "-Dupdate.client.apiToken=t0ken", "-Dupdate.project=app",
                "-Dupdate.app.location=" + app.getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), Agent.class.getName()));
        command.addAll(List.of(args));
        // Standard error is merged in, so error messages show in the returned text and prompts are
        // seen whichever stream they go to.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder printed = new StringBuilder();
        // An empty answers string still yields one empty answer, since "".split(",") is [""]; once
        // the answers run out, each prompt gets n.
        Iterator<String> typed = List.of(answers.split(",")).iterator();
        try (InputStream out = process.getInputStream(); OutputStream in = process.getOutputStream()) {
            int c;
            // Reading a byte at a time lets a prompt, which ends without a newline, be noticed
            // before the agent waits for input.
            while ((c = out.read()) != -1) {
                printed.append((char) c);
                if (printed.toString().endsWith("n): ") || printed.toString().endsWith("n]: ")) {
                    in.write(((typed.hasNext() ? typed.next() : "n") + "\n").getBytes(StandardCharsets.UTF_8));
                    in.flush();
                }
            }
        }
        // The output has already ended here, so this only waits for the process to exit.
        process.waitFor();
        return printed.toString();
    }

    @Test
    void initMarksTheFolderWithItsVersion() throws Exception {
        new File(app, ".autoupdate").delete();
        // Without --version, init reports the missing argument and leaves no .autoupdate behind.
        assertTrue(run("", "init").contains("'version' argument is missing"));
        assertFalse(new File(app, ".autoupdate").exists());

        run("", "init", "--version", "1");
        assertEquals("1", read(".autoupdate"));
    }

    @Test
    void updateAppliesEveryPatchThenRollbackTakesThemBack() throws Exception {
        run("", "init", "--version", "1");
        // continue, then for each patch: proceed after validation, do not list the files
        run("y,y,n,y,n", "update");

        assertEquals("3", read(".autoupdate"));
        assertEquals("v3", read("index.html"));
        assertFalse(new File(app, "old.js").exists());
        // One update success per patch, each with the token.
        assertEquals(List.of("/events/update/success t0ken", "/events/update/success t0ken"), events);
        // The check from version 3 returns no patches.
        assertTrue(run("", "update").contains("Project is up to date"));

        // the backup from version 3 is the only one that fits
        String out = run("y,n", "rollback");
        assertTrue(out.contains("Rolled back version to '2'"), out);
        assertEquals("x", read("old.js"));
        assertEquals("v2", read("index.html"));

        // The p1_ prefix picks the backup taken before p1, the one that returns to version 1.
        String[] backups = WorkingDir.backupDir().list((dir, name) -> name.startsWith("p1_"));
        run("y,n", "rollback", "--file", backups[0]);
        assertEquals("1", read(".autoupdate"));
        assertEquals("v1", read("index.html"));
        // Index 3 follows the two update events and the first rollback at index 2.
        assertEquals("/events/rollback/success t0ken", events.get(3));

        // After going back to version 1, no backup fits.
        assertTrue(run("", "rollback").contains("No backups found"));
        // two backups from the same version: the user is asked to name one
        FileUtils.copyFile(new File(WorkingDir.backupDir(), backups[0]), new File(WorkingDir.backupDir(), "copy.backup"));
        // At version 2 both the p1 backup and its copy fit, so the agent lists them and rolls
        // nothing back, leaving index.html at v1.
        run("", "init", "--version", "2");
        out = run("", "rollback");
        assertTrue(out.contains("Found 2 possible backups"), out);
        assertEquals("v1", read("index.html"));
    }

    @Test
    void aValidationFailureTheUserDeclinesChangesNothing() throws Exception {
        run("", "init", "--version", "1");
        // The hand edit makes index.html differ from the md5 of v1 that p1 expects.
        write("index.html", "changed by hand");

        // y continues, and n declines to proceed after the failed validation.
        String out = run("y,n", "update");

        assertTrue(out.contains("checksum missmatch for updated files (1)"), out);
        assertEquals("1", read(".autoupdate"));
        assertEquals("changed by hand", read("index.html"));
        // Declining before applying leaves no backup and sends no event.
        assertEquals(0, WorkingDir.backupDir().list().length);
        assertTrue(events.isEmpty());
    }
}
