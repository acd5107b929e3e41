package com.valdador.autoupdate.server.client.api;

import java.io.InputStream;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.SneakyThrows;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;

public class Patches extends Api<PatchesEndpoint> {

    public Patches(Retrofit retrofit) {
        super(PatchesEndpoint.class, retrofit);
    }

    /**
     * Streams the stored archive to the consumer; the stream is closed when the consumer returns.
     * A non-2xx status throws ApiException.
     */
    @SneakyThrows
    public void download(UUID patchId, Consumer<InputStream> consumer) {
        Response<ResponseBody> response = endpoint.download(patchId).execute();
        if (!response.isSuccessful()) {
            // Only the status goes into the message. The error body is not read.
            throw new ApiException("Error downloading patch " + patchId, response);
        }
        // Closing both body and stream ends the response. The consumer must finish reading before
        // it returns.
        try (ResponseBody body = response.body(); InputStream in = body.byteStream()) {
            consumer.accept(in);
        }
    }
}
