/*
 * Adapts a subclass's run method into a stateless4j transition action. doIt unpacks the transition
 * into source, destination and trigger and calls run. On any Throwable it logs the transition with
 * the failing class name and hands the error to the consumer given at construction.
 */
package com.valdador.autoupdate.plusworkflow.update.support;

import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.transitions.Transition;
import com.valdador.autoupdate.plusworkflow.update.UpdateEvent;
import com.valdador.autoupdate.plusworkflow.update.UpdateState;
import com.valdador.autoupdate.plusworkflow.util.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public abstract class AbstractAction implements Action1<Transition<UpdateState, UpdateEvent>> {

    private final Consumer<Throwable> onError;

    @Override
    public final void doIt(Transition<UpdateState, UpdateEvent> transition) {
        try {
            run(transition.getSource(), transition.getDestination(), transition.getTrigger());
        } catch (Throwable t) {
            log.error("Transition {}->{} (with {}) failed with error on [{}]",
                    transition.getSource(),
                    transition.getDestination(),
                    transition.getTrigger(),
                    getClass().getName(),
                    t);
            // Errors on a transition into ERROR are only logged, so the consumer is never invoked
            // from the error path itself.
            if (transition.getDestination() != UpdateState.ERROR) {
                this.onError.accept(t);
            }
        }
    }

    protected abstract void run(UpdateState from, UpdateState to, UpdateEvent trigger);
}
