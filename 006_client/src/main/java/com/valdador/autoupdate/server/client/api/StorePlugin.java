/*
 * Pairs a Plugin with the Retrofit instance that produced it so that the plugin's content can be
 * downloaded with Retrofit's call factory. The getters and with-methods forward straight to the
 * wrapped plugin, and the with-methods return the resulting Plugin, not a new StorePlugin.
 * download sends a GET to the content URI, throws ApiException on a non-success status, and gives
 * the consumer a stream that is gunzipped when GZipUtil reports gzip data.
 */
package com.valdador.autoupdate.server.client.api;

import com.valdador.autoupdate.server.client.util.GZipUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;

@AllArgsConstructor
@EqualsAndHashCode
@ToString
@Deprecated
public final class StorePlugin {

    private final Plugin plugin;
    private final Retrofit retrofit;

    public boolean isCompatible() {
        return plugin.isCompatible();
    }

    public String getKey() {
        return plugin.getKey();
    }

    public String getVersion() {
        return plugin.getVersion();
    }

    public String getNewestVersion() {
        return plugin.getNewestVersion();
    }

    public URI getContent() {
        return plugin.getContent();
    }

    public List<Plugin.Unresolved> getUnresolved() {
        return plugin.getUnresolved();
    }

    public Plugin withKey(String key) {
        return plugin.withKey(key);
    }

    public Plugin withVersion(String version) {
        return plugin.withVersion(version);
    }

    public Plugin withNewestVersion(String newestVersion) {
        return plugin.withNewestVersion(newestVersion);
    }

    public Plugin withContent(URI content) {
        return plugin.withContent(content);
    }

    public Plugin withUnresolved(List<Plugin.Unresolved> unresolved) {
        return plugin.withUnresolved(unresolved);
    }

    /**
     * The call runs synchronously on the caller's thread, and SneakyThrows lets IOException escape
     * unchecked. The stream is closed as soon as the consumer returns, so the consumer must finish
     * reading before it returns.
     */
    @SneakyThrows
    public void download(Consumer<InputStream> consumer) {
        // The content URI is used as an absolute URL, so Retrofit's base URL plays no part here.
        okhttp3.Call downloadCall = retrofit.callFactory()
                .newCall(new Request.Builder()
                        .url(HttpUrl.get(getContent()))
                        .get()
                        .build());

        Response response = downloadCall.execute();

        if (!response.isSuccessful()) {
            // The raw error body is wrapped in a Retrofit Response so that ApiException gets both
            // the status and the body.
            throw new ApiException("Error downloading plugin " + getKey(), retrofit2.Response.error(response.body(), response));
        }

        try (InputStream in = getUncompressed(response)) {
            consumer.accept(in);
        }
    }

    /**
     * Both paths share one buffered stream over the body, which is wrapped in GZIPInputStream only
     * when the check reports gzip.
     */
    private InputStream getUncompressed(Response response) throws IOException {
        InputStream in = new BufferedInputStream(response.body().byteStream());
        if (GZipUtil.isGZipped(in)) {
            return new GZIPInputStream(in);
        }
        return in;
    }
}
