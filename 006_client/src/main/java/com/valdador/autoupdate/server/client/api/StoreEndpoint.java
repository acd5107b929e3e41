/*
 * Declares the Retrofit calls for the store: a GET listing products, a POST sending client
 * capabilities for one plugin by id, and a POST of criteria returning several plugins.
 */
package com.valdador.autoupdate.server.client.api;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

interface StoreEndpoint {

    @GET("store")
    Call<List<Product>> list();

    @POST("store/plugins/{pluginId}")
    Call<Plugin> get(@Path("pluginId") ProjectId pluginId, @Body StoreCriteria.ClientCapabilities capabilities);

    /**
     * Streaming keeps Retrofit from buffering the whole response body in memory.
     */
    @Streaming @POST("store/plugins")
    @Deprecated
    Call<List<Plugin>> getPlugins(@Body StoreCriteria criteria);
}
