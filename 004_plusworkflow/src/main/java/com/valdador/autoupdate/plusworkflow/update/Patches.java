package com.valdador.autoupdate.plusworkflow.update;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.valdador.autoupdate.server.client.api.Patch;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * The patches a check found for a component; kept with the component's persisted state, under the
 * name of its class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public interface Patches {

	/**
	 * Empty when the id is not among the found patches.
	 */
	Optional<Patch> get(UUID patchId);

	boolean hasAny();

	@JsonIgnore
	Optional<String> getNewestVersion();

	/**
	 * The patches, in order, that lead to the version. When none does, a plug-in's patches are
	 * empty and the system's are all of them.
	 */
	List<Patch> neededFor(String version);

	/**
	 * Before any check.
	 */
	class NoPatches implements Patches {

		@Override
		public Optional<Patch> get(UUID patchId) {
			return Optional.empty();
		}

		@Override
		public boolean hasAny() {
			return false;
		}

		@Override
		public Optional<String> getNewestVersion() {
			return Optional.empty();
		}

		/**
		 * Empty for any version, whether the component is a plug-in or the system.
		 */
		@Override
		public List<Patch> neededFor(String version) {
			return Collections.emptyList();
		}
	}
}
