/*
 * Replays each backup archive named in the plan, in order, from the backups dir. Each one is
 * opened, its start version is checked against the recorded version, and it is validated; it is
 * applied only if validation passes, and then the recorded version becomes its target version.
 * Errors inside the apply block are reported per backup. A missing file, a version mismatch or a
 * bad patch id escapes instead, which stops the remaining rollbacks and the cleanup.
 */
package com.valdador.autoupdate.patcher;

import com.google.common.base.Preconditions;
import com.valdador.autoupdate.patch.plusworkflow.ValidationResult;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patcher.cleanup.Cleaner;
import com.valdador.autoupdate.patcher.step.ApplyStep;
import com.valdador.autoupdate.patcher.step.Validator;
import com.valdador.autoupdate.server.client.UpdateServerClient;
import com.valdador.autoupdate.server.client.api.EventData;
import com.valdador.autoupdate.server.client.api.Events;

import java.beans.ConstructorProperties;
import java.io.File;
import java.util.Optional;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.Value;

@Value
public class Rollbacks {

    @NonNull
    Context context;

    @NonNull
    PatcherPlan plan;

    @SneakyThrows
    public void applyRollback() {
        Validator validator = new Validator(context);
        ApplyStep applyStep = new ApplyStep(context);

        // One raw events client is built once and wrapped in a new SafeEventsSender for each
        // backup.
        Events events = UpdateServerClient.builder()
                .apiToken(plan.getClient().getToken())
                .environment(plan.getClient().getEnvironment())
                .updateServerAddress(plan.getServerURI())
                .build()
                .events();

        // There is no catch per item, so anything thrown out of doApplyBackup ends the loop and
        // skips the cleaner.
        for (String backupPath : plan.getRollbacks()) {
            doApplyBackup(backupPath, validator, applyStep, new SafeEventsSender(events));
        }
        Cleaner cleaner = new Cleaner(context);
        cleaner.clean();
    }

    @SneakyThrows
    private void doApplyBackup(String backupPath, Validator validator, ApplyStep applyStep, SafeEventsSender events) {
        Optional<Archive> archive = readArchive(backupPath);
        if (!archive.isPresent()) {
            throw new IllegalStateException(String.format("Backup [%s] could not be found in backups dir. Patcher will exit.", backupPath));
        }

        try (PatcherUnit unit = new PatcherUnit(archive.get())) {
            unit.init();
            Archive patchArchive = unit.getArchive();
            // The patch id must parse as a UUID; this parse sits outside the inner try, so a
            // failure sends no event.
            UUID patchId = UUID.fromString(patchArchive.getMeta().getPatchId());
            // Stays null if validate throws, so that error event carries no validation.
            ValidationResult validation = null;

            try {
                validation = validator.validate(patchArchive);
                // An invalid result aborts before any files are touched.
                if (!validation.valid()) {
                    throw new IllegalStateException("Validation failed");
                }
                Logger.info("Applying rollback [%s]", patchArchive.getMeta());
                applyStep.applyPatch(patchArchive);
                // The version is stored only after a successful apply.
                context.setCurrentVersion(patchArchive.getMeta().getToVersion());
                Logger.info("Rollback applied [%s]", patchArchive.getMeta());
                events.rollbackSuccess(patchId, EventData.builder().success(true).validation(validation).build());
            } catch (Throwable t) {
                Logger.error("Rollback from file [%s] failed", backupPath);
                t.printStackTrace();
                events.rollbackError(patchId, EventData.builder().success(false).errorCause(t.getMessage()).validation(validation).build());
            }
        }
    }

    @SneakyThrows
    private Optional<Archive> readArchive(String backup) {
        // Plan entries are paths relative to the backups dir under the patcher dir.
        File archiveFile = new File(context.patcherDir(), "backups/" + backup);
        if (archiveFile.exists()) {
            return Optional.of(new Archive(archiveFile));
        } else {
            return Optional.empty();
        }
    }

    @ToString
    @EqualsAndHashCode
    private final class PatcherUnit implements AutoCloseable {
        @Getter
        private final Archive archive;

        @SneakyThrows
        public void init() {
            archive.open();
            String startVersion = archive.getMeta().getFromVersion();
            // Throws IllegalStateException when the recorded version differs from the backup's
            // start version; this happens outside the inner try.
            Preconditions.checkState(context.getCurrentVersion().equals(startVersion),
                    String.format("Patch [%s] updates system from version [%s], but current version is [%s]", archive.getMeta().getPatchId(), startVersion, context.getCurrentVersion()));
        }

        @Override
        public void close() throws Exception {
            this.archive.close();
        }

        @ConstructorProperties("archive")
        public PatcherUnit(Archive archive) {
            this.archive = archive;
        }
    }

}
