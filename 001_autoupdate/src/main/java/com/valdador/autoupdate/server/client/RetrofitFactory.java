package com.valdador.autoupdate.server.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.internal.tls.TrustRootIndex;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Base retrofit client factory. Disables an SSL certificate verification.
 */
class RetrofitFactory {

    public Retrofit create(URI base, Interceptor interceptor) {
        OkHttpClient client = client().addInterceptor(interceptor)
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(30, TimeUnit.MINUTES)
                .writeTimeout(30, TimeUnit.MINUTES)
                .build();

        return new Retrofit.Builder()
                .baseUrl(HttpUrl.get(base))
                .addConverterFactory(createConverter())
                .client(client)
                .build();
    }

    private JacksonConverterFactory createConverter() {
        return JacksonConverterFactory.create(new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false));
    }

    @SneakyThrows
    private OkHttpClient.Builder client() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // disable security trust check
        Field field = builder.getClass().getDeclaredField("trustRootIndex");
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
