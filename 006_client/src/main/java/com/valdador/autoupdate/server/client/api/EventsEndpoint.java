/*
 * Retrofit description of the four event calls: each POSTs a form-encoded body whose data field
 * holds the JSON string, with the patch UUID in the patchId query parameter. Paths are relative
 * and resolve against the Retrofit base URL.
 */
package com.valdador.autoupdate.server.client.api;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface EventsEndpoint {
    
    @FormUrlEncoded
    @POST("events/update/success")
    Call<Void> updateSuccess(@Query("patchId") UUID patch, @Field("data") String data);
    
    @FormUrlEncoded
    @POST("events/update/error")
    Call<Void> updateError(@Query("patchId") UUID patch, @Field("data") String data);
    
    @FormUrlEncoded
    @POST("events/rollback/success")
    Call<Void> rollbackSuccess(@Query("patchId") UUID patch, @Field("data") String data);
    
    @FormUrlEncoded
    @POST("events/rollback/error")
    Call<Void> rollbackError(@Query("patchId") UUID patch, @Field("data") String data);
    
}
