/*
 * Applies a patch archive to the application directory taken from Config. After an optional CLI
 * review, the archive is unpacked into the working directory's current folder. Added and updated
 * files are then copied from its data subfolder over the application, and deleted ones are
 * removed. Finally the target version is written to an .autoupdate marker. Every index path passes
 * through resolve, so no entry reaches outside its base directory.
 */
package com.valdador.autoupdate.agent.update;

import com.valdador.autoupdate.agent.Config;
import com.valdador.autoupdate.agent.WorkingDir;
import com.valdador.autoupdate.agent.cli.CLI;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.Index;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

public class PatchApply {

    private static final Logger logger = LoggerFactory.getLogger(PatchApply.class);

    private Config config;

    public PatchApply(Config config) {
        this.config = config;
    }

    /**
     * Declining the first prompt skips the listing and applies the patch at once. Only a no to the
     * second prompt returns before anything is touched.
     */
    public void applyPatch(Archive archive) throws IOException {
        Index index = archive.getIndex();
        if (CLI.promptYN("Applying patch... Do you want to list files changes in this patch? (Y/n): ")) {
            for (String path : index.getAdded()) {
                CLI.line("A: %s", path);
            }
            for (String path : index.getUpdated()) {
                CLI.line("U: %s", path);
            }
            for (String path : index.getDeleted()) {
                CLI.line("D: %s", path);
            }
            if (!CLI.promptYN("Do you want to proceeed with update? (Y/n): ")) {
                return;
            }
        }

        // Emptying current first keeps files from an earlier unpack from being copied as part of
        // this patch.
        File current = WorkingDir.file("current");
        FileUtils.forceMkdir(current);
        FileUtils.cleanDirectory(current);

        ZipUtil.unpack(archive.getFile(), current);
        File root = config.getApp().getLocation();
        File currentRoot = new File(current, "data");

        CLI.line("\t copying new files [%s]", index.getAdded().size());
        for (String path : index.getAdded()) {
            File added = resolve(currentRoot, path);
            File dest = resolve(root, path);
            FileUtils.copyFile(added, dest);
            logger.info("A: {}", path);
        }

        CLI.line("\t copying modified files [%s]", index.getUpdated().size());
        for (String path : index.getUpdated()) {
            File updated = resolve(currentRoot, path);
            File dest = resolve(root, path);
            FileUtils.copyFile(updated, dest);
            logger.info("U: {}", path);
        }

        CLI.line("\t deleting old files [%s]", index.getDeleted().size());
        for (String path : index.getDeleted()) {
            File dest = resolve(root, path);
            // Paths that are already gone or that name a directory are skipped, so a deleted entry
            // no longer on disk does not cause a failure.
            if (dest.exists() && !dest.isDirectory()) {
                FileUtils.forceDelete(dest);
                logger.info("D: {}", path);
            }
        }

        // This is reached only after every copy and delete has succeeded. An IOException earlier
        // leaves the old version in the marker even though some files have already changed.
        FileUtils.writeStringToFile(new File(root, ".autoupdate"), archive.getMeta().getToVersion(), "UTF-8");
    }

    /**
     * Both paths are normalized before the check. With base /app, the path ../etc/x becomes
     * /etc/x, fails startsWith and throws. Path.startsWith compares whole name elements, so /app2
     * does not count as inside /app.
     */
    private static File resolve(File base, String path) throws IOException {
        java.nio.file.Path basePath = base.getAbsoluteFile().toPath().normalize();
        java.nio.file.Path resolved = new File(base, path).getAbsoluteFile().toPath().normalize();
        if (!resolved.startsWith(basePath)) {
            throw new IOException("Path outside of target directory: " + path);
        }
        return resolved.toFile();
    }

}
