package com.valdador.autoupdate.patcher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.valdador.autoupdate.server.client.ApiToken;
import com.valdador.autoupdate.server.client.Environment;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.Builder;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * What the patcher does at its next run: the pending patches to apply in order, or else the
 * backups to roll back, and where to report it. Kept as JSON in ROOT/.patcher/patcher.plan.
 */
@Value
@Builder
@Jacksonized
public class PatcherPlan {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    ClientContext client;
    URI serverURI;
    String version;
    @Builder.Default
    List<UUID> patches = Collections.emptyList();
    @Builder.Default
    List<String> rollbacks = Collections.emptyList();
    Date applyAfter;

    @Value
    @Builder
    @Jacksonized
    public static class ClientContext {
        Environment environment;
        ApiToken token;
    }

    /**
     * Cleaner deletes this same file once a run ends.
     */
    public static File planFile(Context context) {
        return new File(context.patcherDir(), "patcher.plan");
    }

    /**
     * Gives absent when there is no plan file. A malformed file throws the Jackson exception
     * unchecked.
     */
    @SneakyThrows
    public static Optional<PatcherPlan> load(Context context) {
        File plan = planFile(context);
        return plan.exists() ? Optional.of(MAPPER.readValue(plan, PatcherPlan.class)) : Optional.absent();
    }

    @SneakyThrows
    public void save(Context context) {
        File plan = planFile(context);
        // Creates the patcher directory so the first save works. The result is ignored, so a
        // failure shows up in writeValue.
        plan.getParentFile().mkdirs();
        MAPPER.writeValue(plan, this);
    }
}
