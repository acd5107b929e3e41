/*
 * Checks that ArchiveMerger folds a chain of patch archives into one patch that goes from the
 * first patch's from-version to the last patch's to-version. The result keeps the last content of
 * each file, keeps the checksums of the first state, and drops changes that cancel out. Other
 * tests show that a chain whose versions do not meet is refused, and so are changes that
 * contradict the state the chain builds up. Each archive is written to the temp folder under its
 * from and to versions.
 */
package com.valdador.autoupdate.patch.plusworkflow.archive.merge;

import com.valdador.autoupdate.patch.PatchMeta;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.PatchAssembler.Assemble;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.valdador.autoupdate.patch.plusworkflow.archive.ArchiveTest.md5;
import static com.valdador.autoupdate.patch.plusworkflow.archive.ArchiveTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArchiveMergerTest {

    @TempDir
    File dir;

    /**
     * The file is named "from-to.zip", and the patch id is "from-to".
     */
    private Archive archive(String from, String to, Assemble assemble) throws Exception {
        File file = new File(dir, from + "-" + to + ".zip");
        return Archive.assemble(new PatchMeta(from + "-" + to, from, to), file, assemble);
    }

    private Archive merge(Archive... archives) {
        // Every merge in a test writes to the same merged.zip.
        return new ArchiveMerger(Arrays.asList(archives)).merge(new File(dir, "merged.zip"));
    }

    @Test
    void mergesAChainIntoOnePatchFromTheFirstState() throws Exception {
        // Traced per file: a goes a1→a2→a3, so it merges to an update from a1 to a3; n is added
        // only here; c is known as c1 in the first patch and deleted here from c1; b goes
        // b1→b2→b1, so it cancels out.
        Archive second = archive("2", "3", p -> p
                .update("a", text("a3")).checksum("a", md5("a2"))
                .add("n", text("n3"))
                .delete("c").checksum("c", md5("c1"))
                .update("b", text("b1")).checksum("b", md5("b2")));
        Archive first = archive("1", "2", p -> p
                .update("a", text("a2")).checksum("a", md5("a1"))
                .update("b", text("b2")).checksum("b", md5("b1"))
                .checksum("c", md5("c1")));

        // The archives are passed last first, yet the result runs from 1 to 3, so the merger
        // orders them by their versions, not by the order of the arguments.
        try (Archive merged = merge(second, first)) {
            merged.open();
            assertEquals("1", merged.getMeta().getFromVersion());
            assertEquals("3", merged.getMeta().getToVersion());
            assertEquals(md5("a3"), merged.getIndex().getUpdatedChecksum("a"));
            assertEquals(md5("n3"), merged.getIndex().getAddedChecksum("n"));
            assertTrue(merged.getIndex().isDeleted("c"));
            // b went back to what it was at version 1: no change left
            assertFalse(merged.getIndex().getChanged().contains("b"));
            // The merged checksums are those of version 1, not of version 2.
            assertEquals(md5("a1"), merged.getChecksum().get("a"));
            try (InputStream in = merged.get("a")) {
                assertEquals("a3", IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    void refusesAChainThatDoesNotConnect() throws Exception {
        Archive first = archive("1", "2", p -> p.add("a", text("a")));
        Archive third = archive("3", "4", p -> p.add("b", text("b")));
        // Versions 2 and 3 do not meet, so the chain 1→2, 3→4 has a gap.
        assertThrows(IllegalArgumentException.class, () -> merge(first, third));
    }

    /**
     * Each conflict raises IllegalArgumentException, except a checksum that does not match the
     * content left by the earlier patch, which raises IllegalStateException.
     */
    @Test
    void refusesConflictingChanges() throws Exception {
        // an add over a file the first state has
        assertThrows(IllegalArgumentException.class, () -> merge(
                archive("1", "2", p -> p.add("a", text("a")).checksum("a", md5("a0")))));
        // a file added twice
        assertThrows(IllegalArgumentException.class, () -> merge(
                archive("1", "2", p -> p.add("a", text("a"))),
                archive("2", "3", p -> p.add("a", text("a")))));
        // an update of a file that an earlier patch deleted
        assertThrows(IllegalArgumentException.class, () -> merge(
                archive("1", "2", p -> p.delete("a").checksum("a", md5("a"))),
                archive("2", "3", p -> p.update("a", text("a2")))));
        // an update that does not start from what the earlier patch left
        assertThrows(IllegalStateException.class, () -> merge(
                archive("1", "2", p -> p.update("a", text("a2")).checksum("a", md5("a1"))),
                archive("2", "3", p -> p.update("a", text("a3")).checksum("a", md5("other")))));
        // an update or delete of a file the first state lacks
        assertThrows(IllegalArgumentException.class, () -> merge(
                archive("1", "2", p -> p.update("a", text("a2")))));
        // A delete with no checksum for "a" means the first state has no such file.
        assertThrows(IllegalArgumentException.class, () -> merge(
                archive("1", "2", p -> p.delete("a"))));
    }
}
