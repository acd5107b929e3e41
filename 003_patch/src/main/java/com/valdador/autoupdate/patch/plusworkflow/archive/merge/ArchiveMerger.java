/*
 * Combines a chain of consecutive patch archives into one patch that goes from the first patch's
 * base version to the last patch's target version. merge opens every archive, sorts them by
 * numeric from-version and folds them in order through a Merger, which keeps one net Add, Update
 * or Delete per path relative to the first patch's base state. The Merger then writes the result
 * with a PatchAssembler: first the base checksums, then each surviving change, whose content is
 * read from the archive that last supplied it. Archives are closed in a finally block, after
 * assembly has read from them.
 */
package com.valdador.autoupdate.patch.plusworkflow.archive.merge;

import com.google.common.hash.HashCode;
import com.valdador.autoupdate.patch.PatchMeta;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.Checksum;
import com.valdador.autoupdate.patch.plusworkflow.archive.Index;
import com.valdador.autoupdate.patch.plusworkflow.archive.PatchAssembler;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.Value;

@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties("archives"))
public class ArchiveMerger {
    /**
     * Input order does not matter, because merge sorts the archives before folding them.
     */
    @NonNull private final Collection<Archive> archives;

    public Archive merge(File output) {
        try {
            // sorted is a stateful step, so peek opens every archive before the first one reaches
            // reduce; parseInt requires decimal from-versions and gives numeric order, so "10"
            // comes after "9", while a non-numeric version throws NumberFormatException.
            Merger merged =
                    archives.stream()
                            .peek(this::open)
                            .sorted(Comparator.comparingInt(e -> Integer.parseInt(e.getMeta().getFromVersion())))
                            .reduce(new Merger(), Merger::apply, noParallel());

            // Assembly runs inside the try because Add and Update copy content from the archives,
            // which must still be open.
            return merged.assemble(output);
        } finally {
            // Runs on success and on any exception, so each archive in the collection gets a close
            // call.
            archives.forEach(this::close);
        }
    }

    /**
     * SneakyThrows lets a checked exception from open escape the stream lambda without being
     * wrapped.
     */
    @SneakyThrows
    private void open(Archive archive) {
        archive.open();
    }

    @SneakyThrows
    private void close(Archive archive) {
        archive.close();
    }

    // the reduction is sequential only, so combining partial results is never expected
    private BinaryOperator<Merger> noParallel() {
        // A combiner is only called by parallel streams; this one throws if the reduction is ever
        // split.
        return (m1, m2) -> {
            throw new UnsupportedOperationException();
        };
    }

    /**
     * A removal carries only the path, since the assembler needs no content to delete a file.
     */
    @Value
    private class Delete implements Change {
        String path;

        @Override
        public void apply(PatchAssembler assembler) {
            assembler.delete(path);
        }

        @Override
        public <T> T merge(Function<Add, T> add, Function<Update, T> update, Function<Delete, T> delete) {
            return delete.apply(this);
        }
    }

    /**
     * Holds the file's hash after this change and the archive that supplies its new content.
     */
    @Value
    private class Update implements Change {
        String path;
        HashCode hashCode;
        Archive patch;

        @SneakyThrows
        @Override
        public void apply(PatchAssembler assembler) {
            // The stream is opened only at assembly time and closed once the assembler has
            // consumed it.
            try (InputStream in = patch.get(path)) {
                assembler.update(path, in);
            }
        }

        @Override
        public <T> T merge(Function<Add, T> add, Function<Update, T> update, Function<Delete, T> delete) {
            return update.apply(this);
        }
    }

    @Value
    private class Add implements Change {
        String path;
        HashCode hashCode;
        Archive patch;

        /**
         * Same as Update.apply, but reports the path to the assembler as a new file.
         */
        @SneakyThrows
        @Override
        public void apply(PatchAssembler assembler) {
            try (InputStream in = patch.get(path)) {
                assembler.add(path, in);
            }
        }

        @Override
        public <T> T merge(Function<Add, T> add, Function<Update, T> update, Function<Delete, T> delete) {
            return add.apply(this);
        }
    }

    /**
     * Every Change implements merge by calling exactly one of the three functions, chosen by its
     * own concrete type, so callers can branch on the kind of change without instanceof.
     */
    private interface Change {

        void apply(PatchAssembler assembler);

        <T> T merge(Function<Add, T> add, Function<Update, T> update, Function<Delete, T> delete);

        /**
         * Consumer-based form of merge, used when no result is needed.
         */
        default void visit(Consumer<Add> add, Consumer<Update> update, Consumer<Delete> delete) {
            merge(asFn(add), asFn(update), asFn(delete));
        }

        /**
         * The null result is discarded by visit.
         */
        static <R, T> Function<R, T> asFn(Consumer<R> consumer) {
            return r -> {
                consumer.accept(r);
                return null;
            };
        }
    }

    // folds consecutive patches into a single set of changes relative to the first patch's base state
    private class Merger {
        /**
         * Hashes of the first patch's base state; it stays null until the first archive arrives,
         * which is how apply tells the first call apart.
         */
        Checksum stateZeroChecksum;
        String from;
        String to;

        /**
         * Net change per path relative to stateZeroChecksum; a compute function that returns null
         * removes the path, meaning no net change.
         */
        Map<String, Change> changes = new HashMap<>();

        public Merger apply(Archive archive) {
            if (stateZeroChecksum == null) {
                stateZeroChecksum = archive.getChecksum();
                from = archive.getMeta().getFromVersion();
            } else {
                // Patches must link up: after 1->2, a 2->3 patch is accepted, while a 3->4 patch
                // throws.
                if (!archive.getMeta().getFromVersion().equals(to))
                    throw new IllegalArgumentException(
                            String.format(
                                    "Not connected patch %s -> %s -\\> %s -> %s",
                                    from,
                                    to,
                                    archive.getMeta().getFromVersion(),
                                    archive.getMeta().getToVersion()));
            }
            // Set only after the link check, so the check compares against the previous patch's
            // target.
            to = archive.getMeta().getToVersion();

            Index index = archive.getIndex();
            // Compared below with the hash that an earlier patch left for a path, so it must
            // describe the files as this patch expects them before it applies.
            Checksum checksum = archive.getChecksum();

            index.getAdded()
                    .forEach(
                            addedPath ->
                                    changes.compute(
                                            addedPath,
                                            (path, change) -> {
                                                // With no earlier change, an added file must be
                                                // absent from the base state.
                                                if (change == null) {
                                                    if (stateZeroChecksum.get(path) != null) {
                                                        throw new IllegalArgumentException("There is already file in stateZeroChecksum:" + path);
                                                    }
                                                    return new Add(path, index.getAddedChecksum(path), archive);
                                                } else {
                                                    // Adding after an Add or Update means the file
                                                    // already exists and is a conflict; adding after a
                                                    // Delete becomes an update or nothing.
                                                    return change.merge(
                                                            add -> notAllowed(),
                                                            update -> notAllowed(),
                                                            delete -> {
                                                                HashCode stateZero = stateZeroChecksum.get(path);
                                                                HashCode now = index.getAddedChecksum(path);

                                                                // Example: the base has hash H, patch 1 deletes the
                                                                // file and patch 2 re-adds it with H, so the entry
                                                                // is dropped; with any other hash it becomes an
                                                                // Update.
                                                                if (now.equals(stateZero)) {
                                                                    return null;
                                                                } else {
                                                                    return new Update(path, now, archive);
                                                                }
                                                            });
                                                }
                                            }));
            index.getUpdated()
                    .forEach(
                            updatedPath ->
                                    changes.compute(
                                            updatedPath,
                                            (path, change) -> {
                                                // With no earlier change, an updated file must exist
                                                // in the base state.
                                                if (change == null) {
                                                    if (stateZeroChecksum.get(path) == null) {
                                                        throw new IllegalArgumentException("There no file in stateZeroChecksum:" + path);
                                                    }
                                                    return new Update(path, index.getUpdatedChecksum(path), archive);
                                                } else {
                                                    return change.merge(
                                                            add -> {
                                                                // A file added earlier stays an Add with the newer
                                                                // hash and archive, because the base still lacks it.
                                                                if (!add.getHashCode().equals(checksum.get(path))) {
                                                                    throw new IllegalStateException("Add confict");
                                                                }
                                                                return new Add(path, index.getUpdatedChecksum(path), archive);
                                                            },
                                                            update -> {
                                                                if (!update.getHashCode().equals(checksum.get(path))) {
                                                                    throw new IllegalStateException("Add confict");
                                                                }

                                                                HashCode stateZero = stateZeroChecksum.get(path);
                                                                HashCode now = index.getUpdatedChecksum(path);

                                                                // An update that brings the file back to its base
                                                                // hash leaves no net change and removes the entry.
                                                                if (now.equals(stateZero)) {
                                                                    return null;
                                                                } else {
                                                                    return new Update(path, now, archive);
                                                                }
                                                            },
                                                            delete -> notAllowed());
                                                }
                                            }));
            index.getDeleted()
                    .forEach(
                            deletedPath ->
                                    changes.compute(
                                            deletedPath,
                                            (path, change) -> {
                                                // With no earlier change, a deleted file must exist
                                                // in the base state.
                                                if (change == null) {
                                                    if (stateZeroChecksum.get(path) == null) {
                                                        throw new IllegalArgumentException("There is no file in stateZeroChecksum:" + path);
                                                    }
                                                    return new Delete(path);
                                                } else {
                                                    // Add then delete cancels out, since the base never
                                                    // had the file; Update then delete becomes a Delete
                                                    // after the hash check; a repeated Delete stays a
                                                    // Delete.
                                                    return change.merge(
                                                            add -> null,
                                                            update -> {
                                                                if (!update.getHashCode().equals(checksum.get(path))) {
                                                                    throw new IllegalArgumentException("Add confict");
                                                                }
                                                                return new Delete(path);
                                                            },
                                                            delete -> new Delete(path));
                                                }
                                            }));

            return this;
        }

        /**
         * The generic return type lets this fill any of the three merge functions; it never
         * returns normally.
         */
        private <T> T notAllowed() {
            throw new IllegalArgumentException("Add confict");
        }

        @SneakyThrows
        Archive assemble(File output) {
            // The merged patch gets a fresh random id; try-with-resources closes the assembler
            // before the output file is reopened below.
            try (PatchAssembler assembler =
                    new PatchAssembler(new PatchMeta(UUID.randomUUID().toString(), from, to), output)) {
                // Writes the checksum of every base-state path, so the result describes the state
                // it must be applied to.
                stateZeroChecksum
                        .getPaths()
                        .forEach(path -> assembler.checksum(path, stateZeroChecksum.get(path)));

                // HashMap iteration order is unspecified, so changes reach the assembler in no
                // fixed order.
                changes.forEach(
                        (path, change) ->
                                change.visit(
                                        add -> add.apply(assembler),
                                        update -> update.apply(assembler),
                                        delete -> delete.apply(assembler)));
            }
            // The returned Archive reads the file the assembler has just finished and closed.
            return new Archive(output);
        }
    }
}
