/*
 * Builds a reverse patch from the application's current state before a patch is applied, and finds
 * such backups later. The backup's meta swaps the patch's two versions. Files the patch leaves
 * alone are recorded by their current MD5. Each changed path is stored as the operation that would
 * bring back what is on disk now. Backups go into the working directory's backup folder, named by
 * patch id and timestamp.
 */
package com.valdador.autoupdate.agent.update;

import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;
import com.valdador.autoupdate.agent.Config;
import com.valdador.autoupdate.agent.WorkingDir;
import com.valdador.autoupdate.agent.cli.CLI;
import com.valdador.autoupdate.patch.PatchMeta;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.Index;
import com.valdador.autoupdate.patch.plusworkflow.archive.Meta;
import com.valdador.autoupdate.patch.plusworkflow.archive.PatchAssembler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.springframework.util.StringUtils;

public class PatchBackup {

    private Config config;

    public PatchBackup(Config config) {
        this.config = config;
    }

    /**
     * Opens each file in the backup folder as an archive and keeps those whose from-version equals
     * the given version, that is, the backups that lead back from that version.
     */
    public List<File> readBackups(String version) throws IOException {
        List<File> backups = Lists.newArrayList();
        for (File file : WorkingDir.backupDir().listFiles()) {
            try (Archive patch = new Archive(file)) {
                patch.open();
                if (version.equals(patch.getMeta().getFromVersion())) {
                    backups.add(file);
                }

            }
        }
        return backups;
    }

    public void createBackup(final Archive archive) throws IOException {
        String prefix = uniqueName(archive);
        File backup = WorkingDir.backup(prefix + ".backup");

        CLI.line("Generating backup in %s", backup.getAbsolutePath());
        generateBackup(backup, archive);
    }

    /**
     * The name is the patch id plus the local time to the second, so two backups of the same patch
     * collide only when made within the same second.
     */
    private String uniqueName(Archive archive) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
        return archive.getMeta().getPatchId() + "_" + sdf.format(new Date());
    }

    private void generateBackup(File backup, final Archive archive) throws IOException {
        FileUtils.forceMkdir(backup.getParentFile());

        Meta meta = archive.getMeta();
        // The versions are passed in reverse order, so a backup of a patch from 1.0 to 1.1 carries
        // 1.1 as its from-version and matches readBackups("1.1").
        PatchMeta reversed = new PatchMeta(meta.getPatchId(), meta.getToVersion(), meta.getFromVersion());

        Archive.assemble(reversed, backup, new PatchAssembler.Assemble() {
            @Override
            public void assemble(PatchAssembler patch) throws IOException {
                doGenerate(archive, patch);
            }
        });
    }

    private void doGenerate(final Archive archive, final PatchAssembler patch) throws IOException {
        File root = config.getApp().getLocation();

        final Index index = archive.getIndex();
        java.nio.file.Files.walkFileTree(root.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Path.endsWith compares the last name element, so a file named .autoupdate is
                // skipped in any directory.
                if (file.endsWith(".autoupdate")) {
                    return FileVisitResult.CONTINUE;
                }
                String relative = StringUtils.cleanPath(root.toPath().relativize(file).toString());

                // Only files the patch leaves alone are checksummed here. Changed paths get their
                // entries in the loop below.
                if (!index.isAdded(relative) && !index.isUpdated(relative) && !index.isDeleted(relative)) {
                    patch.checksum(relative, Files.asByteSource(file.toFile()).hash(Hashing.md5()));
                }

                return FileVisitResult.CONTINUE;
            }
        });

        // Each changed path is reversed according to its case. If it is absent and not deleted by
        // the patch, the patch creates it, so the backup deletes it and expects the index
        // checksum. If it is present but neither updated nor added, the patch deletes it, so the
        // backup adds back the current bytes. If it is present and updated or added, the backup
        // updates it back to the current bytes. A path that is absent and deleted by the patch
        // needs nothing.
        for (String path : index.getChanged()) {
            File resolved = resolve(root, path);

            if (!resolved.exists() && !index.isDeleted(path)) {
                patch.delete(path);
                patch.checksum(path, index.getChecksum(path));
                continue;
            }

            if (resolved.exists()) {
                ByteSource bs = Files.asByteSource(resolved);
                HashCode hashCode = bs.hash(Hashing.md5());

                // The hash comes from a separate read of the file. This stream is only for copying
                // the bytes and closes before the next path.
                try (InputStream in = bs.openBufferedStream()) {
                    if (!index.isUpdated(path) && !index.isAdded(path)) {
                        patch.add(path, in, hashCode);
                    } else {
                        patch.update(path, in, hashCode);
                        patch.checksum(path, index.getChecksum(path));
                    }
                }
            }
        }
    }

    /**
     * Same normalized containment check as in PatchApply: a path escaping the application root
     * throws instead of being read.
     */
    private static File resolve(File base, String path) throws IOException {
        Path basePath = base.getAbsoluteFile().toPath().normalize();
        Path resolved = new File(base, path).getAbsoluteFile().toPath().normalize();
        if (!resolved.startsWith(basePath)) {
            throw new IOException("Path outside of application directory: " + path);
        }
        return resolved.toFile();
    }
}
