/*
 * Base for API wrappers; creates the Retrofit proxy for the endpoint interface once, at
 * construction.
 */
package com.valdador.autoupdate.server.client.api;

import retrofit2.Retrofit;

abstract class Api<T> {
    
    final Retrofit retrofit;
    final T endpoint;

    Api(Class<T> endpointClass, Retrofit retrofit) {
        this.retrofit = retrofit;
        this.endpoint = retrofit.create(endpointClass);
    }
    
}
