package com.valdador.autoupdate.server.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import lombok.val;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.internal.tls.TrustRootIndex;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

@SuppressWarnings("SpellCheckingInspection")
class RetrofitFactory {

    /**
     * Retrofit rejects a base URI whose path does not end in a slash. The interceptor is added to
     * every call made through the returned instance.
     */
    public Retrofit create(URI base, Interceptor interceptor) {
        // Connecting may take up to a minute, but reads and writes each allow thirty minutes of
        // inactivity, so slow, large transfers are not cut off.
        val client = client()
                .addInterceptor(interceptor)
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(30, TimeUnit.MINUTES)
                .writeTimeout(30, TimeUnit.MINUTES)
                .build();
        // Unknown JSON properties are ignored, so responses with extra fields still map onto the
        // client's types.
        return new Retrofit.Builder()
                .baseUrl(HttpUrl.get(base))
                .addConverterFactory(JacksonConverterFactory.create(new ObjectMapper()
                        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)))
                .client(client)
                .build();
    }

    /**
     * Reflection failures escape from create unchecked.
     */
    @SneakyThrows
    private OkHttpClient.Builder client() {
        val builder = new OkHttpClient.Builder();
        // the builder's private trust root index is replaced by reflection
        val field = builder.getClass().getDeclaredField("trustRootIndex");
        field.setAccessible(true);
        field.set(builder, new NullTrustRootIndex());
        return builder;
    }

    private static class NullTrustRootIndex implements TrustRootIndex {
        @Override
        public X509Certificate findByIssuerAndSignature(X509Certificate cert) {
            return null;
        }
    }
}
