/*
 * Drives one component's update cycle through a stateless4j state machine. The cycle checks the
 * update server, downloads the patches needed for a chosen version, optionally validates them,
 * waits for confirmation, applies them and can restore backups. Public calls such as check,
 * updateTo and confirm fire triggers, while entry actions do the work and fire the next trigger,
 * so some states (INITIAL when configured, DOWNLOADED, READY with auto-confirm) pass straight on.
 * The UpdateContext holds the patch list, chosen patches, target version and rollback shared
 * between actions. Subclasses supply project details, validation, applying and rollback through
 * abstract hooks and may add transitions in configureStateMachine.
 */
package com.valdador.autoupdate.plusworkflow.update.support;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.google.common.base.Preconditions;
import com.valdador.autoupdate.patch.PatchMeta;
import com.valdador.autoupdate.patch.plusworkflow.archive.ArchiveUtils;
import com.valdador.autoupdate.patch.plusworkflow.archive.Index;
import com.valdador.autoupdate.plusworkflow.update.Patches;
import com.valdador.autoupdate.plusworkflow.update.PendingPatch;
import com.valdador.autoupdate.plusworkflow.update.UpdateEvent;
import com.valdador.autoupdate.plusworkflow.update.UpdateState;
import com.valdador.autoupdate.plusworkflow.update.Updates;
import com.valdador.autoupdate.plusworkflow.update.download.Download;
import com.valdador.autoupdate.plusworkflow.update.download.DownloadQueue;
import com.valdador.autoupdate.plusworkflow.update.download.Downloads;
import com.valdador.autoupdate.plusworkflow.update.engine.ComponentUpdate;
import com.valdador.autoupdate.plusworkflow.update.engine.UpdateEngine;
import com.valdador.autoupdate.plusworkflow.update.system.Rollback;
import com.valdador.autoupdate.plusworkflow.util.Consumer;
import com.valdador.autoupdate.plusworkflow.util.Safe;
import com.valdador.autoupdate.server.client.UpdateServerClient;
import com.valdador.autoupdate.server.client.api.Patch;
import com.valdador.autoupdate.server.client.api.Project;
import com.valdador.plugin.framework.PluginStore;
import com.valdador.plugin.framework.PluginStoreResource;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Failures inside actions move the machine to ERROR through ERROR_OCCURRED; ERROR permits only
 * CHECK, so recovery starts with a new check.
 */
@Slf4j
public abstract class AbstractComponentUpdate implements ComponentUpdate {

    @Getter
    private final UpdateEngine engine;
    @Getter
    private final UpdateContext context;
    /**
     * Used only by DownloadAction to schedule patch downloads with the engine's client.
     */
    private final DownloadQueue downloadQueue;
    @Getter
    private final StateMachine<UpdateState, UpdateEvent> stateMachine;
    /**
     * Turns the current state into the summary text reported by getUpdates.
     */
    protected final StateSummaryMapper summaryMapper;
    /**
     * Store-backed access to downloaded patch archives, built over the same PluginStore as
     * PersistState; handed to validate and applyUpdates and read by readIndex.
     */
    private final Downloads downloads;

    /**
     * Parameterised triggers let a Throwable or a version string travel with ERROR_OCCURRED and
     * DOWNLOAD_UPDATES; the DOWNLOADING entry action receives that version.
     */
    private static final TriggerWithParameters1<Throwable, UpdateState, UpdateEvent> ERROR_TRIGGER = new TriggerWithParameters1<>(UpdateEvent.ERROR_OCCURRED, Throwable.class);
    private static final TriggerWithParameters1<String, UpdateState, UpdateEvent> DOWNLOAD_TRIGGER = new TriggerWithParameters1<>(UpdateEvent.DOWNLOAD_UPDATES, String.class);

    public AbstractComponentUpdate(PluginStore store,
                                   UpdateEngine engine,
                                   DownloadQueue downloadQueue,
                                   StateSummaryMapper summaryMapper) {
        this.engine = engine;
        this.downloadQueue = downloadQueue;
        this.summaryMapper = summaryMapper;
        this.downloads = new Downloads(store);
        // persistentState is an abstract hook called from the constructor, so a subclass must
        // answer it without relying on its own fields, which are not yet initialised. With
        // persistence the context and current state come from the store; otherwise both start
        // fresh in INITIAL.
        if (persistentState()) {
            PersistState state = new PersistState(store);
            this.context = state.getPersistedContext();
            this.stateMachine = setup(state);
        } else {
            this.context = new UpdateContext();
            this.stateMachine = setup(null);
        }
    }

    /**
     * Also runs from the constructor, so needsValidation and autoConfirm are asked before subclass
     * fields are initialised. Entry lambdas read the stateMachine field when they run, not now,
     * which is why they can refer to it before it is assigned.
     */
    protected StateMachine<UpdateState, UpdateEvent> setup(PersistState persistState) {
        StateMachineConfig<UpdateState, UpdateEvent> config = new StateMachineConfig<>();

        config.configure(UpdateState.ERROR)
                .permit(UpdateEvent.CHECK, UpdateState.CHECKING);

        /////////////////////////////////////////////////////
        /// INICJALNY STAN PLUGINU

        config.configure(UpdateState.INITIAL)
                .permit(UpdateEvent.CHECK, UpdateState.CHECKING)
                .onEntry(() -> {
                    // INITIAL's entry runs only on a transition into it, such as CANCEL from
                    // READY; the machine's constructor does not run entry actions, so a fresh
                    // start waits for check().
                    if (engine.isConfigured()) {
                        stateMachine.fire(UpdateEvent.CHECK);
                    }
                });

        /////////////////////////////////////////////////////
        /// SPRAWDZANIE WERSJI

        config.configure(UpdateState.CHECKING)
                .onEntry(new CheckAction())
                .permit(UpdateEvent.CHECK_NO_UPDATES, UpdateState.UP_TO_DATE)
                .permit(UpdateEvent.CHECK_UPDATES_AVAILABLE, UpdateState.UPDATES_AVAILABLE)
                .permit(UpdateEvent.CHECK_NO_CHANNEL, UpdateState.NO_UPDATES); //< wyjście ze stanu z informacją o niedostępności kanału, projektu
        // Entering here through APPLIED_NOT_NEWEST, after applying to a version that is not the
        // newest, calls check, which fires CHECK and queries the server again.
        config.configure(UpdateState.UPDATES_AVAILABLE)
                .onEntryFrom(UpdateEvent.APPLIED_NOT_NEWEST, this::check)
                .permit(UpdateEvent.CHECK, UpdateState.CHECKING)
                .permit(UpdateEvent.DOWNLOAD_UPDATES, UpdateState.DOWNLOADING)
                .permit(UpdateEvent.RESTORE_BACKUP, UpdateState.APPLYING_BACKUP);
        // Same re-check after an apply that reached the newest version.
        config.configure(UpdateState.UP_TO_DATE)
                .onEntryFrom(UpdateEvent.APPLIED_NEWEST, this::check)
                .permit(UpdateEvent.CHECK, UpdateState.CHECKING)
                .permit(UpdateEvent.DOWNLOAD_UPDATES, UpdateState.DOWNLOADING)
                .permit(UpdateEvent.RESTORE_BACKUP, UpdateState.APPLYING_BACKUP);
        config.configure(UpdateState.NO_UPDATES)
                .permit(UpdateEvent.CHECK, UpdateState.CHECKING);

        ////////////////////////////////////////////////////
        /// POBIERANIE PLIKÓW

        config.configure(UpdateState.DOWNLOADING)
                .onEntryFrom(DOWNLOAD_TRIGGER, new DownloadAction(), String.class)
                .permit(UpdateEvent.DOWNLOAD_COMPLETED, UpdateState.DOWNLOADED);

        // With validation, DOWNLOADED immediately fires APPLY into VALIDATING, whose result
        // chooses READY or VALIDATED_ERROR; from VALIDATED_ERROR the user may still CONFIRM and
        // apply, or CANCEL.
        if (needsValidation()) {
            config.configure(UpdateState.DOWNLOADED)
                    .onEntry(() -> stateMachine.fire(UpdateEvent.APPLY))
                    .permit(UpdateEvent.APPLY, UpdateState.VALIDATING);

            config.configure(UpdateState.VALIDATING)
                    .onEntry(new ValidateAction())
                    .permit(UpdateEvent.VALIDATION_SUCCESS, UpdateState.READY) //< wyjście ze stanu po pomyślnej walidacji odebrania
                    .permit(UpdateEvent.VALIDATION_ERROR, UpdateState.VALIDATED_ERROR);

            config.configure(UpdateState.VALIDATED_ERROR)
                    .permit(UpdateEvent.CONFIRM, UpdateState.APPLYING)
                    .permit(UpdateEvent.CANCEL, UpdateState.INITIAL); //< wyjście ze stanu po niepomyślnej walidacji odebrania
        } else {
            // bez walidacji: po pobraniu od razu gotowe do zastosowania
            config.configure(UpdateState.DOWNLOADED)
                    .onEntry(() -> stateMachine.fire(UpdateEvent.APPLY))
                    .permit(UpdateEvent.APPLY, UpdateState.READY);
        }

        ////////////////////////////////////////////////////
        /// OCZEKIWANIE NA WŁĄCZENIE

        config.configure(UpdateState.READY)
                .permit(UpdateEvent.CONFIRM, UpdateState.APPLYING)
                .permit(UpdateEvent.CANCEL, UpdateState.INITIAL); //< anulacja pakietu
        // configure returns the existing READY representation, so this adds an entry action that
        // confirms at once; applyAfter then stays as whatever the context already holds.
        if (autoConfirm()) {
            config.configure(UpdateState.READY)
                    .onEntry(() -> stateMachine.fire(UpdateEvent.CONFIRM));
        }

        ////////////////////////////////////////////////////
        /// UŻYWANIE UPDATE

        config.configure(UpdateState.APPLYING)
                .onEntry(new ApplyAction())
                .permit(UpdateEvent.APPLIED_POSTPONE, UpdateState.POSTPONED_UPDATE)
                .permit(UpdateEvent.APPLIED_NEWEST, UpdateState.UP_TO_DATE)
                .permit(UpdateEvent.APPLIED_NOT_NEWEST, UpdateState.UPDATES_AVAILABLE);

        // Leaving a postponed state, whether through CANCEL or ERROR_OCCURRED, calls
        // cancelPostponed.
        config.configure(UpdateState.POSTPONED_UPDATE)
                .onExit(new ExitPostponedAction())
                .permit(UpdateEvent.CANCEL, UpdateState.INITIAL);

        // ApplyBackupAction fires RESTORE_BACKUP again after rolling back, which moves on to
        // POSTPONED_BACKUP.
        config.configure(UpdateState.APPLYING_BACKUP)
                .onEntry(new ApplyBackupAction())
                .permit(UpdateEvent.RESTORE_BACKUP, UpdateState.POSTPONED_BACKUP);
        config.configure(UpdateState.POSTPONED_BACKUP)
                .onExit(new ExitPostponedAction())
                .permit(UpdateEvent.CANCEL, UpdateState.INITIAL);

        // Domyślne przejście do stanu ERROR
        for (UpdateState state : UpdateState.values()) {
            // Added after the other states so every state but ERROR gets the error exit; ERROR
            // keeps only CHECK, so error() and Action failures do nothing while already in ERROR.
            if (state != UpdateState.ERROR) {
                config.configure(state)
                        .permit(UpdateEvent.ERROR_OCCURRED, UpdateState.ERROR);
            }
        }

        // Konfiguracja specyficzna dla implementacji
        configureStateMachine(config);

        // Inicjalizacja stanu
        if (persistState != null) {
            // persistState serves as both state accessor and mutator, so every state change is
            // written back through PersistState.doIt.
            return new StateMachine<>(persistState.call(), persistState, persistState, config);
        } else {
            return new StateMachine<>(UpdateState.INITIAL, config);
        }
    }

    /**
     * Hook run after the common configuration and before the machine is built; empty by default.
     */
    protected void configureStateMachine(StateMachineConfig<UpdateState, UpdateEvent> config) {

    }

    @Override
    public Updates getUpdates() {
        // Built fresh on each call from the context and the current state; newestVersion is null
        // when the context has none.
        return Updates.builder()
                .name(getProjectName())
                .displayName(getProjectDisplayName())
                .channel(getChannelName())
                .currentVersion(getVersion())
                .newestVersion(context.getNewestVersion().orElse(null))
                .stateSummary(summaryMapper.summaryOf(state(), context))
                .state(state())
                .lastCheck(context.getLastCheck())
                .updates(context.getPatches())
                .pendingPatches(patchesToApply())
                .properties(context.getProperties())
                .build();
    }

    /**
     * Returns null, not an empty list, while no download has chosen patches.
     */
    private List<PendingPatch> patchesToApply() {
        if(context.getPatchesToApply() == null) {
            return null;
        } else {
            Patches patches = context.getPatches();

            return context.getPatchesToApply()
                    .stream()
                    .map(lookupPatch(patches))
                    .collect(Collectors.toList());
        }
    }

    private static Function<PatchMeta, PendingPatch> lookupPatch(Patches patches) {
        return meta -> {
            // UUID.fromString throws IllegalArgumentException for an id that is not UUID text.
            UUID patchId = UUID.fromString(meta.getPatchId());
            // Prefers the full patch from the latest check; a chosen patch missing from that list
            // falls back to its stored metadata alone.
            return patches.get(patchId)
                    .map(PendingPatch::from)
                    .orElseGet(() -> PendingPatch.from(meta));
        };
    }

    @Override
    public final UpdateState state() {
        return stateMachine.getState();
    }

    /**
     * Same guarded error trigger as Action's consumer, for subclasses to report failures outside
     * an action.
     */
    protected void error(Throwable error) {
        if (stateMachine.canFire(UpdateEvent.ERROR_OCCURRED)) {
            stateMachine.fire(ERROR_TRIGGER, error);
        }
    }

    protected abstract boolean needsValidation();

    protected abstract boolean autoConfirm();

    protected abstract boolean persistentState();

    protected abstract String getProjectName();

    protected abstract String getProjectDisplayName();

    protected abstract String getChannelName();

    protected abstract String getVersion();

    /**
     * The result picks the next trigger: true fires VALIDATION_SUCCESS, false fires
     * VALIDATION_ERROR.
     */
    protected abstract boolean validate(List<PatchMeta> patches, Downloads downloads);

    protected abstract boolean applyUpdates(List<PatchMeta> patches, Downloads downloads);

    protected abstract void applyRollback(Rollback rollback);

    protected abstract Patches getAvailablePatches(UpdateServerClient client);

    protected void cancelPostponed() {

    }

    protected Index readIndex(PatchMeta patch) {
        PluginStoreResource resource = downloads.patchArchive(patch);
        // Fails with a NullPointerException naming the patch when its archive is not in the store
        // yet.
        Preconditions.checkNotNull(resource, "Patch %s was not yet downloaded", patch);

        return Safe.withInputStream(resource, ArchiveUtils::readIndex);
    }

    @Override
    public void check() {
        // Silently ignored in states that do not permit CHECK, such as DOWNLOADING or APPLYING.
        if (stateMachine.canFire(UpdateEvent.CHECK)) {
            stateMachine.fire(UpdateEvent.CHECK);
        }
    }

    @Override
    public void updateTo(String version) {
        // In the common configuration only UP_TO_DATE and UPDATES_AVAILABLE permit this trigger;
        // elsewhere the call is ignored.
        if (stateMachine.canFire(UpdateEvent.DOWNLOAD_UPDATES)) {
            stateMachine.fire(DOWNLOAD_TRIGGER, version);
        }
    }

    @Override
    public void confirm(Date when) {
        if (stateMachine.canFire(UpdateEvent.CONFIRM)) {
            // Set before firing, so it is already in the context when APPLYING's entry runs; a
            // refused confirm leaves it unchanged.
            context.setApplyAfter(when);
            stateMachine.fire(UpdateEvent.CONFIRM);
        }
    }

    @Override
    public void cancel() {
        // No canFire guard here, unlike check; firing CANCEL from a state without it goes to the
        // library's unhandled-trigger handling.
        stateMachine.fire(UpdateEvent.CANCEL);
    }

    @Override
    public void rollback(Rollback rollback) {
        // Stored before firing because ApplyBackupAction reads it from the context on entering
        // APPLYING_BACKUP.
        context.setRollback(rollback);
        stateMachine.fire(UpdateEvent.RESTORE_BACKUP);
    }

    /**
     * Base for entry actions: failures become ERROR_OCCURRED when the current state still permits
     * it.
     */
    protected abstract class Action extends AbstractAction {
        public Action() {
            super(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable error) {
                    if (stateMachine.canFire(UpdateEvent.ERROR_OCCURRED)) {
                        stateMachine.fire(ERROR_TRIGGER, error);
                    }
                }
            });
        }
    }

    /**
     * Entered through CHECK; ends by firing CHECK_NO_CHANNEL, CHECK_UPDATES_AVAILABLE or
     * CHECK_NO_UPDATES, unless an exception sends it to ERROR.
     */
    private class CheckAction extends Action {
        @Override
        protected void run(UpdateState from, UpdateState to, UpdateEvent trigger) {
            UpdateServerClient client = engine.getClient();
            // Stamped before contacting the server, so lastCheck advances even when the check then
            // fails.
            context.setLastCheck(new Date());

            log.info("Checking for updates {}@{}:{}", getProjectName(), getChannelName(), getVersion());
            Project project = findProject(client);
            if (project == null) {
                log.info("Project {} not found", getProjectName());
                stateMachine.fire(UpdateEvent.CHECK_NO_CHANNEL);
                return;
            }

            // A missing project and a missing channel both lead to NO_UPDATES.
            if (!project.getChannels().contains(getChannelName())) {
                log.info("Channel {} not found in project {}", getChannelName(), getProjectName());
                stateMachine.fire(UpdateEvent.CHECK_NO_CHANNEL);
                return;
            }

            // Replaces the patch list from the previous check; the choice below depends only on
            // whether it has any.
            context.setPatches(getAvailablePatches(client));

            // sprawdzam czy mam patch do aktualizacji
            if (context.getPatches().hasAny()) {
                stateMachine.fire(UpdateEvent.CHECK_UPDATES_AVAILABLE); //stan updateAvailable...
            } else {
                stateMachine.fire(UpdateEvent.CHECK_NO_UPDATES); // brak wersji do zaktualizowania
            }
        }

        /**
         * Linear search by exact name; the first match wins and null means none.
         */
        private Project findProject(UpdateServerClient client) {
            for (Project project : client.projects().getProjects()) {
                if (project.getName().equals(getProjectName())) {
                    return project;
                }
            }
            return null;
        }
    }

    /**
     * Implements Action1<String> instead of extending Action because the entry is registered with
     * DOWNLOAD_TRIGGER and receives its version; it handles its own errors with the same guarded
     * ERROR trigger.
     */
    private class DownloadAction implements Action1<String> {

        @Override
        public void doIt(String version) {
            try {
                List<Patch> patches = context.getPatches().neededFor(version);
                // An empty result for the requested version aborts into ERROR through the catch
                // below.
                if (patches.isEmpty()) {
                    throw new IllegalStateException("No patch to version [" + version + "] found");
                }

                // Version and chosen patches are recorded before downloading, so they remain in
                // the context even if the download fails.
                context.setVersion(version);
                context.setPatchesToApply(patches.stream()
                        .map(patch -> new PatchMeta(patch.getId().toString(), patch.getFromVersion(), patch.getToVersion()))
                        .collect(Collectors.toList()));

                Download download = downloadQueue.schedule(patches, engine.getClient());
                // Blocks the firing thread until the download finishes; DOWNLOAD_COMPLETED is
                // fired only after that.
                download.await();
                stateMachine.fire(UpdateEvent.DOWNLOAD_COMPLETED);
            } catch (Throwable t) {
                log.error("Error when downloading updates", t);
                if (stateMachine.canFire(UpdateEvent.ERROR_OCCURRED)) {
                    stateMachine.fire(ERROR_TRIGGER, t);
                }
            }
        }
    }

    /**
     * Uses the plain stateless4j Action with its own catch, so a throwing validate goes to ERROR
     * while a false result goes to VALIDATED_ERROR.
     */
    private class ValidateAction implements com.github.oxo42.stateless4j.delegates.Action {

        @Override
        public void doIt() {
            try {
                if (validate(context.getPatchesToApply(), downloads)) {
                    stateMachine.fire(UpdateEvent.VALIDATION_SUCCESS);
                } else {
                    stateMachine.fire(UpdateEvent.VALIDATION_ERROR);
                }
            } catch (Throwable t) {
                log.error("Error when validating update", t);
                if (stateMachine.canFire(UpdateEvent.ERROR_OCCURRED)) {
                    stateMachine.fire(ERROR_TRIGGER, t);
                }
            }
        }
    }

    private class ApplyAction extends Action {
        @Override
        protected void run(UpdateState from, UpdateState to, UpdateEvent trigger) {
            // Only a false result moves on here; when applyUpdates returns true no trigger is
            // fired and the machine stays in APPLYING.
            if (!applyUpdates(context.getPatchesToApply(), downloads)) {
                // Compares the version after applying with the newest seen at the last check: 2.1
                // against 2.1 fires APPLIED_NEWEST to UP_TO_DATE, 2.1 against 2.3 fires
                // APPLIED_NOT_NEWEST to UPDATES_AVAILABLE, and no newest (null) also gives
                // APPLIED_NOT_NEWEST.
                if (getVersion().equals(context.getNewestVersion().orElse(null))) {
                    stateMachine.fire(UpdateEvent.APPLIED_NEWEST);
                } else {
                    stateMachine.fire(UpdateEvent.APPLIED_NOT_NEWEST);
                }
            }
        }
    }

    private class ApplyBackupAction extends Action {
        @Override
        protected void run(UpdateState from, UpdateState to, UpdateEvent trigger) {
            // Uses the rollback stored by rollback() before the trigger was fired.
            applyRollback(context.getRollback());
            stateMachine.fire(UpdateEvent.RESTORE_BACKUP);
        }
    }

    private class ExitPostponedAction extends Action {
        @Override
        protected void run(UpdateState from, UpdateState to, UpdateEvent trigger) {
            cancelPostponed();
        }
    }
}
