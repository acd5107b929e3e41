/*
 * Turns a plugin control validation into a JSON-friendly view of mismatches. Required entries go
 * into missing, and provided entries, each naming a plugin and the requirement involved, go into
 * provided. Each group is split into mandatory and optional sets. A patch is valid only when both
 * groups are empty.
 */
package com.valdador.autoupdate.plusworkflow.update.plugin;

import com.valdador.plugin.framework.PluginControl;
import com.valdador.plugin.framework.Reference;
import com.valdador.plugin.framework.Version;
import com.valdador.plugin.framework.requirements.Provided;
import com.valdador.plugin.framework.requirements.Required;
import com.valdador.plugin.framework.requirements.Requirement;
import com.valdador.plugin.framework.requirements.Resolution;
import com.valdador.autoupdate.plusworkflow.util.Predicates;

import java.beans.ConstructorProperties;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.Value;

@Data
public final class ValidationView {

    private final MandatoryOrOptional missing;
    private final MandatoryOrOptional provided;


    public ValidationView(PluginControl.Validation validation) {
        missing = new MandatoryOrOptional(validation.getRequired().stream().map(Mismatch::of).collect(Collectors.toSet()));
        provided = new MandatoryOrOptional(validation.getProvided().stream().map(Mismatch::of).collect(Collectors.toSet()));
    }

    public boolean isValid() {
        // Any mismatch, mandatory or optional, makes the view invalid.
        return missing.items.isEmpty() && provided.items.isEmpty();
    }


    /**
     * For a required entry, version and requiredVersion both hold the requirement's version; for a
     * provided entry, version is the named plugin's own version.
     */
    @Value
    @AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"key", "version", "requiredVersion", "resolution", "mandatory"})}))
    public static class Mismatch {

        String key;
        Version version;
        Version requiredVersion;
        Resolution resolution;
        boolean mandatory;

        public static Mismatch of(Required required) {
            Requirement requirement = required.getRequirement();
            return new Mismatch(requirement.getId(), requirement.getVersion(),
                    requirement.getVersion(), required.getResolution(), requirement.isMandatory());
        }

        // Takes id and version from the plugin's reference, and the required version, resolution
        // and mandatory flag from the requirement attached to it.
        public static Mismatch of(Provided provided) {
            Reference ref = Reference.of(provided.getPlugin());
            return new Mismatch(ref.getId(), ref.getVersion(),
                    provided.getRequired().getRequirement().getVersion(),
                    provided.getRequired().getResolution(),
                    provided.getRequired().getRequirement().isMandatory());
        }
    }

    @Value
    @AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"items"})}))
    public static class MandatoryOrOptional {
        // The raw set has no getter, so JSON shows only the mandatory and optional subsets.
        @Getter(AccessLevel.NONE)
        Set<Mismatch> items;

        public Set<Mismatch> getMandatory() {
            // Both subsets are recomputed on each call, and together they partition items by the
            // mandatory flag.
            return items.stream().filter(Mismatch::isMandatory).collect(Collectors.toSet());
        }

        public Set<Mismatch> getOptional() {
            return items.stream().filter(Predicates.not(Mismatch::isMandatory)).collect(Collectors.toSet());
        }
    }
}
