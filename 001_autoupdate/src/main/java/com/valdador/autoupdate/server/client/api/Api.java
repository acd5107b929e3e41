package com.valdador.autoupdate.server.client.api;

import retrofit2.Retrofit;

/**
 * Base for API groups; the Retrofit proxy for T is built once here and shared by subclass calls.
 */
abstract class Api<T> {

	final Retrofit retrofit;
	final T endpoint;

	Api(Class<T> endpointClass, Retrofit retrofit) {
		this.retrofit = retrofit;
		endpoint = retrofit.create(endpointClass);
	}
}
