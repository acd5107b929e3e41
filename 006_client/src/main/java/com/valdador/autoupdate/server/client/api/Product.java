package com.valdador.autoupdate.server.client.api;

import lombok.Data;

/**
 * An entry of the store's list.
 */
@Data
public class Product {

    /**
     * Only the key of an entry is kept here.
     */
    private String key;
}
