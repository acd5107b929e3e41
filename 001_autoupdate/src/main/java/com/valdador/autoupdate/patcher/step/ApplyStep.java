/*
 * Walks the index's changed paths in the order it gives them, resolving each against the context
 * root; nothing is undone here, so an exception part way leaves the earlier paths already changed.
 */
package com.valdador.autoupdate.patcher.step;

import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.Index;
import com.valdador.autoupdate.patcher.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

import org.apache.commons.io.FileUtils;

/**
 * Applies an opened archive under the project root: added and updated files are written from its
 * data, deleted files are removed.
 */
@AllArgsConstructor
@Data
public final class ApplyStep {
    @NonNull
    private final Context context;

    public void applyPatch(Archive archive) throws IOException {
        Index index = archive.getIndex();
        for (String path : index.getChanged()) {
            File target = new File(context.getRoot(), path);
            if (index.isDeleted(path)) {
                // Throws DirectoryNotEmptyException for a non-empty folder, which the patcher test
                // uses to make an apply fail half way.
                Files.deleteIfExists(target.toPath());
            } else {
                try (InputStream in = archive.get(path)) {
                    // Creates missing parent folders, e.g. lib for lib/new.txt, and overwrites an
                    // existing file.
                    FileUtils.copyInputStreamToFile(in, target);
                }
            }
        }
    }
}
