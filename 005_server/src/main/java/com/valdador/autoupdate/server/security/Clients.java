/*
 * Keeps the registered clients as a JSON list in clients.json under the data folder. It rereads
 * the whole file on every call, so there is no cache to keep in step with the file.
 */
package com.valdador.autoupdate.server.security;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The registered clients, kept as JSON in the data folder (clients.json).
 */
@Component
public class Clients {

	private final File file;
	private final ObjectMapper objectMapper;

	public Clients(@Value("${data.dir}") File dataDir, ObjectMapper objectMapper) {
		this.file = new File(dataDir, "clients.json");
		this.objectMapper = objectMapper;
	}

	/**
	 * Reading, appending and rewriting run under this object's lock, so concurrent registrations
	 * do not drop each other's entries. The token is a random UUID string.
	 */
	public synchronized Client register(Set<String> projects) throws IOException {
		List<Client> clients = all();
		Client client = new Client(UUID.randomUUID().toString(), projects);
		clients.add(client);
		// Creates the data folder on the first registration, before the file is written into it.
		file.getParentFile().mkdirs();
		objectMapper.writeValue(file, clients);
		return client;
	}

	public synchronized Client find(String apiToken) throws IOException {
		return all().stream().filter(client -> client.getApiToken().equals(apiToken)).findFirst().orElse(null);
	}

	private List<Client> all() throws IOException {
		// A missing file means no clients yet, so find returns null instead of failing.
		return file.exists() ? objectMapper.readValue(file, new TypeReference<List<Client>>() {
		}) : new ArrayList<>();
	}
}
