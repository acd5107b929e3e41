/*
 * Retrofit interface for telling the server how an update or a rollback of a patch ended. Each of
 * the four calls POSTs a form-encoded field named data to its own events path, and sends the patch
 * id as a query parameter.
 */
package com.valdador.autoupdate.agent.server.api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface EventEndpoint {

    @POST("events/update/success")
    @FormUrlEncoded
    Call<Void> updateSuccess(@Query("patchId") String patchId, @Field("data") String data);

    @POST("events/update/error")
    @FormUrlEncoded
    Call<Void> updateError(@Query("patchId") String patchId, @Field("data") String data);

    @POST("events/rollback/success")
    @FormUrlEncoded
    Call<Void> rollbackSuccess(@Query("patchId") String patchId, @Field("data") String data);

    @POST("events/rollback/error")
    @FormUrlEncoded
    Call<Void> rollbackError(@Query("patchId") String patchId, @Field("data") String data);
}
