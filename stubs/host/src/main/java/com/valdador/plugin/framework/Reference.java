package com.valdador.plugin.framework;

import lombok.Value;

/**
 * Stand-in of the host's plug-in framework (not the real one): a plug-in id at a version.
 */
@Value(staticConstructor = "of")
public class Reference {

	String id;
	Version version;

	public static Reference of(Plugin plugin) {
		return of(plugin.getKey(), Version.parse(plugin.getVersion()));
	}
}
