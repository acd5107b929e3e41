/*
 * Fetches all projects, with the response body converted into a list by Retrofit's converter.
 */
package com.valdador.autoupdate.server.client.api;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;

public interface ProjectsEndpoint {
    
    @GET("projects")
    @Streaming
    Call<List<Project>> getProjects();

}
