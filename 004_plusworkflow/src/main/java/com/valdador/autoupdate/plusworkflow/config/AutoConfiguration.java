/*
 * Sets up the update engine once at startup from classpath resources, unless the engine already
 * reports itself configured. It reads autoupdate.properties into a Config through
 * PropertiesConfigLoader. When the context has no version yet, it takes one from the revision key
 * of client-version.properties. A config without an API token gets one by registering a trial
 * client with the update server before the engine receives it. Failures passed to the error
 * handler are logged, with the stack trace only at debug level.
 */
package com.valdador.autoupdate.plusworkflow.config;

import com.valdador.autoupdate.patcher.Context;
import com.valdador.autoupdate.plusworkflow.update.engine.UpdateEngine;
import com.valdador.autoupdate.plusworkflow.util.Safe;
import com.valdador.autoupdate.server.client.UpdateServerClient;
import com.valdador.pwfl.SystemVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.val;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class AutoConfiguration {

	private static final Logger log = LoggerFactory.getLogger(AutoConfiguration.class);

	private final Context context;
	private final UpdateEngine engine;
	private final PropertiesConfigLoader configLoader;

	@PostConstruct
	public void configure() {
		if (engine.isConfigured()) {
			return;
		}
		Safe.safe(this::configureTrial, error -> {
			log.info("Skipping auto-configuration as it failed with an error: " + error.getMessage());
			log.debug("Skipping auto-configuration as it failed with an error: " + error.getMessage(), error);
		});
	}

	private void configureTrial() {
		val config = autoUpdateConfig();
		if (!config.isPresent()) {
			log.info("Skipping auto-configuration since no config available");
			return;
		}
		// A version already in the context wins, and the bundled revision is read only when none
		// is set. A missing revision stops here, before the update server or the engine is
		// touched.
		if (!context.hasVersion()) {
			val revision = clientRevision();
			if (!revision.isPresent()) {
				log.info("Skipping auto-configuration since no revision information provided");
				return;
			}
			context.setCurrentVersion(revision.get());
		}
		val finalConfig = withTrial(config.get());
		engine.applyConfiguration(finalConfig);
		log.info("Configured updates with config {} and version {}", finalConfig, context.getCurrentVersion());
	}

	private Config withTrial(Config config) {
		val client = UpdateServerClient.create();
		// A null token means the properties had no update.client.apiToken. withApiToken returns a
		// modified copy rather than changing the loaded config.
		if (config.getApiToken() == null) {
			val trial = client.trialRegistration().registerTrial();
			log.info("Registered new TRIAL auto-update client {}", trial);
			return config.withApiToken(trial.getApiToken());
		}
		return config;
	}

	private Optional<String> clientRevision() {
		return mapResource("client-version.properties", inputStream -> {
			val properties = new Properties();
			try {
				properties.load(inputStream);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			val revision = properties.getProperty("revision");
			// A missing or blank revision maps to null, which mapResource turns into an empty
			// Optional; for example " 1234 " becomes "1234".
			return StringUtils.isBlank(revision) ? null : revision.trim();
		});
	}

	private Optional<Config> autoUpdateConfig() {
		return mapResource("autoupdate.properties", this.configLoader::load);
	}

	private <T> Optional<T> mapResource(String path, Function<InputStream, T> mapper) {
		// The resource is looked up through SystemVersion's class loader. An absent resource, a
		// read error or an exception from the mapper all yield an empty Optional, and the stream
		// is closed in every case.
		val resource = new ClassPathResource(path, SystemVersion.class.getClassLoader());
		if (resource.exists()) {
			try (InputStream in = resource.getInputStream()) {
				return Optional.ofNullable(mapper.apply(in));
			} catch (Exception e) {
				log.error("Could not read system resource {}", resource, e);
			}
		}
		return Optional.empty();
	}

}
