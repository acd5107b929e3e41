package com.valdador.plugin.framework.requirements;

import com.valdador.plugin.framework.Plugin;

import lombok.Value;

/**
 * Stand-in of the host's plug-in framework (not the real one): an installed plug-in whose
 * requirement the new version would not meet.
 */
@Value
public class Provided {

	Plugin plugin;
	Required required;
}
