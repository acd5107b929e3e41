package com.valdador.autoupdate.agent.server;

import lombok.Data;

/**
 * A patch of the server's check answer.
 */
@Data
public class Patch {

	private String id;
	/**
	 * Versions are the server's strings as given. No ordering is parsed here.
	 */
	private String fromVersion;
	private String toVersion;
}
