/*
 * Checks the project tree under the context root against an archive's MD5 checksum list and
 * collects the differences in a ValidationResult. Listed paths never found on disk become missing,
 * and files on disk that are not listed become extra. Listed files whose hash differs are sorted
 * by whether the archive's index marks them added, updated, deleted or none of these. Paths
 * starting with any EXCLUDES prefix take no part in the checks.
 */
package com.valdador.autoupdate.patcher.step;

import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.valdador.autoupdate.patch.plusworkflow.ValidationResult;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.Checksum;
import com.valdador.autoupdate.patch.plusworkflow.archive.Index;
import com.valdador.autoupdate.patcher.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;
import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;

import static java.nio.file.FileVisitResult.CONTINUE;

@AllArgsConstructor
@Data
public final class Validator {
    @NonNull
    private final Context context;
    /**
     * The entries are plain string prefixes of the root-relative path, so .patcher/backups/x is
     * excluded but lib/.autoupdate is not.
     */
    private static String[] EXCLUDES = new String[]{
            ".autoupdate", ".patcher/", "META-INF/maven/", "META-INF/MANIFEST.MF"
    };

    @SneakyThrows
    public ValidationResult validate(Archive patch) {
        File project = context.getRoot();

        ValidationResult result = new ValidationResult();
        Checksum md5 = patch.getChecksum();
        Index index = patch.getIndex();

        final Path projectRoot = project.toPath();
        List<String> missing = Lists.newArrayList();
        // Every listed path that is not excluded starts out as missing; the walk strikes out each
        // one it finds.
        for (String path : md5.getPaths()) {
            if (!isExcluded(path)) {
                missing.add(path);
            }
        }

        Files.walkFileTree(projectRoot, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path relative = projectRoot.relativize(file);
                String relativePath = FilenameUtils.normalize(relative.toString(), true);
                // The removal comes before the exclusion check, which is harmless because excluded
                // paths never enter missing.
                missing.remove(relativePath);
                
                if (isExcluded(relativePath)) {
                    return CONTINUE;
                }

                // An unexcluded file on disk that has no checksum entry is reported as extra and
                // is not hashed.
                if (!md5.getPaths().contains(relativePath)) {
                    result.getExtra().add(relativePath);
                    return CONTINUE;
                }

                HashCode expected = md5.get(relativePath);
                // The file's current bytes are hashed with MD5 to match how the checksum list's
                // values are compared.
                HashCode actual = com.google.common.io.Files.asByteSource(file.toFile()).hash(Hashing.md5());
                if (!expected.equals(actual)) {
                    // The index decides which bucket a mismatch goes to; a file not in the index
                    // lands in the general checksum list.
                    if (index.isAdded(relativePath)) {
                        result.getChecksumAdded().add(relativePath);
                    } else if (index.isUpdated(relativePath)) {
                        result.getChecksumUpdated().add(relativePath);
                    } else if (index.isDeleted(relativePath)) {
                        result.getChecksumDeleted().add(relativePath);
                    } else {
                        result.getChecksum().add(relativePath);
                    }
                }
                return CONTINUE;
            }
        });

        // Whatever remains was expected by the checksum list but was never met during the walk.
        result.getMissing().addAll(missing);
        return result;
    }

    private boolean isExcluded(String path) {
        for (String exclude : EXCLUDES) {
            if (path.startsWith(exclude)) {
                return true;
            }
        }
        return false;
    }
}
