package com.valdador.autoupdate.patch;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Defines abstraction interface for different kind of patches.
 */
public interface PatchHandler {
    /**
     * Returns true when this handler can process the given file.
     */
    boolean transforms(File file);

    void transform(PatchMeta meta, File fromFile, OutputStream outputStream) throws IOException;

    int compare(String lhsVersion, String rhsVersion);
}
