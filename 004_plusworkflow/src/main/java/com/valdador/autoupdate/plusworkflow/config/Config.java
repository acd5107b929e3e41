/*
 * Holds the update target settings, writing them to JSON for save and parsing them back in read
 * through one shared Jackson mapper. Lombok supplies accessors, a builder and with-methods that
 * return modified copies. The generated toString leaves out apiToken, so logging a Config does not
 * print the token.
 */
package com.valdador.autoupdate.plusworkflow.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.autoupdate.plusworkflow.util.Consumer;
import com.valdador.autoupdate.server.client.ApiToken;
import com.valdador.autoupdate.server.client.Environment;

import java.beans.ConstructorProperties;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.With;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"systemProject", "systemChannel", "serverUrl", "apiToken", "environment"})))
@With
@ToString(of = {"systemProject", "systemChannel", "serverUrl", "environment"})
public class Config {

	public static final String DEFAULT_ADDR = "https://www.updates.example";
	private static final String OLD_DEFAULT_ADDR = "http://www.updates.example";

	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	private String systemProject;
	private String systemChannel;
	private URI serverUrl = URI.create(DEFAULT_ADDR);
	private ApiToken apiToken;
	private Environment environment;

	@SneakyThrows
	public void save(Consumer<InputStream> consumer) {
		consumer.accept(new ByteArrayInputStream(OBJECT_MAPPER.writeValueAsBytes(this)));
	}

	@SneakyThrows
	public static Config read(InputStream inputStream) {
		try {
			Config config = OBJECT_MAPPER.readValue(inputStream, Config.class);
			// configs saved with the old plain-http default address are moved to the current one
			if (config.getServerUrl() == null || config.getServerUrl().toString().equals(OLD_DEFAULT_ADDR)) {
				// A missing serverUrl is reset to the current default as well.
				config.setServerUrl(URI.create(DEFAULT_ADDR));
			}
			return config;
		} catch (JsonProcessingException e) {
			throw new CorruptedConfigException(e);
		}
	}

	// Lombok's builder ignores the serverUrl field initializer, so this builder field gives
	// Config.builder() the same default.
	public static class ConfigBuilder {
		private URI serverUrl = URI.create(DEFAULT_ADDR);
	}

}
