/*
 * Lombok data holder for the newest patch plus lists of newer and older patches.
 */
package com.valdador.autoupdate.server.client.api;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class AvailablePatches {

    private Patch newest;
    
    private List<Patch> newer = new ArrayList<>();
    private List<Patch> older = new ArrayList<>();
    
}
