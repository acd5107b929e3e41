/*
 * Events of the update workflow, grouped by stage: checking for updates, downloading, upload,
 * validating, and applying, confirming, cancelling or restoring a backup.
 */
package com.valdador.autoupdate.plusworkflow.update;

public enum UpdateEvent {
    ERROR_OCCURRED,

    CHECK,
    CHECK_UPDATES_AVAILABLE,
    CHECK_NO_UPDATES,
    CHECK_NO_CHANNEL,

    DOWNLOAD_UPDATES,
    DOWNLOAD_COMPLETED,

    UPLOADED,

    APPLY,
    VALIDATE,
    VALIDATION_SUCCESS,
    VALIDATION_ERROR,
    APPLIED_POSTPONE,
    APPLIED_NEWEST,
    APPLIED_NOT_NEWEST,
    CONFIRM,
    CANCEL,
    RESTORE_BACKUP,
}
