/*
 * Immutable update status of one system: patches, pending patches, versions, channel, state and
 * last check, serialized as JSON omitting null fields.
 */
package com.valdador.autoupdate.plusworkflow.update;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.With;

@Value
@With
@Builder
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Updates {

    Patches updates;
    List<PendingPatch> pendingPatches;
    String name;
    String displayName;
    String channel;
    String currentVersion;
    UpdateState state;
    String stateSummary;
    String newestVersion;
    Date lastCheck;
    Map<String, Object> properties;

}
