/*
 * Builds a reverse patch archive that can restore the project tree under the context root to its
 * state before the given archive is applied. The backup's meta swaps the archive's from and to
 * versions. Files the archive's index does not touch are recorded only as MD5 checksums of their
 * current bytes. Each added, updated or deleted path is inverted from the file now on disk: a
 * delete, the current content as an update, or the current content re-added. The file goes into
 * the patcher directory's backups folder, named from the patch id and the current time.
 */
package com.valdador.autoupdate.patcher.step;

import com.google.common.hash.Hashing;
import com.valdador.autoupdate.patch.PatchMeta;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.Index;
import com.valdador.autoupdate.patch.plusworkflow.archive.Meta;
import com.valdador.autoupdate.patch.plusworkflow.archive.PatchAssembler;
import com.valdador.autoupdate.patcher.Context;
import com.valdador.autoupdate.patcher.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;
import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import static java.nio.file.FileVisitResult.CONTINUE;
import static java.nio.file.FileVisitResult.SKIP_SUBTREE;

@AllArgsConstructor
@Data
public final class BackupStep {
    @NonNull
    private final Context context;

    /**
     * Returns the written backup file; I/O failures from assembling the archive propagate to the
     * caller.
     */
    public File createBackup(Archive archive) throws IOException {
        String prefix = uniqueName(archive);
        File backupDir = new File(context.patcherDir(), "backups");
        backupDir.mkdirs();

        // The name is the patch id, an underscore, the time to the second from uniqueName, then
        // .backup.
        File backup = new File(backupDir, prefix + ".backup");
        Logger.info("Creating backup of %s in %s", archive.getMeta(),
                backup.getAbsolutePath());
        generateBackup(context, backup, archive);
        return backup;
    }

    private void generateBackup(Context context, File backup, Archive archive) throws IOException {
        FileUtils.forceMkdir(backup.getParentFile());

        Meta meta = archive.getMeta();
        // The versions are swapped, so a patch from 1.0 to 2.0 yields backup meta from 2.0 back to
        // 1.0.
        PatchMeta reversed = new PatchMeta(meta.getPatchId(),
                meta.getToVersion(), meta.getFromVersion());

        // Archive.assemble writes to the backup file and hands doGenerate the assembler that
        // receives each entry.
        Archive.assemble(reversed, backup, patch -> doGenerate(context, archive, patch));
    }

    private void doGenerate(Context context, Archive archive, PatchAssembler patch) throws IOException {
        File root = context.getRoot();
        Index index = archive.getIndex();

        Files.walkFileTree(root.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Path.endsWith compares whole name elements, so only a file named exactly
                // .autoupdate matches here.
                if (file.endsWith(".autoupdate")) {
                    return CONTINUE;
                }

                // Normalizing with forward slashes lets the relative path match the index's keys
                // on any platform.
                String relative = FilenameUtils.normalize(root.toPath()
                        .relativize(file).toString(), true);
                // Changed paths are skipped here because the loop after the walk writes their
                // inverted entries.
                if (index.isAdded(relative) || index.isUpdated(relative) || index.isDeleted(relative)) {
                    return CONTINUE;
                }

                try {
                    patch.checksum(relative, com.google.common.io.Files.asByteSource(file.toFile())
                            .hash(Hashing.md5()));
                } catch (Exception e) {
                    // A file that cannot be hashed is logged and left out of the backup; the walk
                    // still continues.
                    Logger.warn("Could not generate checksum for file %s", file.toAbsolutePath(), e);
                }
                return CONTINUE;
            }

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // Skipping the whole patcher directory keeps earlier backups and patcher files out
                // of the checksums.
                return dir.toFile().equals(context.patcherDir()) ? SKIP_SUBTREE : CONTINUE;
            }
        });

        for (String changedPath : index.getChanged()) {
            File resolved = new File(root, changedPath);

            index.changeFor(changedPath).ifPresent(change -> {
                switch (change) {
                    case ADDED:
                        // Reverting an addition means deleting the file, with the index's checksum
                        // recorded for the path.
                        patch.delete(changedPath);
                        patch.checksum(changedPath, index.getChecksum(changedPath));
                        break;
                    case UPDATED:
                        // The file's current bytes become the update that restores the pre-patch
                        // content.
                        openOr(resolved,
                                stream -> {
                                    patch.update(changedPath, stream);
                                    patch.checksum(changedPath, index.getChecksum(changedPath));
                                },
                                () -> {
                                    // With no file on disk, the inverse of the update is a delete
                                    // of the path.
                                    Logger.warn("Expected file %s to exists - will delete instead", changedPath);
                                    patch.delete(changedPath);
                                    patch.checksum(changedPath, index.getChecksum(changedPath));
                                });
                        break;
                    case DELETED:
                        // A file the patch will delete is stored as an add so it can be recreated;
                        // no checksum is recorded for it.
                        openOr(resolved, stream -> patch.add(changedPath, stream), () -> {
                            Logger.warn("Expected file %s to exists - ignoring.", changedPath);
                        });
                        break;
                }
            });
        }
    }

    @SneakyThrows
    private void openOr(File file, Consumer<InputStream> consumer, Runnable fileNotFound) {
        // FileInputStream also raises FileNotFoundException for a directory or an unreadable file,
        // so those take the fallback too.
        try (InputStream in = new FileInputStream(file)) {
            consumer.accept(in);
        } catch (FileNotFoundException e) {
            fileNotFound.run();
        }
    }

    private String uniqueName(Archive archive) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
        return archive.getMeta().getPatchId() + "_" + sdf.format(new Date());
    }

}
