package com.valdador.autoupdate.server.client.api;

import retrofit2.Retrofit;

/**
 * The plug-in store of the update server.
 */
public class Store extends Api<StoreEndpoint> {

    /**
     * Binds StoreEndpoint to the given Retrofit and adds no calls of its own.
     */
    public Store(Retrofit retrofit) {
        super(StoreEndpoint.class, retrofit);
    }
}
