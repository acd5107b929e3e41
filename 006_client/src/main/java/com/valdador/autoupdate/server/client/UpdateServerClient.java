/*
 * Builds a client for the update server: one Retrofit instance, set up with an authentication
 * interceptor, is shared by six API wrappers that callers reach through plain accessors. Instances
 * come only from the Lombok builder on the private static create method or from the two public
 * factories that delegate to it. A null server address falls back to a fixed default address. The
 * interceptor reads this instance's token and environment on every outgoing request.
 */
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

import lombok.Builder;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;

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
        URI target = Optional.ofNullable(updateServerAddress)
                .orElseGet(() -> URI.create("http://update-server.example"));
        this.apiToken = apiToken;
        this.environment = environment;
        // The Retrofit instance must exist before the wrappers below, because each wrapper's
        // constructor asks it for its endpoint proxy.
        this.retrofit = new RetrofitFactory().create(target, new AuthInterceptor());
        this.updates = new Updates(retrofit);
        this.patches = new Patches(retrofit);
        this.events = new Events(retrofit);
        this.projects = new Projects(retrofit);
        this.trialRegistration = new TrialRegistration(retrofit);
        this.store = new Store(retrofit);
    }
    
    /**
     * With no builder values the default address applies, and since token and environment stay
     * null, requests carry neither the auth header nor the clientEnv parameter.
     */
    public static UpdateServerClient create() {
        return builder().build();
    }
    
    /**
     * The identity's service URL may be null, and the default address then applies.
     */
    public static UpdateServerClient create(Identity identity) {
        // The identity itself must not be null, because its getters are called directly.
        return builder()
                .updateServerAddress(identity.getServiceUrl())
                .apiToken(identity.getApiToken())
                .environment(identity.getEnvironment())
                .build();
    }
    
    /**
     * Lombok generates builder() from this method, with one setter per parameter, and build()
     * calls this method with the values set.
     */
    @Builder
    private static UpdateServerClient create(URI updateServerAddress, ApiToken apiToken, Environment environment) {
        return new UpdateServerClient(updateServerAddress, apiToken, environment);
    }
    
    public ApiToken apiToken() {
        return this.apiToken;
    }
    
    public Environment environment() {
        return this.environment;
    }
    
    public Retrofit retrofit() {
        return this.retrofit;
    }
    
    public Updates updates() {
        return this.updates;
    } 
    
    public Patches patches() {
        return this.patches;
    } 
    
    public Events events() {
        return this.events;
    } 
    
    public Projects projects() {
        return this.projects;
    }

    public TrialRegistration trialRegistration() {
        return this.trialRegistration;
    }

    public Store store() {
        return this.store;
    }
    
    /**
     * An inner class, so it sees the enclosing client's apiToken and environment fields when each
     * request is made.
     */
    private class AuthInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            final Request.Builder request = chain.request().newBuilder();
            final HttpUrl.Builder url = chain.request().url().newBuilder();
            if (apiToken != null) {
                // addHeader appends rather than replaces, so a header of the same name already on
                // the request would remain next to this one.
                request.addHeader("X-Auth-Token", apiToken.getToken());
            }
            if (environment != null) {
                // For example, environment "test" turns a request for projects into
                // projects?clientEnv=test, and any existing query parameters are kept.
                url.addQueryParameter("clientEnv", environment.getEnv());
            }
            // The rebuilt request carries both the added header and the rewritten URL before being
            // passed down the chain.
            return chain.proceed(request.url(url.build()).build());
        }
        
    }
    
}
