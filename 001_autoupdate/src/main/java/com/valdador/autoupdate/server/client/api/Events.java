package com.valdador.autoupdate.server.client.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.UUID;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

@Slf4j
public class Events extends Api<EventsEndpoint> {

	public Events(Retrofit retrofit) {
		super(EventsEndpoint.class, retrofit);
	}

	private final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Each event call blocks until the server answers and throws rather than returning a status.
	 */
	public void updateSuccess(UUID patch, EventData eventData) {
		send(endpoint.updateSuccess(patch, serialize(eventData)));
	}

	public void updateError(UUID patch, EventData eventData) {
		send(endpoint.updateError(patch, serialize(eventData)));
	}

	public void rollbackSuccess(UUID patch, EventData eventData) {
		send(endpoint.rollbackSuccess(patch, serialize(eventData)));
	}

	public void rollbackError(UUID patch, EventData eventData) {
		send(endpoint.rollbackError(patch, serialize(eventData)));
	}

	/**
	 * Jackson errors surface unchecked, so a bad EventData fails before any request is sent.
	 */
	@SneakyThrows
	private String serialize(EventData eventData) {
		return objectMapper.writeValueAsString(eventData);
	}

	/**
	 * Runs the call synchronously on the calling thread; any non-2xx status becomes an
	 * ApiException, and IO failures propagate unchecked via SneakyThrows.
	 */
	@SneakyThrows
	private void send(Call<Void> call) {
		Response<Void> response = call.execute();
		if (!response.isSuccessful()) {
			throw new ApiException("Failed to send event", response);
		}
	}

}
