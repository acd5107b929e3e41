/*
 * Fetches the project list with a blocking Retrofit call and returns the decoded list on a 2xx
 * status.
 */
package com.valdador.autoupdate.server.client.api;

import java.util.List;

import lombok.SneakyThrows;

import retrofit2.Response;
import retrofit2.Retrofit;

public class Projects extends Api<ProjectsEndpoint> {

	public Projects(Retrofit retrofit) {
		super(ProjectsEndpoint.class, retrofit);
	}

	@SneakyThrows
	public List<Project> getProjects() {
		Response<List<Project>> projects = endpoint.getProjects().execute();
		// Any non-2xx status throws with the URL, status code and error body; @SneakyThrows lets
		// the IOException from reading that body escape unchecked.
		if (!projects.isSuccessful()) {
			throw new RuntimeException(
					"Error retrieving projects from " + projects.raw().request().url() + " [STATUS_CODE: "
							+ projects.code() + "]::" + projects.errorBody().string());
		}
		return projects.body();
	}

}
