package com.valdador.autoupdate.server.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class GZipUtil {

    /**
     * Peeks at the first two bytes for the gzip magic number; the stream must support mark, and
     * is reset to where it was.
     */
    public static boolean isGZipped(InputStream in) throws IOException {
        in.mark(2);
        try {
            // The magic number is read little-endian: first byte low, second high. At end of
            // stream read gives -1, and the result -1 never matches.
            int magic = in.read() | (in.read() << 8);
            return magic == GZIPInputStream.GZIP_MAGIC;
        } finally {
            // Reset even when a read fails, so the caller still starts at the first byte.
            in.reset();
        }
    }

    private GZipUtil() {
    }
}
