/*
 * Finds a named entry in a zip-formatted patch stream and loads it into an ArchivePart. readIndex
 * does this for the Index part. Entries are scanned in order until one's name equals the part's
 * location().
 */
package com.valdador.autoupdate.patch.plusworkflow.archive;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.SneakyThrows;

public final class ArchiveUtils {

    /**
     * If no entry matches, the Index is returned exactly as constructed, with nothing loaded.
     */
    public static Index readIndex(InputStream patch) {
        Index index = new Index();
        readArchivePart(patch, index);
        return index;
    }

    // the caller's stream is left open
    @SneakyThrows
    static void readArchivePart(InputStream patch, ArchivePart archive) {
        ZipInputStream zis = new ZipInputStream(patch);
        ZipEntry zipEntry;
        while ((zipEntry = zis.getNextEntry()) != null) {
            if (zipEntry.getName().equals(archive.location())) {
                archive.readFrom(zis);
                // Only the first entry with a matching name is read, and any later duplicates are
                // ignored.
                break;
            }
        }
    }

    private ArchiveUtils() {
        // Throwing here also blocks creation through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
