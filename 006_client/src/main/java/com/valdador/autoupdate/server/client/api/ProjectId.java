package com.valdador.autoupdate.server.client.api;

import lombok.Value;

/**
 * A project's id as it goes into a request path.
 */
@Value(staticConstructor = "of")
public class ProjectId {

    String id;

    /**
     * Gives the bare id, so it goes into a path unchanged.
     */
    @Override
    public String toString() {
        return id;
    }
}
