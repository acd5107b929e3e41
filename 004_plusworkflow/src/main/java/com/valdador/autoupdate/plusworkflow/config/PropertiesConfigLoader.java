/*
 * Builds a Config from a UTF-8 properties stream, mapping the update.project, update.channel,
 * update.client.env and update.client.apiToken keys onto its fields.
 */
package com.valdador.autoupdate.plusworkflow.config;

import com.valdador.autoupdate.server.client.ApiToken;
import com.valdador.autoupdate.server.client.Environment;

import java.io.InputStream;
import java.util.Optional;

import lombok.SneakyThrows;
import lombok.val;

import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.stereotype.Component;

@Component
public class PropertiesConfigLoader {

	@SneakyThrows
	public Config load(InputStream inputStream) {
		val resource = new EncodedResource(new InputStreamResource(inputStream), "UTF-8");
		val properties = PropertiesLoaderUtils.loadProperties(resource);
		// serverUrl is not read here, so the builder default applies. An absent apiToken key stays
		// null, which makes AutoConfiguration register a trial, and an absent env key passes null
		// to the Environment builder.
		return Config.builder()
				.systemProject(properties.getProperty("update.project"))
				.systemChannel(properties.getProperty("update.channel"))
				.environment(Environment.builder().env(properties.getProperty("update.client.env")).build())
				.apiToken(
						Optional.ofNullable(properties.getProperty("update.client.apiToken"))
								.map(ApiToken::of)
								.orElse(null))
				.build();
	}

}
