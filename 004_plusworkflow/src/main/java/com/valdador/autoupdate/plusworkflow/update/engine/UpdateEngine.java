/*
 * Holds the update configuration and the update server client built from it, always replaced
 * together by use. The constructor loads the saved configuration if the store has one;
 * applyConfiguration saves a new one first and then switches to it. The getters share the lock
 * with applyConfiguration, so a reader gets a configuration and client that were set together.
 */
package com.valdador.autoupdate.plusworkflow.update.engine;

import com.valdador.autoupdate.plusworkflow.config.Config;
import com.valdador.autoupdate.plusworkflow.util.Safe;
import com.valdador.autoupdate.server.client.UpdateServerClient;
import com.valdador.plugin.framework.PluginStore;
import com.valdador.plugin.framework.PluginStoreResource;

import java.io.InputStream;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds the configuration of updates, kept as the "config" resource of the plug-in store, and the
 * update server client built from it.
 */
@Slf4j
@Component
public class UpdateEngine {

	private static final String CONFIG = "config";

	private final PluginStore store;
	private Config config;
	private UpdateServerClient client;

	@Autowired
	public UpdateEngine(PluginStore store) {
		this.store = store;
		// Null when nothing was ever saved; the engine then stays unconfigured, and getConfig and
		// getClient return null.
		PluginStoreResource saved = store.read(CONFIG);
		if (saved != null) {
			// A failure reading the saved configuration propagates out of the constructor.
			use(Safe.withInputStream(saved, Config::read));
		}
	}

	public synchronized boolean isConfigured() {
		return config != null;
	}

	public synchronized Config getConfig() {
		return config;
	}

	public synchronized UpdateServerClient getClient() {
		return client;
	}

	public synchronized void applyConfiguration(Config config) {
		// Saving comes first, so if it throws, the configuration in use is left unchanged.
		config.save(this::store);
		use(config);
		log.info("Update configuration applied: {}", config);
	}

	@SneakyThrows
	private void store(InputStream config) {
		store.store(CONFIG, config, true);
	}

	/**
	 * Called from the constructor and from the synchronized applyConfiguration; the configuration
	 * and client are set one after the other.
	 */
	private void use(Config config) {
		this.config = config;
		this.client = UpdateServerClient.builder()
				.updateServerAddress(config.getServerUrl())
				.apiToken(config.getApiToken())
				.environment(config.getEnvironment())
				.build();
	}
}
