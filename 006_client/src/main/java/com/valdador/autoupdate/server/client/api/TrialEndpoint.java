/*
 * A Retrofit POST with no body that registers a trial and returns the resulting Client.
 */
package com.valdador.autoupdate.server.client.api;

import retrofit2.Call;
import retrofit2.http.POST;

public interface TrialEndpoint {

    @POST("trial")
    Call<Client> registerTrial();
}
