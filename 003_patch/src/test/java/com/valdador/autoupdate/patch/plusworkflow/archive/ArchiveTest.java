/*
 * Checks that an archive built by Archive.assemble reads back whole: its meta, its index of added,
 * updated and deleted paths with their content checksums, its separate table of checksums of the
 * files before the patch, and the content of each entry. The first test writes to a given file and
 * reads it back three ways: through Archive, through Archive.readMeta and through
 * ArchiveUtils.readIndex. The second test covers the form with no file given, which writes a file
 * of its own. The static text and md5 helpers are shared with the merge tests.
 */
package com.valdador.autoupdate.patch.plusworkflow.archive;

import com.google.common.collect.ImmutableSet;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.valdador.autoupdate.patch.PatchMeta;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ArchiveTest {

    @TempDir
    File dir;

    /**
     * Patch content for add and update, as the UTF-8 bytes of the text.
     */
    public static InputStream text(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The MD5 of the UTF-8 text; the assertions compare it with the index's checksums, so the
     * archive must hash entry content the same way.
     */
    public static HashCode md5(String text) {
        return Hashing.md5().hashString(text, StandardCharsets.UTF_8);
    }

    @Test
    void assemblesAndReadsBackEveryPart() throws Exception {
        File file = new File(dir, "p.zip");
        // The index holds content after the patch (b2), while the checksum calls record the state
        // before it (b1, c1); "./b.txt" is read back below as "b.txt". The archive is closed at
        // once because the test reopens it from the file.
        Archive.assemble(new PatchMeta("id-1", "1", "2"), file, patch -> patch
                .add("a/new.txt", text("new"))
                .update("./b.txt", text("b2"))
                .delete("c.txt")
                .checksum("b.txt", md5("b1"))
                .checksum("c.txt", md5("c1"))).close();

        try (Archive archive = new Archive(file)) {
            // The test opens the archive before it reads any part of it.
            archive.open();
            assertEquals("id-1", archive.getMeta().getPatchId());
            assertEquals("1", archive.getMeta().getFromVersion());
            assertEquals("2", archive.getMeta().getToVersion());

            Index index = archive.getIndex();
            assertEquals(md5("new"), index.getAddedChecksum("a/new.txt"));
            assertEquals(md5("b2"), index.getUpdatedChecksum("b.txt"));
            assertTrue(index.isDeleted("c.txt"));

            assertEquals(md5("b1"), archive.getChecksum().get("b.txt"));
            assertEquals(md5("c1"), archive.getChecksum().get("c.txt"));
            // An added file gets no before-checksum: only b.txt and c.txt were given one, hence
            // the size of 2.
            assertNull(archive.getChecksum().get("a/new.txt"));
            assertEquals(2, archive.getChecksum().getPaths().size());

            try (InputStream in = archive.get("a/new.txt")) {
                assertEquals("new", IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = new FileInputStream(file)) {
            // The meta can be read from a plain stream over the file, without an Archive.
            assertEquals("2", Archive.readMeta(in).getToVersion());
        }
        try (InputStream in = new FileInputStream(file)) {
            // The changed set joins adds, updates and deletes, so all three paths appear.
            assertEquals(ImmutableSet.of("a/new.txt", "b.txt", "c.txt"), ArchiveUtils.readIndex(in).getChanged());
        }
    }

    @Test
    void temporaryArchiveHasEachPartOnceAndIsRemovedOnClose() throws Exception {
        Archive archive = Archive.assemble(new PatchMeta("id-2", "2", "3"), patch -> patch.add("x", text("x")));
        File file = archive.getFile();
        try (ZipFile zip = new ZipFile(file)) {
            // One added file gives four zip entries, so each part is written only once.
            assertEquals(4, zip.size());
        }
        archive.open();
        assertEquals(md5("x"), archive.getIndex().getChecksum("x"));
        archive.close();
        // Closing removes the temporary file that assemble created.
        assertFalse(file.exists());
    }
}
