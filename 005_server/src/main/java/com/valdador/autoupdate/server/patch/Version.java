package com.valdador.autoupdate.server.patch;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.EqualsAndHashCode;

/**
 * A version of a channel's graph; ANY stands for a version the channel does not know. In JSON it is
 * the plain version text.
 */
@EqualsAndHashCode
public class Version {

	/**
	 * Equality is by text, so any Version("ANY") equals ANY.
	 */
	public static final Version ANY = new Version("ANY");

	private final String version;

	@JsonCreator
	public Version(String version) {
		this.version = version;
	}

	@JsonValue
	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return version;
	}
}
