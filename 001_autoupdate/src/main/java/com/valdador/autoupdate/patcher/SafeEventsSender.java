/*
 * Each public method wraps its Events call in a Runnable and passes it, with an event name for the
 * log, to send(), which runs it at once on the caller's thread.
 */
package com.valdador.autoupdate.patcher;

import com.valdador.autoupdate.server.client.api.EventData;
import com.valdador.autoupdate.server.client.api.Events;

import java.util.UUID;

import lombok.AllArgsConstructor;

/**
 * Sends events to the update server; a failure to send is logged and never stops the patcher.
 */
@AllArgsConstructor
public class SafeEventsSender {

    private final Events events;

    public void updateSuccess(UUID patch, EventData data) {
        send("updateSuccess", patch, () -> events.updateSuccess(patch, data));
    }

    public void updateError(UUID patch, EventData data) {
        send("updateError", patch, () -> events.updateError(patch, data));
    }

    public void rollbackSuccess(UUID patch, EventData data) {
        send("rollbackSuccess", patch, () -> events.rollbackSuccess(patch, data));
    }

    public void rollbackError(UUID patch, EventData data) {
        send("rollbackError", patch, () -> events.rollbackError(patch, data));
    }

    private void send(String event, UUID patch, Runnable send) {
        try {
            send.run();
        } catch (Throwable t) {
            // This catches Throwable rather than Exception, so even Errors end here; t comes last
            // among the arguments, so Logger prints its stack trace under the warning.
            Logger.warn("Could not send %s event of patch %s: %s", event, patch, t);
        }
    }
}
