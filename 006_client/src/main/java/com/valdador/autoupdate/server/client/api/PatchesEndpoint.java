/*
 * Downloads a patch by UUID; @Streaming leaves the body unbuffered, so the caller must read and
 * close it.
 */
package com.valdador.autoupdate.server.client.api;

import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface PatchesEndpoint {
    
    @GET("patches/download/{uuid}")
    @Streaming
    Call<ResponseBody> download(@Path("uuid") UUID uuid);
    
}
