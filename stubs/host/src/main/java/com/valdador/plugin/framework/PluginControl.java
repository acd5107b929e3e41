package com.valdador.plugin.framework;

import com.valdador.plugin.framework.requirements.Provided;
import com.valdador.plugin.framework.requirements.Required;
import com.valdador.plugin.framework.requirements.Requirement;
import com.valdador.plugin.framework.requirements.Requirements;
import com.valdador.plugin.framework.requirements.Resolution;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import lombok.Value;

/**
 * Stand-in of the host's plug-in framework (not the real one): checks what a plug-in version
 * requires against the installed plug-ins, and what the installed plug-ins require of it.
 */
public class PluginControl {

	private final Collection<Plugin> installed;

	public PluginControl(Collection<Plugin> installed) {
		this.installed = installed;
	}

	public Validation validate(Plugin plugin, Version version, Requirements requirements) {
		Set<Required> required = new HashSet<>();
		for (Requirement requirement : requirements.getRequirements()) {
			Plugin present = installed.stream().filter(candidate -> candidate.getKey().equals(requirement.getId()))
					.findFirst().orElse(null);
			if (present == null) {
				required.add(new Required(requirement, Resolution.MISSING));
			} else if (Version.parse(present.getVersion()).compareTo(requirement.getVersion()) < 0) {
				required.add(new Required(requirement, Resolution.TOO_OLD));
			}
		}
		Set<Provided> provided = new HashSet<>();
		String key = plugin.getKey();
		for (Plugin other : installed) {
			for (Requirement requirement : other.getRequirements()) {
				if (requirement.getId().equals(key) && version.compareTo(requirement.getVersion()) < 0) {
					provided.add(new Provided(other, new Required(requirement, Resolution.TOO_OLD)));
				}
			}
		}
		return new Validation(required, provided);
	}

	@Value
	public static class Validation {
		Set<Required> required;
		Set<Provided> provided;
	}
}
