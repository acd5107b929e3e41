package com.valdador.autoupdate.server.channel;

import com.valdador.autoupdate.server.patch.Patch;
import com.valdador.autoupdate.server.patch.Version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

/**
 * The newest version of a channel and the patches, in order, that lead to it.
 */
@Getter
public class UpdatePlan {

	/**
	 * Has no newest version and an immutable list: addPatch on EMPTY throws
	 * UnsupportedOperationException.
	 */
	public static final UpdatePlan EMPTY = new UpdatePlan(null, Collections.emptyList());

	private final Version newestVersion;
	private final List<Patch> patches;

	public UpdatePlan(Version newestVersion) {
		this(newestVersion, new ArrayList<>());
	}

	private UpdatePlan(Version newestVersion, List<Patch> patches) {
		this.newestVersion = newestVersion;
		this.patches = patches;
	}

	/**
	 * Patches must be added in the order they are to be applied.
	 */
	public void addPatch(Patch patch) {
		patches.add(patch);
	}
}
