package com.valdador.autoupdate.server.security;

import java.util.HashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A client of the server: the token it sends as X-Auth-Token and the projects it may update.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Client {

	private String apiToken;
	/**
	 * Starts empty, so a client read without projects reaches no project.
	 */
	private Set<String> projects = new HashSet<>();
}
