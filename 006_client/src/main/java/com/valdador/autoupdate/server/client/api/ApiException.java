package com.valdador.autoupdate.server.client.api;

import retrofit2.Response;

/**
 * A non-2xx answer of the update server.
 */
public class ApiException extends RuntimeException {

    public ApiException(String message, Response<?> response) {
        // For example: Error downloading patch X [STATUS_CODE: 404].
        super(message + " [STATUS_CODE: " + response.code() + "]");
    }
}
