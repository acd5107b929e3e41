/*
 * Implements Patches over a list of patches held in the order they apply, plus the name of the
 * newest version. Lookups scan the list by id. neededFor folds the list through a Reducer that
 * takes patches from the start until one reaches the requested version. The ConstructorProperties
 * annotation names the constructor arguments "newest" and "patches", so tools such as Jackson can
 * build the class through it.
 */
package com.valdador.autoupdate.plusworkflow.update.system;

import com.valdador.autoupdate.plusworkflow.update.Patches;
import com.valdador.autoupdate.server.client.api.Patch;
import com.valdador.pwfl.util.Streams;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

@Data
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"newest", "patches"})}))
final class InOrderPatches implements Patches {
    private final String newest;
    private final List<Patch> patches;

    @Override
    public Optional<Patch> get(UUID patchId) {
        // Returns the first patch with a matching id, or empty if none matches.
        return patches.stream()
                .filter(patch -> patch.getId().equals(patchId))
                .findFirst();
    }

    @Override
    public boolean hasAny() {
        return !patches.isEmpty();
    }

    @Override
    public Optional<String> getNewestVersion() {
        return Optional.ofNullable(newest);
    }

    @Override
    public List<Patch> neededFor(String version) {
        // The combiner from Streams.unsupported is needed only for parallel reduction, and this
        // sequential stream does not call it. Example: with patches 1→2, 2→3 and 3→4 and target 3,
        // the result is the first two. If no patch reaches the target, every patch is returned.
        return patches.stream()
                .reduce(new Reducer(version), Reducer::reduce, Streams.unsupported())
                .patches;
    }

    /**
     * Collects patches in order up to and including the one that reaches the target version.
     */
    @RequiredArgsConstructor
    private class Reducer {
        private final String target;
        /**
         * Once set, later patches are skipped, so the result ends at the first patch that reaches
         * the target.
         */
        private boolean found;
        @Getter
        private final List<Patch> patches = new ArrayList<>();

        Reducer reduce(Patch patch) {
            if (!found) {
                patches.add(patch);
                if (patch.getToVersion().equals(target)) {
                    found = true;
                }
            }
            return this;
        }

    }
}
