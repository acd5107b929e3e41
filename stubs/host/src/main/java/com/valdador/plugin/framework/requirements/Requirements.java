package com.valdador.plugin.framework.requirements;

import java.util.Collections;
import java.util.Set;

import lombok.Value;

/**
 * Stand-in of the host's plug-in framework (not the real one): what a plug-in version requires.
 */
@Value(staticConstructor = "of")
public class Requirements {

	Set<Requirement> requirements;

	public static Requirements none() {
		return of(Collections.emptySet());
	}
}
