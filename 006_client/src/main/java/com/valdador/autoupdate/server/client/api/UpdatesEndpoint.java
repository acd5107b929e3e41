/*
 * Retrofit declarations of the two update checks. Project and channel fill the path, and the
 * client's current version goes as the version query parameter.
 */
package com.valdador.autoupdate.server.client.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UpdatesEndpoint {

    @GET("updates/{project}/{channel}/check")
    Call<AvailableUpdates> checkNewest(@Path("project") String project, @Path("channel") String channel,
            @Query("version") String version);

    @GET("updates/{project}/{channel}/checkAll")
    Call<AvailablePatches> checkAll(@Path("project") String project, @Path("channel") String channel,
            @Query("version") String version);
}
