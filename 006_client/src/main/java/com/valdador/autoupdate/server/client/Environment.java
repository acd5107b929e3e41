package com.valdador.autoupdate.server.client;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The client's environment, sent as the clientEnv parameter of every request.
 */
@Value
@Builder
@Jacksonized
public class Environment {

    /**
     * Sent as clientEnv. The server writes it into the events log.
     */
    String env;
}
