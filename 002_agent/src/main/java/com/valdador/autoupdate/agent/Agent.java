/*
 * Starts the agent as a Spring Boot application and builds its HTTP client layer. One Retrofit
 * instance is built from three configured properties: server address, API token and environment.
 * It backs three endpoint proxies that other beans inject. Each call made through those proxies
 * passes through the overridden newCall below, so authentication and environment tagging happen in
 * one place and no endpoint interface has to declare them.
 */
package com.valdador.autoupdate.agent;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.autoupdate.agent.server.api.EventEndpoint;
import com.valdador.autoupdate.agent.server.api.PatchEndpoint;
import com.valdador.autoupdate.agent.server.api.UpdateEndpoint;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

@SpringBootApplication
public class Agent {

	@Value("${update.server.address}")
	private String updateServerAddress;

	@Value("${update.client.apiToken}")
	private String clientApiToken;

	@Value("${update.client.env}")
	private String clientEnv;

	public static void main(String[] args) {
		SpringApplication.run(Agent.class, args);
	}

	@Bean
	public Retrofit retrofit() {
		// Unknown JSON fields are ignored, so a server response that carries extra properties
		// still deserializes instead of failing the call.
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return new Retrofit.Builder()
				.baseUrl(updateServerAddress)
				.addConverterFactory(JacksonConverterFactory.create(mapper))
				.callFactory(new OkHttpClient() {
					// every request carries the client token header and the client environment parameter
					@Override
					public Call newCall(Request request) {
						// OkHttp requests are immutable, so a modified copy is built;
						// addQueryParameter appends, so an endpoint that already sends clientEnv
						// would produce the parameter twice.
						Request authenticated = request.newBuilder()
								.addHeader("X-Auth-Token", clientApiToken)
								.url(request.url()
										.newBuilder()
										.addQueryParameter("clientEnv", clientEnv)
										.build())
								.build();
						return super.newCall(authenticated);
					}
				})
				.build();
	}

	@Bean
	public UpdateEndpoint updateEndpoint(Retrofit retrofit) {
		// Each proxy is created from the same Retrofit bean, so all of them share the
		// header-adding call factory and the lenient mapper.
		return retrofit.create(UpdateEndpoint.class);
	}

	@Bean
	public PatchEndpoint patchEndpoint(Retrofit retrofit) {
		return retrofit.create(PatchEndpoint.class);
	}

	@Bean
	public EventEndpoint eventEndpoint(Retrofit retrofit) {
		return retrofit.create(EventEndpoint.class);
	}

}
