/*
 * Applies each planned patch in plan order. For each one it reads the archive from the pending
 * dir, requires the recorded version to equal the patch's start version, records a validation
 * result, takes a backup, applies the patch, and then stores the patch's target version. If
 * applying fails, the backup is applied as a patch and the rollback is reported, and the error is
 * rethrown so the loop reports an update error and moves on to the next patch. Cleanup runs after
 * the loop.
 */
package com.valdador.autoupdate.patcher;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.valdador.autoupdate.patch.plusworkflow.ValidationResult;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patcher.cleanup.Cleaner;
import com.valdador.autoupdate.patcher.step.ApplyStep;
import com.valdador.autoupdate.patcher.step.BackupStep;
import com.valdador.autoupdate.patcher.step.Validator;
import com.valdador.autoupdate.server.client.UpdateServerClient;
import com.valdador.autoupdate.server.client.api.EventData;

import java.beans.ConstructorProperties;
import java.io.File;
import java.util.List;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.Value;

@Value
public class Patcher {

    @NonNull
    Context context;

    @NonNull
    PatcherPlan plan;

    @SneakyThrows
    public void applyPatch() {
        Validator validator = new Validator(context);
        BackupStep backup = new BackupStep(context);
        ApplyStep applyStep = new ApplyStep(context);

        SafeEventsSender events = new SafeEventsSender(UpdateServerClient.builder()
                .apiToken(plan.getClient().getToken())
                .environment(plan.getClient().getEnvironment())
                .updateServerAddress(plan.getServerURI())
                .build()
                .events());

        for (UUID patchId : plan.getPatches()) {
            // One-element holder: doApplyPatch adds the validation result here so the success
            // event can carry it, and a fresh list per patch keeps results from mixing.
            List<ValidationResult> validationResultRef = Lists.newArrayList();
            try {
                doApplyPatch(patchId, validator, backup, applyStep, events, validationResultRef);
                // get(0) holds on this path because doApplyPatch adds the validation before apply,
                // and reaching here means nothing threw.
                events.updateSuccess(patchId, EventData.builder()
                        .success(true)
                        .validation(validationResultRef.get(0))
                        .build());
            } catch (Throwable t) {
                Logger.error("Error applying patch %s", patchId, t);
                events.updateError(patchId, EventData.builder().success(false).errorCause(t.getMessage()).build());
            }
        }
        Cleaner cleaner = new Cleaner(context);
        cleaner.clean();
    }

    @SneakyThrows
    private void doApplyPatch(UUID patchId, Validator validator, BackupStep backup, ApplyStep applyStep, SafeEventsSender events, List<ValidationResult> validationResultRef) {
        // An absent archive becomes an exception, which applyPatch reports as an update error for
        // this patch id.
        Optional<Archive> archive = readArchive(patchId);
        if (!archive.isPresent()) {
            throw new IllegalStateException(String.format("Patch [%s] could not be found in pending dir. Patcher will exit.", patchId));
        }

        // Try-with-resources closes the archive on success, on rollback and on rethrow alike.
        try (PatcherUnit unit = new PatcherUnit(archive.get())) {
            unit.init();
            Archive patchArchive = unit.getArchive();
            ValidationResult validation = validator.validate(patchArchive);
            validationResultRef.add(validation);
            // The backup is taken before any file changes, so that the catch below can reapply it.
            File backupFile = backup.createBackup(patchArchive);
            try {
                Logger.info("Applying patch [%s]", patchArchive.getMeta());
                applyStep.applyPatch(patchArchive);
                // The version is stored only after apply succeeds, so the next patch's init check
                // sees it: a patch from 1.0 to 1.1 stores 1.1, and the next patch must start at
                // 1.1.
                context.setCurrentVersion(patchArchive.getMeta().getToVersion());
                Logger.info("Patch [%s] applied", patchArchive.getMeta());
            } catch (Exception e) {
                Logger.error("Applying patch [%s] failed", patchId);
                Logger.info("Trying to rollback patch from backup [%s]", backupFile.getAbsolutePath());

                // The backup is applied like a patch, and its target version restores the recorded
                // version.
                try (Archive backupArchive = new Archive(backupFile)) {
                    backupArchive.open();
                    applyStep.applyPatch(backupArchive);
                    context.setCurrentVersion(backupArchive.getMeta().getToVersion());
                    events.rollbackSuccess(patchId, EventData.builder().success(true).build());
                } catch (Exception exc) {
                    Logger.error("Rollback from file [%s] failed", backupFile.getAbsolutePath());
                    events.rollbackError(patchId, EventData.builder().success(false).errorCause(exc.getMessage()).build());
                }
                throw e;
            }
        }
    }

    @SneakyThrows
    private Optional<Archive> readArchive(UUID id) {
        // Pending archives are looked up by patch UUID under the patcher dir.
        File archiveFile = new File(context.patcherDir(), "pending/" + id.toString());
        if (archiveFile.exists()) {
            return Optional.of(new Archive(archiveFile));
        } else {
            return Optional.absent();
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
            // checkState throws IllegalStateException on mismatch: with 1.2 recorded and a patch
            // from 1.1, the patch aborts before validation or backup.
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
