package com.valdador.autoupdate.server.client.api;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.With;

/**
 * A plug-in of the store: its version, the newest one, where its content is, and the requirements
 * the client could not meet.
 */
@Data
@With
@NoArgsConstructor
@AllArgsConstructor
public class Plugin {

    private String key;
    private String version;
    private String newestVersion;
    private URI content;
    /**
     * Starts empty, but JSON may still set it to null.
     */
    private List<Unresolved> unresolved = new ArrayList<>();

    /**
     * Compatible when nothing it requires is left unresolved.
     */
    public boolean isCompatible() {
        // A null list counts as compatible, the same as an empty one.
        return unresolved == null || unresolved.isEmpty();
    }

    /**
     * One requirement the client could not meet, by id and version.
     */
    @Data
    public static class Unresolved {
        private String id;
        private String version;
    }
}
