/*
 * Maps each supported patch kind to its handler; each call to handler() creates a new handler
 * instance, so callers never share one handler object through this enum.
 */
package com.valdador.autoupdate.patch;

import com.valdador.autoupdate.patch.plugin.PluginPatchFormat;
import com.valdador.autoupdate.patch.plusworkflow.PlusWorkflowPatchFormat;

public enum PatchFormat {
    PLUSWORKFLOW {
        @Override
        public PatchHandler handler() {
            return new PlusWorkflowPatchFormat();
        }
    },
    PLUGIN {
        @Override
        public PatchHandler handler() {
            return new PluginPatchFormat();
        }
    };

    public abstract PatchHandler handler();
}
