package com.valdador.autoupdate.server.client;

import com.valdador.autoupdate.server.client.api.Events;
import com.valdador.autoupdate.server.client.api.Patches;
import com.valdador.autoupdate.server.client.api.Projects;
import com.valdador.autoupdate.server.client.api.Store;
import com.valdador.autoupdate.server.client.api.TrialRegistration;
import com.valdador.autoupdate.server.client.api.Updates;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;

/**
 * Client for the update server. It shares one Retrofit instance across all API groups, and every
 * request goes through AuthInterceptor.
 */
public class UpdateServerClient {

    private final ApiToken apiToken;
    private final Environment environment;
    private Retrofit retrofit;

    private Updates updates;
    private Patches patches;
    private Events events;
    private Projects projects;
    private TrialRegistration trialRegistration;
    private Store store;


    private UpdateServerClient(URI updateServerAddress, ApiToken apiToken, Environment environment) {
        // A null address falls back to the default server, so builder().build() with no settings
        // still produces a working client.
        URI target = Optional.ofNullable(updateServerAddress)
                .orElseGet(() -> URI.create("https://updates.example"));
        this.apiToken = apiToken;
        this.environment = environment;

        // The interceptor is an inner class and reads the token and environment from this
        // instance, so both fields must be set before the first request. They are assigned above.
        this.retrofit = new RetrofitFactory().create(target, new AuthInterceptor());
        this.updates = new Updates(retrofit);
        this.patches = new Patches(retrofit);
        this.events = new Events(retrofit);
        this.projects = new Projects(retrofit);
        this.trialRegistration = new TrialRegistration(retrofit);
        this.store = new Store(retrofit);
    }


    public static UpdateServerClient create() {
        return builder().build();
    }


    /**
     * The identity's service URL may be null, and the default address then applies as described
     * above.
     */
    public static UpdateServerClient create(Identity identity) {
        return builder()
                .updateServerAddress(identity.getServiceUrl())
                .apiToken(identity.getApiToken())
                .environment(identity.getEnvironment())
                .build();
    }

    private static UpdateServerClient create(URI updateServerAddress, ApiToken apiToken, Environment environment) {
        return new UpdateServerClient(updateServerAddress, apiToken, environment);
    }

    public static UpdateServerClientBuilder builder() {
        return new UpdateServerClientBuilder();
    }

    public ApiToken apiToken() {
        return apiToken;
    }

    public Environment environment() {
        return environment;
    }

    public Retrofit retrofit() {
        return retrofit;
    }

    public Updates updates() {
        return updates;
    }

    public Patches patches() {
        return patches;
    }

    public Events events() {
        return events;
    }

    public Projects projects() {
        return projects;
    }

    public TrialRegistration trialRegistration() {
        return trialRegistration;
    }

    public Store store() {
        return store;
    }

    private class AuthInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request.Builder request = chain.request().newBuilder();
            HttpUrl.Builder url = chain.request().url().newBuilder();
            // The token header and the clientEnv query parameter are each added only when their
            // value is present. Without a token, requests go out unauthenticated.
            if (apiToken != null) {
                request.addHeader("X-Auth-Token", apiToken.getToken());
            }
            if (environment != null) {
                url.addQueryParameter("clientEnv", environment.getEnv());
            }
            // The request URL is rebuilt from the original in every case, so the query parameter
            // is added on top of any parameters already there.
            return chain.proceed(request.url(url.build()).build());
        }
    }

    public static class UpdateServerClientBuilder {
        private URI updateServerAddress;
        private ApiToken apiToken;
        private Environment environment;

        UpdateServerClientBuilder() {
        }

        public UpdateServerClientBuilder updateServerAddress(URI updateServerAddress) {
            this.updateServerAddress = updateServerAddress;
            return this;
        }

        public UpdateServerClientBuilder apiToken(ApiToken apiToken) {
            this.apiToken = apiToken;
            return this;
        }

        public UpdateServerClientBuilder environment(Environment environment) {
            this.environment = environment;
            return this;
        }

        public UpdateServerClient build() {
            return UpdateServerClient.create(updateServerAddress, apiToken, environment);
        }

        @Override
        public String toString() {
            // The output includes apiToken as produced by ApiToken's own toString.
            return "UpdateServerClient.UpdateServerClientBuilder(updateServerAddress=" + this.updateServerAddress + ", apiToken=" + this.apiToken + ", environment=" + this.environment + ")";
        }
    }
}
