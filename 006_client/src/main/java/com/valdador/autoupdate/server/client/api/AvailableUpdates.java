/*
 * Holds the newest version and its patches; an empty patch list means no updates.
 */
package com.valdador.autoupdate.server.client.api;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class AvailableUpdates {

    private String newestVersion;
    private List<Patch> patches = new ArrayList<>();

    public boolean hasUpdates() {
        return !patches.isEmpty();
    }
    
}
