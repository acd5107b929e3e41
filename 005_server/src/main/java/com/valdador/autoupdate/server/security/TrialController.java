package com.valdador.autoupdate.server.security;

import java.io.IOException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Registers a trial client, which may update the projects of the setting trial.projects.
 */
@RestController
public class TrialController {

	private final Clients clients;
	private final Set<String> trialProjects;

	public TrialController(Clients clients, @Value("${trial.projects}") Set<String> trialProjects) {
		this.clients = clients;
		this.trialProjects = trialProjects;
	}

	@PostMapping("/trial")
	public Client registerTrial() throws IOException {
		return clients.register(trialProjects);
	}
}
