/*
 * Maps an update state to a localized summary by asking the plugin for the message keyed
 * "state.summary." plus the state's enum name.
 */
package com.valdador.autoupdate.plusworkflow.update.support;

import com.valdador.autoupdate.plusworkflow.update.UpdateState;
import com.valdador.plugin.framework.Plugin;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class StateSummaryMapper {

    private final Plugin plugin;

    public String summaryOf(UpdateState state, UpdateContext context) {
        // READY looks up state.summary.READY; the context argument is not consulted.
        return plugin.getMessage("state.summary." + state.name());
    }
}
