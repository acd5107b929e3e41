package com.valdador.plugin.framework;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.EqualsAndHashCode;

/**
 * Stand-in of the host's plug-in framework (not the real one): a plug-in version, ordered as an
 * OSGi version (major.minor.micro.qualifier).
 */
@EqualsAndHashCode
public final class Version implements Comparable<Version> {

	private final org.osgi.framework.Version version;

	private Version(org.osgi.framework.Version version) {
		this.version = version;
	}

	@JsonCreator
	public static Version parse(String version) {
		return new Version(org.osgi.framework.Version.parseVersion(version));
	}

	@Override
	public int compareTo(Version other) {
		return version.compareTo(other.version);
	}

	@JsonValue
	@Override
	public String toString() {
		return version.toString();
	}
}
