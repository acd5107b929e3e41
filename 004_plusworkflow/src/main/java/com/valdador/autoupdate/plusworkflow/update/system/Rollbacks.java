/*
 * Finds rollback backups in the root's .patcher/backups directory and orders them into a chain
 * leading back from the current version. discover reads the from and to versions of each .backup
 * archive and takes the file's modification time as when it was applied. It then walks from the
 * current version, each time taking the newest backup that leaves the version reached so far.
 * resolve cuts that chain after a requested rollback, so the caller gets every step needed to
 * reach it.
 */
package com.valdador.autoupdate.plusworkflow.update.system;

import com.google.common.base.Preconditions;
import com.google.common.io.PatternFilenameFilter;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.Meta;
import com.valdador.autoupdate.patcher.Context;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class Rollbacks {

    private final Context context;
    /**
     * Matches only names ending in ".backup", because the pattern must match the whole file name.
     */
    private static final PatternFilenameFilter BACKUP = new PatternFilenameFilter(".*\\.backup");

    /**
     * Example: for the chain A, B, C and rb equal to B, the result is [A, B]. If rb is not in the
     * chain, checkState throws IllegalStateException.
     */
    public List<Rollback> resolve(Rollback rb) {
        List<Rollback> all = discover();

        List<Rollback> result = new ArrayList<>();
        boolean found = false;
        for (Rollback rollback : all) {
            result.add(rollback);
            if (rollback.equals(rb)) {
                found = true;
                break;
            }
        }

        Preconditions.checkState(found);

        return result;
    }

    public List<Rollback> discover() {
        File backupDir = new File(context.getRoot(), ".patcher/backups");
        // Without a backups directory there is nothing to roll back, so the chain is empty.
        if (!backupDir.exists()) {
            return Collections.emptyList();
        }

        List<Rollback> rollbacks = new ArrayList<>();
        for (File backupFile : backupDir.listFiles(BACKUP)) {
            Rollback rollback = read(backupFile);
            if (rollback != null) {
                rollbacks.add(rollback);
            }
        }

        // walk the chain of rollbacks starting from the current version
        List<Rollback> filtered = new ArrayList<>();
        String from = context.getCurrentVersion();
        // Each step follows the newest rollback leaving the current "from" version. A chain that
        // comes back to a rollback already taken ends there.
        for (; ; ) {
            Rollback found = newestRollback(from, rollbacks);
            if (found == null || filtered.contains(found)) {
                break;
            }
            filtered.add(found);
            // The next step starts where this rollback leads; for example, after 3.0→2.0 it looks
            // for a rollback leaving 2.0.
            from = found.getTo();
        }

        return filtered;
    }

    private Rollback newestRollback(String fromVersion, Collection<Rollback> rollbacks) {
        Rollback found = null;
        for (Rollback rollback : rollbacks) {
            if (!rollback.getFrom().equals(fromVersion)) {
                continue;
            }
            if (found == null) {
                found = rollback;
            } else if (rollback.getApplied().after(found.getApplied())) {
                found = rollback;
            }
        }
        return found;
    }

    private Rollback read(File file) {
        try (Archive archive = new Archive(file)) {
            archive.open();
            Meta meta = archive.getMeta();
            return Rollback.builder()
                    .from(meta.getFromVersion())
                    .to(meta.getToVersion())
                    .fileName(file.getName())
                    .applied(new Date(file.lastModified()))
                    .build();
        } catch (Exception e) {
            // An unreadable archive is logged and returns null, which discover skips, so one bad
            // file does not stop the others from being read.
            log.error("Failed to read rollbacks from {}", file, e);
            return null;
        }
    }
}
