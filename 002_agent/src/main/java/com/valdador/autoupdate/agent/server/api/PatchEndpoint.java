/*
 * Retrofit call that downloads a patch by uuid. @Streaming leaves the response body unbuffered so
 * the caller can read it as a stream.
 */
package com.valdador.autoupdate.agent.server.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface PatchEndpoint {

    @GET("patches/download/{uuid}")
    @Streaming
    Call<ResponseBody> download(@Path("uuid") String uuid);
}
