package com.valdador.autoupdate.patcher.cleanup;

import com.valdador.autoupdate.patcher.Context;
import com.valdador.autoupdate.patcher.PatcherPlan;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.apache.commons.io.FileUtils;

/**
 * Removes what a finished run leaves behind: the pending archives and the plan. Backups stay for
 * later rollbacks.
 */
@AllArgsConstructor
public class Cleaner {
    @NonNull
    private final Context context;

    /**
     * deleteQuietly ignores paths that are missing or cannot be deleted, so cleaning after an
     * empty or failed run does not throw.
     */
    public void clean() {
        FileUtils.deleteQuietly(new File(context.patcherDir(), "pending"));
        FileUtils.deleteQuietly(PatcherPlan.planFile(context));
    }
}
