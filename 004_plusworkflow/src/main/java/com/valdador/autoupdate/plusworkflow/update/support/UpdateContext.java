/*
 * Holds the state of an update check: when it last ran, the known patches, free-form properties, a
 * version string, the patches queued to apply with the time after which they may run, and a
 * rollback.
 */
package com.valdador.autoupdate.plusworkflow.update.support;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valdador.autoupdate.patch.PatchMeta;
import com.valdador.autoupdate.plusworkflow.update.Patches;
import com.valdador.autoupdate.plusworkflow.update.system.Rollback;
import lombok.Data;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@Data
public class UpdateContext {
    private Date lastCheck;
    private Patches patches;
    private Map<String, Object> properties = new HashMap<>();
    private String version;
    private List<PatchMeta> patchesToApply;
    private Date applyAfter;
    private Rollback rollback;

    /**
     * Falls back to a new Patches.NoPatches whenever no patches are set, so callers never get
     * null.
     */
    public Patches getPatches() {
        return Optional.ofNullable(patches).orElseGet(Patches.NoPatches::new);
    }

    /**
     * Derived from getPatches, so it is kept out of JSON output and works even when no patches are
     * set.
     */
    @JsonIgnore
    public Optional<String> getNewestVersion(){
        return getPatches().getNewestVersion();
    }
}
