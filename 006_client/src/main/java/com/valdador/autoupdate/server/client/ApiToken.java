package com.valdador.autoupdate.server.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Value;

/**
 * The token a client sends as X-Auth-Token; in JSON it is the plain token text.
 */
@Value(staticConstructor = "of")
public class ApiToken {

    String token;

    /**
     * Lets JSON read a bare string as a token, the reverse of the JsonValue getter.
     */
    @JsonCreator
    static ApiToken fromJson(String token) {
        return of(token);
    }

    @JsonValue
    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        // Masks the token, so any text built from toString never shows it.
        return "ApiToken(****)";
    }
}
