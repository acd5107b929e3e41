/*
 * Handles patches that are plain JAR files: a file counts as this format if it opens as a JAR,
 * transform copies its bytes unchanged, and versions compare as OSGi versions.
 */
package com.valdador.autoupdate.patch.plugin;

import com.valdador.autoupdate.patch.PatchHandler;
import com.valdador.autoupdate.patch.PatchMeta;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;
import org.osgi.framework.Version;

public class PluginPatchFormat implements PatchHandler {
    @Override
    public boolean transforms(File file) {
        // Opening the file is the whole test, and the JarFile is closed either way; any failure,
        // such as a missing or non-zip file, returns false.
        try (JarFile jarFile = new JarFile(file)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void transform(PatchMeta meta, File fromFile, OutputStream outputStream) throws IOException {
        // The parsed value is discarded; this call only makes a malformed target version throw
        // before any bytes are written.
        Version.parseVersion(meta.getToVersion());
        try (FileInputStream fis = new FileInputStream(fromFile)) {
            IOUtils.copy(fis, outputStream);
        }
    }

    @Override
    public int compare(String lhsVersion, String rhsVersion) {
        // Segments compare numerically and a missing segment counts as 0, so "1.10" against "1.9"
        // gives a positive result.
        return Version.parseVersion(lhsVersion).compareTo(Version.parseVersion(rhsVersion));
    }
}
