/*
 * Keeps the install root and derives from it the patcher work directory and a version marker file,
 * which stores the current version string. IO errors escape unchecked through SneakyThrows.
 */
package com.valdador.autoupdate.patcher;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.Value;

import org.apache.commons.io.FileUtils;

@Value
@Builder
@AllArgsConstructor
public class Context {

    @NonNull
    File root;

    public File patcherDir() {
        return new File(root, ".patcher");
    }

    public boolean hasVersion() {
        return versionFile().exists();
    }

    @SneakyThrows
    public String getCurrentVersion() {
        // Trimmed so that a trailing newline in the file cannot break the exact equality checks
        // against patch start versions.
        return FileUtils.readFileToString(versionFile()).trim();
    }

    @SneakyThrows
    public void setCurrentVersion(String version) {
        FileUtils.writeStringToFile(versionFile(), version);
    }

    private File versionFile() {
        return new File(root, ".autoupdate");
    }

}
