/*
 * Tests the two patch formats' handlers: a PlusPatch3 upload becomes an archive whose index and
 * checksum entry come from the old.md5 and new.md5 lists, and a plugin jar is passed through byte
 * for byte when its versions parse. Format detection and version ordering are checked on
 * non-matching files and sample versions.
 */
package com.valdador.autoupdate.patch;

import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.valdador.autoupdate.patch.plusworkflow.archive.ArchiveTest.md5;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PatchFormatTest {

    @TempDir
    File dir;

    /**
     * entries holds name, content pairs, so i steps by two and each pair becomes one zip entry.
     */
    private File zip(String name, String... entries) throws Exception {
        File file = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    @Test
    void plusPatch3UploadBecomesAnArchive() throws Exception {
        // The index is derived as follows: a.txt changes md5 from a1 to a2, so it is updated;
        // b.txt keeps b1, so it is unchanged; dir/c.txt is only in old.md5, so it is deleted;
        // d.txt is only in new.md5, so it is added. That gives three changed paths, and only a.txt
        // and d.txt need data in the zip.
        File upload = zip("upload.zip",
                "old.md5", md5("a1") + "  a.txt\n" + md5("b1") + "  b.txt\n" + md5("c1") + "  dir/c.txt\n",
                "new.md5", md5("a2") + "  a.txt\n" + md5("b1") + "  b.txt\n" + md5("d2") + "  d.txt\n",
                "a.txt", "a2",
                "d.txt", "d2");
        PatchHandler handler = PatchFormat.PLUSWORKFLOW.handler();
        assertTrue(handler.transforms(upload));

        File stored = new File(dir, "stored.zip");
        try (FileOutputStream out = new FileOutputStream(stored)) {
            handler.transform(new PatchMeta("p", "1", "2"), upload, out);
        }
        try (Archive archive = new Archive(stored)) {
            archive.open();
            assertEquals("p", archive.getMeta().getPatchId());
            assertEquals(md5("d2"), archive.getIndex().getAddedChecksum("d.txt"));
            assertEquals(md5("a2"), archive.getIndex().getUpdatedChecksum("a.txt"));
            assertEquals(java.util.Collections.singleton("dir/c.txt"), archive.getIndex().getDeleted());
            assertEquals(3, archive.getIndex().getChanged().size());
            // The unchanged b.txt is still in the checksum entry, with its md5 from before the
            // patch.
            assertEquals(md5("b1"), archive.getChecksum().get("b.txt"));
            try (InputStream in = archive.get("a.txt")) {
                assertEquals("a2", IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    void pluginJarIsKeptAsItIs() throws Exception {
        File jar = new File(dir, "plugin.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("x.class"));
        }
        PatchHandler handler = PatchFormat.PLUGIN.handler();
        assertTrue(handler.transforms(jar));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        handler.transform(new PatchMeta("p", "1.0.0", "1.1.0"), jar, out);
        // The stored patch is the jar itself, unchanged.
        assertArrayEquals(Files.readAllBytes(jar.toPath()), out.toByteArray());
        // A to-version that does not parse as a version is refused.
        assertThrows(IllegalArgumentException.class,
                () -> handler.transform(new PatchMeta("p", "1", "not a version"), jar, out));
    }

    @Test
    void detectsFormatsAndOrdersVersions() throws Exception {
        File text = new File(dir, "text.txt");
        Files.write(text.toPath(), "no zip".getBytes(StandardCharsets.UTF_8));
        // Has old.md5 but no new.md5, so it is not a PlusPatch3 upload.
        File plainZip = zip("plain.zip", "a.txt", "a", "old.md5", "");

        assertFalse(PatchFormat.PLUSWORKFLOW.handler().transforms(plainZip));
        // A file that is no zip gives false rather than an exception.
        assertFalse(PatchFormat.PLUSWORKFLOW.handler().transforms(text));
        assertFalse(PatchFormat.PLUGIN.handler().transforms(text));

        // Versions compare by number, not as text: 9 comes before 10, 1.10.0 after 1.9.0, and 1.0
        // equals 1.0.0.
        assertTrue(PatchFormat.PLUSWORKFLOW.handler().compare("9", "10") < 0);
        assertTrue(PatchFormat.PLUGIN.handler().compare("1.10.0", "1.9.0") > 0);
        assertEquals(0, PatchFormat.PLUGIN.handler().compare("1.0", "1.0.0"));
    }
}
