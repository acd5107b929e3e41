package com.valdador.plugin.framework.requirements;

import lombok.Value;

/**
 * Stand-in of the host's plug-in framework (not the real one): a requirement that is not met.
 */
@Value
public class Required {

	Requirement requirement;
	Resolution resolution;
}
