package com.valdador.plugin.framework.requirements;

/**
 * Stand-in of the host's plug-in framework (not the real one): why a requirement is not met.
 */
public enum Resolution {
	MISSING, TOO_OLD
}
