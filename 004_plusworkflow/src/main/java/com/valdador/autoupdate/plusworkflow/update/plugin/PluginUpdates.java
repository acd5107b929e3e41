/*
 * Holds the patches the update server reported for a plugin, split into updates and downgrades,
 * and validates them on demand through a supplied function. Lookups by id or by target version
 * search the raw patches. The newest-version answer uses only updates that pass validation.
 * Validated pairs one patch with its validation view for JSON output.
 */
package com.valdador.autoupdate.plusworkflow.update.plugin;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.valdador.autoupdate.plusworkflow.update.Patches;
import com.valdador.autoupdate.server.client.api.Patch;
import com.valdador.pwfl.util.Streams;

import java.beans.ConstructorProperties;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"newest", "updates", "downgrades", "validator"})}))
public class PluginUpdates implements Patches {

    Patch newest;
    List<Patch> updates;
    List<Patch> downgrades;
    // Applied to every patch each time getUpdates or getDowngrades runs, so validation results are
    // never cached.
    Function<Patch, Validated> validator;


    // Replaces the Lombok getter, returning validated wrappers in list order instead of raw
    // patches.
    public List<Validated> getUpdates() {
        return updates.stream().map(validator).collect(Collectors.toList());
    }

    public List<Validated> getDowngrades() {
        return downgrades.stream().map(validator).collect(Collectors.toList());
    }

    @Override
    public Optional<Patch> get(UUID patchId) {
        return Stream.concat(updates.stream(), downgrades.stream())
                .filter(patch -> patch.getId().equals(patchId)).findFirst();
    }

    @Override
    public boolean hasAny() {
        return !updates.isEmpty();
    }

    @Override
    public Optional<String> getNewestVersion() {
        // Yields the target version of the first update that passes validation; the answer follows
        // list order, not version comparison, and invalid updates are skipped.
        return getUpdates().stream().filter(Validated::isValid).findFirst().map(Validated::getToVersion);
    }

    @Override
    public List<Patch> neededFor(String version) {
        // Returns at most one patch, the first update or downgrade reaching the given version, as
        // a singleton list, otherwise an empty list. For example, with updates to 2.0 and 2.1,
        // asking for 2.1 gives just that patch.
        return Stream.of(updates, downgrades).flatMap(Collection::stream)
                .filter(p -> p.getToVersion().equals(version)).limit(1)
                .reduce(Streams.noMoreThanOne())
                .map(Collections::singletonList).orElse(Collections.emptyList());
    }

    // The patch is hidden from JSON while its fields are exposed through delegating accessors,
    // alongside the validity flag.
    @Value
    @AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"patch", "validation"})}))
    public static class Validated {
        @JsonIgnore
        Patch patch;
        ValidationView validation;

        @JsonInclude
        public boolean isValid() {
            return validation.isValid();
        }

        public UUID getId() {
            return patch.getId();
        }

        public String getFromVersion() {
            return patch.getFromVersion();
        }

        public String getToVersion() {
            return patch.getToVersion();
        }

        public Date getUploaded() {
            return patch.getUploaded();
        }

        public String getChecksum() {
            return patch.getChecksum();
        }

        public Map<String, String> getProperties() {
            return patch.getProperties();
        }

        // Setters write through to the wrapped Patch, so changes are visible wherever that same
        // patch object is held.
        public void setId(UUID id) {
            patch.setId(id);
        }

        public void setFromVersion(String fromVersion) {
            patch.setFromVersion(fromVersion);
        }

        public void setToVersion(String toVersion) {
            patch.setToVersion(toVersion);
        }

        public void setUploaded(Date uploaded) {
            patch.setUploaded(uploaded);
        }

        public void setChecksum(String checksum) {
            patch.setChecksum(checksum);
        }

        public void setProperties(Map<String, String> properties) {
            patch.setProperties(properties);
        }
    }
}
