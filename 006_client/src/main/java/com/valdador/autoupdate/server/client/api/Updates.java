/*
 * Runs update checks: each public method builds an UpdatesEndpoint call from project, channel and
 * version, and hands it to call. call executes it synchronously and returns the parsed body.
 */
package com.valdador.autoupdate.server.client.api;

import java.util.function.Supplier;

import lombok.SneakyThrows;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class Updates extends Api<UpdatesEndpoint> {

    public Updates(Retrofit retrofit) {
        super(UpdatesEndpoint.class, retrofit);
    }

    public AvailablePatches checkAll(String project, String channel, String version) {
        return call(() -> endpoint.checkAll(project, channel, version));
    }

    public AvailableUpdates checkNewest(String project, String channel, String version) {
        return call(() -> endpoint.checkNewest(project, channel, version));
    }

    /**
     * A non-success status becomes a RuntimeException carrying the request URL, the status code
     * and the error body text. SneakyThrows lets IOException from execute escape unchecked.
     */
    @SneakyThrows
    private <T> T call(Supplier<Call<T>> call) {
        Response<T> response = call.get().execute();
        if (!response.isSuccessful()) {
            throw new RuntimeException("Error retrieving available updates from " + response.raw().request().url() + " [STATUS_CODE: " + response.code() + "]::" + response.errorBody().string());
        }
        return response.body();
    }

}
