package com.valdador.plugin.framework.requirements;

import com.valdador.plugin.framework.Reference;
import com.valdador.plugin.framework.Version;

import lombok.Builder;
import lombok.Value;

/**
 * Stand-in of the host's plug-in framework (not the real one): a plug-in needed at a version or
 * later, mandatory unless optional.
 */
@Value
@Builder
public class Requirement {

	Reference reference;
	boolean optional;

	public String getId() {
		return reference.getId();
	}

	public Version getVersion() {
		return reference.getVersion();
	}

	public boolean isMandatory() {
		return !optional;
	}
}
