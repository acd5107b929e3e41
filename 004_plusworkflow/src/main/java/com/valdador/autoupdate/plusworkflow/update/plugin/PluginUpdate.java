/*
 * Drives updates of one installed plugin on a named channel through the shared component-update
 * base class. Available patches come from the update server for the plugin's key, channel and
 * current version. They are wrapped in a PluginUpdates whose validator checks each patch's
 * declared requirements against the plugin control. Applying writes the single downloaded archive
 * to a temporary file and hands it to the plugin. Rollback and raw-stream apply are not supported,
 * and the nested Factory builds instances for the release channel.
 */
package com.valdador.autoupdate.plusworkflow.update.plugin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Preconditions;
import com.valdador.autoupdate.patch.PatchMeta;
import com.valdador.autoupdate.patch.plugin.PluginPatchProperties;
import com.valdador.autoupdate.plusworkflow.update.Changelog;
import com.valdador.autoupdate.plusworkflow.update.Patches;
import com.valdador.autoupdate.plusworkflow.update.download.DownloadQueue;
import com.valdador.autoupdate.plusworkflow.update.download.Downloads;
import com.valdador.autoupdate.plusworkflow.update.engine.ComponentUpdate;
import com.valdador.autoupdate.plusworkflow.update.engine.UpdateEngine;
import com.valdador.autoupdate.plusworkflow.update.support.AbstractComponentUpdate;
import com.valdador.autoupdate.plusworkflow.update.support.StateSummaryMapper;
import com.valdador.autoupdate.plusworkflow.update.system.Rollback;
import com.valdador.autoupdate.plusworkflow.util.Exceptions;
import com.valdador.autoupdate.plusworkflow.util.Json;
import com.valdador.autoupdate.server.client.UpdateServerClient;
import com.valdador.autoupdate.server.client.api.AvailablePatches;
import com.valdador.autoupdate.server.client.api.Patch;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginControl;
import com.valdador.plugin.framework.PluginStore;
import com.valdador.plugin.framework.PluginStoreResource;
import com.valdador.plugin.framework.Reference;
import com.valdador.plugin.framework.Version;
import com.valdador.plugin.framework.requirements.Requirement;
import com.valdador.plugin.framework.requirements.Requirements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

public class PluginUpdate extends AbstractComponentUpdate {

    private final Plugin plugin;
    private final PluginControl control;
    /**
     * Channel name sent to the update server; the Factory passes "release".
     */
    private final String channel;

    public PluginUpdate(Plugin plugin, PluginStore store, String channel, UpdateEngine engine, DownloadQueue downloadQueue, StateSummaryMapper summaryMapper, PluginControl control) {
        super(store, engine, downloadQueue, summaryMapper);
        this.plugin = plugin;
        this.control = control;
        this.channel = channel;
    }

    /**
     * These flags are fixed constants, independent of the plugin or of the patches being applied.
     */
    @Override
    protected boolean autoConfirm() {
        return true;
    }

    @Override
    protected boolean needsValidation() {
        return false;
    }

    @Override
    protected boolean persistentState() {
        return false;
    }

    /**
     * Always passes; requirement checks for plugin patches are made in validated when the patches
     * are listed.
     */
    @Override
    protected boolean validate(List<PatchMeta> patches, Downloads download) {
        return true;
    }

    @Override
    public String key() {
        return plugin.getKey();
    }

    /**
     * The plugin key doubles as the project name sent to the update server.
     */
    @Override
    protected String getProjectName() {
        return key();
    }

    @Override
    protected String getProjectDisplayName() {
        return plugin.getName();
    }

    @Override
    protected String getChannelName() {
        return this.channel;
    }

    @Override
    protected String getVersion() {
        return plugin.getVersion();
    }

    /**
     * Plugin updates carry no pending changelog, so an empty one is returned.
     */
    @Override
    public Changelog getPendingChangelog() {
        return Changelog.none();
    }

    /**
     * Parses the JSON requirement set stored in a patch property, and a missing property yields no
     * requirements. SneakyThrows lets Jackson's checked parsing exceptions escape unchecked, so
     * malformed JSON makes the validation call throw.
     */
    @SneakyThrows
    private Requirements readRequirements(String raw) {
        if (raw == null) {
            return Requirements.none();
        }
        Set<PluginPatchProperties.PluginRequirement> requirements = Json.get().readValue(raw, new TypeReference<Set<PluginPatchProperties.PluginRequirement>>() {
        });
        // Each entry becomes a requirement on its id at the parsed version, optional exactly when
        // the entry is not mandatory; entries that build equal requirements collapse into one in
        // the set.
        return Requirements.of(requirements.stream().map(req -> Requirement.builder()
                .reference(Reference.of(req.getId(), Version.parse(req.getVersion())))
                .optional(!req.isMandatory()).build()).collect(Collectors.toSet()));
    }

    /**
     * Newer patches become updates and older ones downgrades in one server query. The validator is
     * passed as a method reference, so requirement checks run whenever PluginUpdates lists its
     * patches, not here.
     */
    @Override
    protected Patches getAvailablePatches(UpdateServerClient client) {
        AvailablePatches patches = client.updates().checkAll(getProjectName(), getChannelName(), getVersion());
        return new PluginUpdates(patches.getNewest(), patches.getNewer(), patches.getOlder(), this::validated);
    }

    /**
     * Validates the plugin as if moved to the patch's target version under the patch's own
     * requirements, then pairs the patch with a view of the outcome.
     */
    private PluginUpdates.Validated validated(Patch patch) {
        Requirements requirements = readRequirements(patch.getProperties().get(PluginPatchProperties.REQUIREMENTS));
        PluginControl.Validation validation = control.validate(plugin, Version.parse(patch.getToVersion()), requirements);
        return new PluginUpdates.Validated(patch, new ValidationView(validation));
    }

    /**
     * Copies the downloaded archive to a temporary file prefixed with the plugin key, installs it
     * through the plugin and deletes the file whether or not the install succeeded.
     */
    @Override
    @SneakyThrows
    protected boolean applyUpdates(List<PatchMeta> patches, Downloads download) {
        // Exactly one patch is accepted; any other list size fails with IllegalArgumentException
        // before anything is written.
        Preconditions.checkArgument(patches.size() == 1);
        PatchMeta patch = patches.get(0);
        PluginStoreResource resource = download.patchArchive(patch);
        File temp = File.createTempFile(key(), ".update");
        try {
            // Both streams are closed before the update runs, so the plugin reads a fully flushed
            // file.
            try (InputStream inputStream = resource.getInputStream(); OutputStream outputStream = new FileOutputStream(temp)) {
                IOUtils.copy(inputStream, outputStream);
            }
            // a failed update is tolerated when the plugin already reports the target version
            Exceptions.safe(Exceptions.SafeRunnable.safe(() -> plugin.update(temp)), ex -> plugin.getVersion().equals(patch.getToVersion()));
        } finally {
            // Deletion runs even when copying or updating throws.
            temp.delete();
        }
        return false;
    }

    @Override
    protected void applyRollback(Rollback rollback) {
        // Plugin rollback is not supported, and calling it throws.
        throw new UnsupportedOperationException();
    }


    @Override
    public ComponentUpdate.ApplyResult apply(InputStream patch) {
        // Applying a raw patch stream is not supported either; plugin patches go through
        // applyUpdates.
        throw new UnsupportedOperationException();
    }

    /**
     * Spring bean that supplies the shared collaborators by constructor injection, so callers only
     * pass the plugin.
     */
    @Component
    @RequiredArgsConstructor(onConstructor = @__({@Autowired}))
    public static class Factory {

        private final PluginControl control;
        private final UpdateEngine engine;
        private final PluginStore store;
        private final DownloadQueue downloadQueue;
        private final StateSummaryMapper summaryMapper;

        // Builds an updater bound to the release channel for the given plugin.
        public PluginUpdate releaseChannel(Plugin plugin) {
            return new PluginUpdate(plugin, store, "release", engine, downloadQueue, summaryMapper, control);
        }
    }
}
