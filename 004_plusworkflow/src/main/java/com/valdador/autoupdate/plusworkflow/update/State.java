/*
 * Immutable snapshot holding the Config, whether configuration is done, and an Updates value per
 * key; @Wither returns changed copies.
 */
package com.valdador.autoupdate.plusworkflow.update;

import com.valdador.autoupdate.plusworkflow.config.Config;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.experimental.Wither;

@Value
@Wither
@AllArgsConstructor
@Builder
public class State {

    Config config;
    boolean configured;
    Map<String, Updates> updates;
}
