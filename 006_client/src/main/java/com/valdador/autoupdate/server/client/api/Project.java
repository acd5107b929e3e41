package com.valdador.autoupdate.server.client.api;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A project the client may update, with the names of its channels.
 */
@Data
public class Project {

    private String name;
    /**
     * Channel names, for example stable and beta. Empty, not null, when absent.
     */
    private List<String> channels = new ArrayList<>();
}
