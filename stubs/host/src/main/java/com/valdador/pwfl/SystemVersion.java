package com.valdador.pwfl;

/**
 * Stand-in of the host platform (not the real one): the version of the running platform, from the
 * system property pwfl.version.
 */
public final class SystemVersion {

	public static String getVersion() {
		return System.getProperty("pwfl.version", "unknown");
	}

	private SystemVersion() {
	}
}
