/*
 * Audit events for system update scheduling, cancellation and rollback, each carrying a string
 * key.
 */
package com.valdador.autoupdate.plusworkflow.audit;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Fluent accessors expose the key as key(), not getKey().
 */
@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
public enum Audit {

    SYSTEM_UPDATE_SCHEDULED("autoupdate.audit.system-update-scheduled"),
    SYSTEM_UPDATE_CANCELED("autoupdate.audit.system-update-canceled"),
    SYSTEM_ROLLBACK_SCHEDULED("autoupdate.audit.system-rollback-scheduled");

    private final String key;

}
