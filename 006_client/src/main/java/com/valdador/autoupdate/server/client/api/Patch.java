/*
 * The update server's JSON description of one patch: its id, version step, upload time, checksum
 * and properties.
 */
package com.valdador.autoupdate.server.client.api;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Data;

@Data
public class Patch {

    private UUID id;
    private String fromVersion;
    private String toVersion;
    private Date uploaded;
    private String checksum;
    /**
     * Starts empty, so it is never null when the JSON omits it.
     */
    private Map<String, String> properties = new HashMap<>();
}
