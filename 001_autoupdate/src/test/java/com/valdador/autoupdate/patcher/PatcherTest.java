/*
 * Runs the patcher end to end: each test writes pending archives with pending(), then run() saves
 * a plan and calls Main.main on the temporary root. The checks then look at the files, the stored
 * version, the backups, whether the plan and pending folder are gone, and the events a local HTTP
 * server recorded. Every test starts at version 1 with index.html v1, old.js x and lib/a.txt a,
 * and the checksum pairs passed to pending() are compared against that state.
 */
package com.valdador.autoupdate.patcher;

import com.google.common.hash.Hashing;
import com.sun.net.httpserver.HttpServer;
import com.valdador.autoupdate.patch.PatchMeta;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.PatchAssembler;
import com.valdador.autoupdate.patcher.runtime.Main;
import com.valdador.autoupdate.server.client.ApiToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PatcherTest {

    @TempDir
    File root;

    private Context context;
    private HttpServer server;
    /**
     * The server's handler adds to this list on a thread of its own, hence the synchronized
     * wrapper; each entry reads as path, token and body.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which run() reads back for the plan's server
        // URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/events/", exchange -> {
            // The body arrives URL-encoded; decoding it lets the assertions match raw JSON such as
            // data={"success":true,...}.
            String data = URLDecoder.decode(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8), "UTF-8");
            events.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("X-Auth-Token")
                    + " " + data);
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        context = new Context(root);
        write("index.html", "v1");
        write("old.js", "x");
        write("lib/a.txt", "a");
        // Version 1 is the from-version the matching patches below are built against.
        context.setCurrentVersion("1");
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private void write(String path, String content) throws IOException {
        FileUtils.writeStringToFile(new File(root, path), content, StandardCharsets.UTF_8);
    }

    private String read(String path) throws IOException {
        return FileUtils.readFileToString(new File(root, path), StandardCharsets.UTF_8);
    }

    /**
     * A pending patch whose checksums are those of the given files (path, content pairs).
     */
    private UUID pending(String from, String to, PatchAssembler.Assemble changes, String... state) throws IOException {
        UUID id = UUID.randomUUID();
        // The plan carries only the id, so the archive is stored as pending/<id>; the second
        // test's missing case passes an id with no such file.
        File file = new File(context.patcherDir(), "pending/" + id);
        file.getParentFile().mkdirs();
        Archive.assemble(new PatchMeta(id.toString(), from, to), file, patch -> {
            // state holds path, content pairs, so i steps by two: "index.html", "v1" records the
            // md5 of v1 for index.html.
            for (int i = 0; i < state.length; i += 2) {
                patch.checksum(state[i], Hashing.md5().hashString(state[i + 1], StandardCharsets.UTF_8));
            }
            changes.assemble(patch);
        }).close();
        return id;
    }

    private static ByteArrayInputStream text(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private void run(List<UUID> patches, List<String> rollbacks) {
        // Only the token is set on the client, as t0ken, so every recorded event is expected to
        // carry it; the plan's version is the one stored in the context.
        PatcherPlan.builder()
                .client(PatcherPlan.ClientContext.builder().token(ApiToken.of("t0ken")).build())
                .serverURI(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/"))
                .version(context.getCurrentVersion())
                .patches(patches).rollbacks(rollbacks)
                .build().save(context);
        Main.main(new String[] {root.getAbsolutePath()});
    }

    private String[] backups() {
        // Sorted by modification time, oldest first, so index 0 is the backup of the first applied
        // patch and index 1 that of the second.
        String[] names = new File(context.patcherDir(), "backups").list();
        Arrays.sort(names, (a, b) -> Long.compare(new File(context.patcherDir(), "backups/" + a).lastModified(),
                new File(context.patcherDir(), "backups/" + b).lastModified()));
        return names;
    }

    @Test
    void appliesPendingPatchesInOrderThenRollsBack() throws Exception {
        UUID first = pending("1", "2", p -> p.update("index.html", text("v2")).add("lib/new.txt", text("n")),
                "index.html", "v1", "old.js", "x", "lib/a.txt", "a");
        UUID second = pending("2", "3", p -> p.update("index.html", text("v3")).delete("old.js"),
                "index.html", "v2", "old.js", "x", "lib/a.txt", "a", "lib/new.txt", "n");

        run(Arrays.asList(first, second), Collections.emptyList());

        assertEquals("3", context.getCurrentVersion());
        assertEquals("v3", read("index.html"));
        assertEquals("n", read("lib/new.txt"));
        assertFalse(new File(root, "old.js").exists());
        // One backup per applied patch.
        assertEquals(2, backups().length);
        assertFalse(new File(context.patcherDir(), "patcher.plan").exists());
        assertFalse(new File(context.patcherDir(), "pending").exists());
        assertEquals(2, events.size());
        assertTrue(events.get(0).startsWith("/events/update/success t0ken data={\"success\":true,\"validation\":{"), events.get(0));
        assertTrue(events.get(1).contains("\"extra\":[]"), events.get(1));

        // Rolling back the second patch's backup returns to version 2: index.html goes back to v2
        // and the deleted old.js is restored.
        run(Collections.emptyList(), Collections.singletonList(backups()[1]));

        assertEquals("2", context.getCurrentVersion());
        assertEquals("v2", read("index.html"));
        assertEquals("x", read("old.js"));
        assertTrue(events.get(2).startsWith("/events/rollback/success"), events.get(2));
        assertFalse(new File(context.patcherDir(), "patcher.plan").exists());
    }

    @Test
    void aFailedPatchIsReportedAndLeavesTheFolderAsItWas() throws Exception {
        // another from-version
        UUID wrongVersion = pending("2", "3", p -> p.update("index.html", text("v3")), "index.html", "v2");
        // an apply that fails half way (a directory where a file is to be deleted) is restored from its backup
        new File(root, "dir/sub").mkdirs();
        write("dir/sub/f", "f");
        // Deleting dir/sub, a non-empty folder, makes this apply fail; the rollback success event
        // that follows and the asserted v1 and f contents check that the folder ends as it was.
        UUID failing = pending("1", "2", p -> p.update("index.html", text("v2")).delete("dir/sub"), "index.html", "v1");
        // a pending archive that is not there
        UUID missing = UUID.randomUUID();

        // Events arrive in plan order, one update error for each patch, with the failing patch
        // sending its rollback event before its error.
        run(Arrays.asList(wrongVersion, failing, missing), Collections.emptyList());

        assertEquals("1", context.getCurrentVersion());
        assertEquals("v1", read("index.html"));
        assertEquals("f", read("dir/sub/f"));
        assertEquals(4, events.size());
        assertTrue(events.get(0).startsWith("/events/update/error") && events.get(0).contains("current version is [1]"), events.get(0));
        assertTrue(events.get(1).startsWith("/events/rollback/success"), events.get(1));
        assertTrue(events.get(2).startsWith("/events/update/error"), events.get(2));
        assertTrue(events.get(3).startsWith("/events/update/error") && events.get(3).contains("could not be found"), events.get(3));
        // The pending folder is removed even though no patch succeeded.
        assertFalse(new File(context.patcherDir(), "pending").exists());
    }

    @Test
    void aRollbackThatDoesNotMatchTheFolderIsRefused() throws Exception {
        UUID patch = pending("1", "2", p -> p.update("index.html", text("v2")), "index.html", "v1", "old.js", "x", "lib/a.txt", "a");
        run(Collections.singletonList(patch), Collections.emptyList());
        // Edits the file the applied patch wrote, so the folder no longer matches that patch's
        // result.
        write("index.html", "changed by hand");

        run(Collections.emptyList(), Collections.singletonList(backups()[0]));

        // The refused rollback restores nothing, and event 1, after the update success, reports
        // index.html under checksumUpdated.
        assertEquals("2", context.getCurrentVersion());
        assertEquals("changed by hand", read("index.html"));
        assertTrue(events.get(1).startsWith("/events/rollback/error") && events.get(1).contains("\"checksumUpdated\":[\"index.html\"]"),
                events.get(1));
    }
}
