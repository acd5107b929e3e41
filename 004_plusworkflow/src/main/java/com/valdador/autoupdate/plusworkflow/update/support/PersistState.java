/*
 * Keeps the update state machine's current state and its UpdateContext as JSON in the plugin store
 * under the key "state", acting as the machine's state accessor (call) and mutator (doIt). The
 * record is loaded once at construction. Each state change then updates the in-memory copy and
 * rewrites the stored one.
 */
package com.valdador.autoupdate.plusworkflow.update.support;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.delegates.Func;
import com.valdador.autoupdate.plusworkflow.update.UpdateState;
import com.valdador.autoupdate.plusworkflow.util.Safe;
import com.valdador.plugin.framework.PluginStore;
import com.valdador.plugin.framework.PluginStoreResource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.EnumSet;

import lombok.SneakyThrows;

public class PersistState implements Func<UpdateState>, Action1<UpdateState> {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private final PluginStore store;
    private Serialized state;

    public PersistState(PluginStore store) {
        this.store = store;
        // Loaded once here; later reads are served from memory.
        this.state = load();
    }

    public UpdateContext getPersistedContext() {
        return this.state.context;
    }

    @Override
    public void doIt(UpdateState newState) {
        // The in-memory state always changes; the store keeps it only for the two postponed
        // states.
        this.state.state = newState;
        persist();
    }

    @Override
    public UpdateState call() {
        return this.state.state;
    }

    @SneakyThrows
    private void persist() {
        // Only the postponed states survive a restart; any other state is stored as a fresh start,
        // so a postponed state that was left does not come back.
        EnumSet<UpdateState> persistent = EnumSet.of(UpdateState.POSTPONED_BACKUP, UpdateState.POSTPONED_UPDATE);
        // Entering POSTPONED_UPDATE stores the real context and state; moving on to INITIAL then
        // stores a default record with an empty context, replacing the postponed data in the
        // store.
        Serialized stored = persistent.contains(this.state.state) ? this.state : new Serialized();
        byte[] bytes = OBJECT_MAPPER.writeValueAsBytes(stored);
        this.store.store("state", new ByteArrayInputStream(bytes), true);

    }

    @SneakyThrows
    private Serialized load() {
        PluginStoreResource resource = this.store.read("state");
        // A missing resource yields a fresh record, and a fresh record is also passed to safeNoLog
        // as the fallback for a failed read.
        return resource == null ? new Serialized() : Safe.safeNoLog(() -> {
            try (InputStream in = resource.getInputStream()) {
                return OBJECT_MAPPER.readValue(in, Serialized.class);
            }
        }, new Serialized());
    }

    /**
     * Unknown JSON properties are ignored, so extra fields in a stored record do not make loading
     * fail.
     */
    @JsonIgnoreProperties(
            ignoreUnknown = true
    )
    private static class Serialized {
        UpdateContext context;
        UpdateState state;

        /**
         * Jackson uses this no-argument constructor, so fields absent from the JSON keep these
         * defaults.
         */
        public Serialized() {
            this.context = new UpdateContext();
            this.state = UpdateState.INITIAL;
        }

        public UpdateContext getContext() {
            return this.context;
        }

        public UpdateState getState() {
            return this.state;
        }

        public void setContext(final UpdateContext context) {
            this.context = context;
        }

        public void setState(final UpdateState state) {
            this.state = state;
        }
    }
}
