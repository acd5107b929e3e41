/*
 * Endpoint that hands out new API tokens. Each POST to /trial stores a new client limited to the
 * trial projects and returns it as JSON, with its token.
 */
package com.valdador.autoupdate.server.security;

import java.io.IOException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Registers a trial client, which may update the projects of the setting trial.projects.
 */
@RestController
public class TrialController {

	@Autowired
	private Clients clients;

	@Value("${trial.projects}")
	private Set<String> trialProjects;

	@RequestMapping(value = "/trial", method = RequestMethod.POST)
	public Client registerTrial() throws IOException {
		return clients.register(trialProjects);
	}
}
