/*
 * States of the update workflow, from INITIAL through checking, downloading, validating and
 * applying, plus ERROR.
 */
package com.valdador.autoupdate.plusworkflow.update;

public enum UpdateState {
    INITIAL,
    ERROR,

    CHECKING,
    NO_UPDATES,
    UP_TO_DATE,
    UPDATES_AVAILABLE,

    DOWNLOADING,
    DOWNLOADED,

    VALIDATING,
    READY,
    VALIDATED_ERROR,

    APPLYING,
    POSTPONED_UPDATE,

    APPLYING_BACKUP,
    POSTPONED_BACKUP,
}
