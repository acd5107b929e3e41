/*
 * Retrofit interface that asks the server for an UpdatePlan. The project and channel go in the
 * path, and the given version goes as a query parameter.
 */
package com.valdador.autoupdate.agent.server.api;

import com.valdador.autoupdate.agent.server.UpdatePlan;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UpdateEndpoint {

    @GET("updates/{project}/{channel}/check")
    Call<UpdatePlan> checkNewest(@Path("project") String projectName,
                                 @Path("channel") String channelName,
                                 @Query("version") String version);

}
