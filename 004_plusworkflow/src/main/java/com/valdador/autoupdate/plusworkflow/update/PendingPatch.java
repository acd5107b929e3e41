/*
 * Immutable description of a patch waiting to be applied, built either from local patch metadata
 * or from a server Patch; Lombok's @NonNull makes the constructor reject null in every field.
 */
package com.valdador.autoupdate.plusworkflow.update;

import com.google.common.collect.ImmutableMap;
import com.valdador.autoupdate.patch.PatchMeta;
import com.valdador.autoupdate.server.client.api.Patch;

import java.util.Collections;
import java.util.Map;

import lombok.NonNull;
import lombok.Value;

@Value
public class PendingPatch {

    @NonNull
    String id;
    @NonNull
    String fromVersion;
    @NonNull
    String toVersion;
    @NonNull
    Map<String, String> properties;

    /**
     * Patch metadata carries no properties, so the map stays empty.
     */
    public static PendingPatch from(PatchMeta meta) {
        return new PendingPatch(
                meta.getPatchId(),
                meta.getFromVersion(),
                meta.getToVersion(),
                Collections.emptyMap()
        );
    }

    /**
     * The id is turned into a string, and the properties are copied into an ImmutableMap.
     */
    public static PendingPatch from(Patch patch) {
        return new PendingPatch(
                patch.getId().toString(),
                patch.getFromVersion(),
                patch.getToVersion(),
                ImmutableMap.copyOf(patch.getProperties())
        );
    }
}
