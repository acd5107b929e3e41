package com.valdador.autoupdate.server.client;

import java.net.URI;

import lombok.Builder;
import lombok.Value;

/**
 * Who a client is and where its update server is.
 */
@Value
@Builder
public class Identity {

    URI serviceUrl;
    ApiToken apiToken;
    /**
     * May be left out, as for a client built without environment.
     */
    Environment environment;
}
