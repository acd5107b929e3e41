package com.valdador.autoupdate.patch.plugin;

import lombok.Data;

/**
 * Property keys of a PLUGIN channel patch.
 */
public final class PluginPatchProperties {

    /**
     * JSON array of {@link PluginRequirement}: the plug-ins the new version needs.
     */
    public static final String REQUIREMENTS = "requirements";

    @Data
    public static class PluginRequirement {
        private String id;
        private String version;
        /**
         * A requirement read without "mandatory" is optional, because boolean defaults to false.
         */
        private boolean mandatory;
    }

    private PluginPatchProperties() {
    }
}
