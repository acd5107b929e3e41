/*
 * Checks the application directory against the checksum list carried by a patch before it is
 * applied. Listed paths not found on disk are reported as missing, and files on disk that are not
 * listed are reported as extra. Hash mismatches are grouped by whether the patch index marks the
 * path as added, updated, deleted or none of these. Paths matching the exclusion patterns are
 * ignored throughout. The report is printed to the CLI, and the user's choice to go on is recorded
 * in the returned result.
 */
package com.valdador.autoupdate.agent.update;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.valdador.autoupdate.agent.Config;
import com.valdador.autoupdate.agent.cli.CLI;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.Checksum;
import com.valdador.autoupdate.patch.plusworkflow.archive.Index;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;

public class PatchValidator {

    /**
     * These are Ant patterns. ** matches any number of directories, so Maven pom files under any
     * group and artifact folder are ignored, while .autoupdate and META-INF/MANIFEST.MF match only
     * at the root.
     */
    private static String[] EXCLUDES = new String[] {
            ".autoupdate",
            "META-INF/maven/**/pom.properties",
            "META-INF/maven/**/pom.xml",
            "META-INF/MANIFEST.MF"
    };

    private AntPathMatcher pathMatcher;
    private Config config;

    public PatchValidator(Config config) {
        this.pathMatcher = new AntPathMatcher();
        this.config = config;
    }

    public ValidationResult validate(final Archive patch) throws IOException {
        File project = config.getApp().getLocation();

        ValidationResult result = new ValidationResult();

        final Checksum md5 = patch.getChecksum();
        final Index index = patch.getIndex();

        final Path projectRoot = project.toPath();
        // Starts with every non-excluded checksum path. Each file the walk visits is removed, so
        // whatever is left at the end was not found on disk.
        final List<String> missing = Lists.newArrayList();
        for (String path : md5.getPaths()) {
            if (!isExcluded(path)) {
                missing.add(path);
            }
        }

        java.nio.file.Files.walkFileTree(projectRoot, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path relative = projectRoot.relativize(file);
                String relativePath = StringUtils.cleanPath(relative.toString());
                // The removal happens before the exclusion test. Excluded paths were never added
                // to the list, so removing them changes nothing.
                missing.remove(relativePath);

                if (isExcluded(relativePath)) {
                    return FileVisitResult.CONTINUE;
                }

                // A visited file outside the checksum list counts as extra and is not hashed.
                if (!md5.getPaths().contains(relativePath)) {
                    result.getExtra().add(relativePath);
                    return FileVisitResult.CONTINUE;
                }

                HashCode expected = md5.get(relativePath);
                HashCode actual = Files.asByteSource(file.toFile()).hash(Hashing.md5());
                // For example, a file the index marks as updated whose MD5 on disk differs from
                // the expected one goes into checksumUpdated. A file the index does not mention
                // goes into checksum.
                if (!expected.equals(actual)) {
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

                return FileVisitResult.CONTINUE;
            }
        });

        result.getMissing().addAll(missing);

        // Extra files are printed as a warning, but they still make isSuccess false, so they alone
        // lead to the force prompt.
        if (!result.isSuccess()) {
            CLI.line("Validation errors:");

            status("WARN: extra files", result.getExtra());
            status("ERROR: missing files", result.getMissing());
            status("ERROR: checksum missmatch", result.getChecksum());

            status("ERROR: checksum missmatch for new files", result.getChecksumAdded());
            status("ERROR: checksum missmatch for updated files", result.getChecksumUpdated());
            status("ERROR: checksum missmatch for deleted files", result.getChecksumDeleted());
        }

        // The same result is returned either way. Only a yes sets proceed, which the caller reads
        // through isProceed.
        return prompt(result.isSuccess()) ? result.proceed() : result;
    }

    private boolean prompt(boolean success) {
        return success ?
                CLI.promptYN("Validation ok. Proceed with update? (Y/n): ") :
                CLI.promptYN("Validation failed. Force update? (Y/n): ");
    }

    /**
     * Empty categories print nothing, so only groups that have entries appear in the report.
     */
    private void status(String message, List<String> errors) {
        if (errors.isEmpty()) return;
        CLI.line("\t" + message + " (%d):", errors.size());
        for (String path : errors) {
            CLI.line("\t\t%s", path);
        }
    }

    /**
     * Returns true on the first pattern that matches the path.
     */
    private boolean isExcluded(String path) {
        for (String exclude : EXCLUDES) {
            if (pathMatcher.match(exclude, path)) {
                return true;
            }
        }
        return false;
    }

    public static class ValidationResult {
        private boolean proceed;

        private final List<String> extra = Lists.newArrayList();
        private final List<String> missing = Lists.newArrayList();
        private final List<String> checksum = Lists.newArrayList();

        private final List<String> checksumAdded = Lists.newArrayList();
        private final List<String> checksumUpdated = Lists.newArrayList();
        private final List<String> checksumDeleted = Lists.newArrayList();

        @JsonIgnore
        public ValidationResult proceed() {
            this.proceed = true;
            return this;
        }

        /**
         * Success requires all six lists to be empty, so even a single extra file counts as a
         * failure.
         */
        public boolean isSuccess() {
            return extra.isEmpty() && missing.isEmpty() && checksum.isEmpty() &&
                    checksumAdded.isEmpty() && checksumUpdated.isEmpty() && checksumDeleted.isEmpty();
        }

        @JsonIgnore
        public boolean isProceed() {
            return proceed;
        }

        public List<String> getExtra() {
            return extra;
        }

        public List<String> getMissing() {
            return missing;
        }

        public List<String> getChecksum() {
            return checksum;
        }

        public List<String> getChecksumAdded() {
            return checksumAdded;
        }

        public List<String> getChecksumDeleted() {
            return checksumDeleted;
        }

        public List<String> getChecksumUpdated() {
            return checksumUpdated;
        }
    }


}
