/*
 * End-to-end tests that start the whole server on a random port with a temporary data folder. They
 * drive it both through raw multipart uploads as admin and through UpdateServerClient as a trial
 * client. All tests of the class share one Spring context, and so one data folder, so each test
 * works on its own project and channel pairs to keep their patches apart. Helpers build zip and
 * jar archives in memory, including patches that carry md5 lists of the old and new content.
 */
package com.valdador.autoupdate.server;

import com.google.common.hash.Hashing;
import com.valdador.autoupdate.server.client.ApiToken;
import com.valdador.autoupdate.server.client.Environment;
import com.valdador.autoupdate.server.client.Identity;
import com.valdador.autoupdate.server.client.UpdateServerClient;
import com.valdador.autoupdate.server.client.api.AvailablePatches;
import com.valdador.autoupdate.server.client.api.AvailableUpdates;
import com.valdador.autoupdate.server.client.api.EventData;
import com.valdador.autoupdate.server.client.api.Patch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The {noop} prefix makes the admin password plain text for the Basic-auth uploads; trial.projects
 * lists the projects trial clients may reach.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"user.password={noop}secret", "trial.projects=app,my.plugin"})
class UpdateServerTest {

    // Static because the DynamicPropertySource method runs before the context exists; tests read
    // stored files from it directly.
    private static File data;

    @DynamicPropertySource
    static void dataDir(DynamicPropertyRegistry registry) throws IOException {
        // A new temporary folder per run, which becomes data.dir for patch storage, the client
        // list and the event log.
        data = Files.createTempDirectory("update-server").toFile();
        registry.add("data.dir", data::getAbsolutePath);
    }

    @LocalServerPort
    int port;

    @Autowired
    TestRestTemplate rest;

    private static String md5(String text) {
        // Hex md5 followed by two spaces, the md5sum line layout, so appending a file name gives a
        // line like the hash, two spaces, index.html.
        return Hashing.md5().hashString(text, StandardCharsets.UTF_8) + "  ";
    }

    // Entries alternate name and content, so their count must be even: zip(true, "a.class", "1")
    // makes a jar with one entry a.class holding the text 1.
    private static byte[] zip(boolean jar, String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = jar ? new JarOutputStream(bytes) : new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] plusPatch(String from, String to) throws IOException {
        // A patch from content from to content to: old.md5 and new.md5 each list index.html with
        // the hash of the old or new text, and index.html carries the new text.
        return zip(false, "old.md5", md5(from) + "index.html\n", "new.md5", md5(to) + "index.html\n", "index.html", to);
    }

    private ResponseEntity<String> upload(String project, String channel, String from, String to, String format,
            byte[] file) {
        // Uploads as admin over Basic auth, with no extra headers.
        return upload(rest.withBasicAuth("admin", "secret"), new HttpHeaders(), project, channel, from, to, format, file);
    }

    private ResponseEntity<String> upload(TestRestTemplate as, HttpHeaders headers, String project, String channel,
            String from, String to, String format, byte[] file) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("from", from);
        form.add("to", to);
        // Leaving format out makes the server fall back on the channel's stored format, or refuse
        // when a new channel has none.
        if (format != null) {
            form.add("format", format);
        }
        // Giving the resource a file name makes the multipart writer send it as a file part rather
        // than as a plain field.
        form.add("file", new ByteArrayResource(file) {
            @Override
            public String getFilename() {
                return "upload.zip";
            }
        });
        return as.postForEntity("/updates/" + project + "/" + channel + "/upload", new HttpEntity<>(form, headers), String.class);
    }

    private UpdateServerClient trialClient() {
        UpdateServerClient anonymous = UpdateServerClient.builder().updateServerAddress(address()).build();
        // The anonymous client posts to /trial, and the returned token then authenticates every
        // call of the second client, which also sends clientEnv test.
        ApiToken token = anonymous.trialRegistration().registerTrial().getApiToken();
        return UpdateServerClient.create(Identity.builder().serviceUrl(address()).apiToken(token)
                .environment(Environment.builder().env("test").build()).build());
    }

    private URI address() {
        return URI.create("http://127.0.0.1:" + port + "/");
    }

    @Test
    void uploadedPatchesAreCheckedAndDownloaded() throws Exception {
        // The first upload to a channel sets its format; the second leaves format out and takes
        // the channel's.
        assertEquals(HttpStatus.OK, upload("app", "stable", "1", "2", "PLUSWORKFLOW", plusPatch("v1", "v2")).getStatusCode());
        assertEquals(HttpStatus.OK, upload("app", "stable", "2", "3", null, plusPatch("v2", "v3")).getStatusCode());
        UpdateServerClient client = trialClient();

        // From version 1 the server returns the whole chain to the newest version, 1 to 2 and then
        // 2 to 3, in that order.
        AvailableUpdates updates = client.updates().checkNewest("app", "stable", "1");
        assertEquals("3", updates.getNewestVersion());
        assertEquals(List.of("2", "3"), updates.getPatches().stream().map(Patch::getToVersion).collect(Collectors.toList()));

        UUID first = updates.getPatches().get(0).getId();
        ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
        client.patches().download(first, in -> {
            try {
                IOUtils.copy(in, downloaded);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // The downloaded bytes must equal the file PatchStorage wrote under patches/<id>, and the
        // listed checksum must be the hex md5 of those bytes.
        assertArrayEquals(Files.readAllBytes(new File(data, "patches/" + first).toPath()), downloaded.toByteArray());
        assertEquals(Hashing.md5().hashBytes(downloaded.toByteArray()).toString(), updates.getPatches().get(0).getChecksum());

        // a version the channel does not know is taken as ANY, from which no patch leads
        AvailableUpdates unknown = client.updates().checkNewest("app", "stable", "42");
        assertNull(unknown.getNewestVersion());
        assertFalse(unknown.hasUpdates());

        // uploads sent at once to a new channel each keep their patch
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // Eight uploads of distinct steps, i.0.0 to i.5.0, race to create the race channel; each
        // must answer 200.
        List<Callable<ResponseEntity<String>>> uploads = IntStream.rangeClosed(1, 8)
                .mapToObj(i -> (Callable<ResponseEntity<String>>) () -> upload("app", "race", i + ".0.0", i + ".5.0", "PLUGIN", zip(true, "a.class", "" + i)))
                .collect(Collectors.toList());
        for (Future<ResponseEntity<String>> response : pool.invokeAll(uploads)) {
            assertEquals(HttpStatus.OK, response.get().getStatusCode());
        }
        pool.shutdown();
        // All eight patches must be in the channel, so no concurrent write lost another's patch.
        assertEquals(8, client.updates().checkAll("app", "race", "0.0.0").getNewer().size());
    }

    @Test
    void uploadsThatTheChannelCannotTakeAreRefused() throws Exception {
        assertEquals(HttpStatus.OK, upload("app", "beta", "1", "2", "PLUSWORKFLOW", plusPatch("v1", "v2")).getStatusCode());
        // closing a cycle
        assertEquals(HttpStatus.BAD_REQUEST, upload("app", "beta", "2", "1", null, plusPatch("v2", "v1")).getStatusCode());
        // not the channel's format
        assertEquals(HttpStatus.BAD_REQUEST, upload("app", "beta", "2", "3", null, zip(true, "a.class", "")).getStatusCode());
        // a new channel without its format
        assertEquals(HttpStatus.BAD_REQUEST, upload("app", "gamma", "1", "2", null, plusPatch("v1", "v2")).getStatusCode());
        // a malformed plug-in version
        ResponseEntity<String> malformed = upload("app", "plugins", "1.0.0", "abc", "PLUGIN", zip(true, "a.class", ""));
        assertEquals(HttpStatus.BAD_REQUEST, malformed.getStatusCode());
        // The refusal message must name the offending version.
        assertTrue(malformed.getBody().contains("abc"), malformed.getBody());
        // a client, not the admin
        HttpHeaders client = new HttpHeaders();
        // The raw template sends no Basic auth here; the token is taken from the JSON map that
        // /trial returns.
        client.set("X-Auth-Token", (String) rest.postForObject("/trial", null, Map.class).get("apiToken"));
        // The token authenticates a client that holds app, yet uploading is refused with 403
        // rather than 401.
        assertEquals(HttpStatus.FORBIDDEN, upload(rest, client, "app", "beta", "2", "3", null, plusPatch("v2", "v3")).getStatusCode());
        // Beta still holds only the 1 to 2 patch, so none of the refused uploads was stored.
        assertEquals(1, trialClient().updates().checkNewest("app", "beta", "1").getPatches().size());
    }

    @Test
    void pluginChannelListsNewerAndOlderPatchesAndProjects() throws Exception {
        for (String version : List.of("1.0.0", "2.0.0", "1.1.0")) {
            // Three plug-in patches from ANY, uploaded out of version order.
            assertEquals(HttpStatus.OK, upload("my.plugin", "stable", "ANY", version, "PLUGIN", zip(true, "a.class", version)).getStatusCode());
        }
        // uploaded again, a patch keeps its one place in the channel
        assertEquals(HttpStatus.OK, upload("my.plugin", "stable", "ANY", "1.1.0", null, zip(true, "a.class", "again")).getStatusCode());
        UpdateServerClient client = trialClient();
        AvailablePatches patches = client.updates().checkAll("my.plugin", "stable", "1.0.0");
        assertEquals("2.0.0", patches.getNewest().getToVersion());
        // 2.0.0 comes before 1.1.0, and 1.1.0 appears once although it was uploaded twice.
        assertEquals(List.of("2.0.0", "1.1.0"), patches.getNewer().stream().map(Patch::getToVersion).collect(Collectors.toList()));
        // Checked from 1.1.0, 1.0.0 is the first older patch.
        assertTrue(client.updates().checkAll("my.plugin", "stable", "1.1.0").getOlder().get(0).getToVersion().equals("1.0.0"));

        // The project list must show my.plugin with exactly the one channel created in this test.
        assertTrue(client.projects().getProjects().stream()
                .anyMatch(project -> project.getName().equals("my.plugin") && project.getChannels().equals(List.of("stable"))));
    }

    @Test
    void trialTokensAuthenticateAndEventsAreRecorded() throws Exception {
        UpdateServerClient client = trialClient();
        UUID patch = UUID.randomUUID();
        // Reports a rollback error for a random patch id; the server appends it as a JSON line to
        // events.log in the data folder.
        client.events().rollbackError(patch, EventData.builder().errorCause("disk full").build());
        String log = new String(Files.readAllBytes(new File(data, "events.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("\"event\":\"rollback/error\",\"patchId\":\"" + patch + "\""), log);
        assertTrue(log.contains("\"clientEnv\":\"test\"") && log.contains("disk full"), log);
        // the updater leaves the patch id out when the backup does not open
        client.events().rollbackError(null, EventData.builder().errorCause("no backup").build());
        // The second line of the log holds the second event, with a JSON null patch id.
        assertTrue(Files.readAllLines(new File(data, "events.log").toPath()).get(1).contains("\"patchId\":null"));

        UpdateServerClient madeUp = UpdateServerClient.create(Identity.builder().serviceUrl(address())
                .apiToken(ApiToken.of("made-up")).build());
        // The filter answers 401 to a token no client holds; the client turns that answer into a
        // runtime exception.
        assertThrows(RuntimeException.class, () -> madeUp.projects().getProjects());
        // Without a token or Basic auth, /projects is refused with 401.
        assertEquals(HttpStatus.UNAUTHORIZED, rest.getForEntity("/projects", String.class).getStatusCode());
        // a client reaches only the projects it was registered for
        assertEquals(HttpStatus.OK, upload("other", "stable", "1", "2", "PLUSWORKFLOW", plusPatch("v1", "v2")).getStatusCode());
        // other is not among the trial projects, so the trial client sees no updates although a
        // patch exists.
        assertFalse(client.updates().checkNewest("other", "stable", "1").hasUpdates());
        assertTrue(client.projects().getProjects().stream().noneMatch(project -> project.getName().equals("other")));
    }
}
