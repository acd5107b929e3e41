package com.valdador.autoupdate.server.client.api;

import com.valdador.autoupdate.server.client.ApiToken;

import lombok.Data;

/**
 * A client the server registered, with the token it authenticates by.
 */
@Data
public class Client {

    /**
     * Read from the trial reply, whose apiToken field is the bare token string.
     */
    private ApiToken apiToken;
}
