/*
 * Fetches a marker file from the web application root through the injected servlet context and
 * returns its full text as the version, or absent when the file does not exist.
 */
package com.valdador.autoupdate.plusworkflow.update.system;

import com.google.common.base.Optional;

import java.io.InputStream;
import java.net.URL;

import javax.servlet.ServletContext;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.UrlResource;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class SystemVersionResolver {
	@Autowired
	private ServletContext context;

	// Reads the system version from the /.autoupdate file in the web application root
	@SneakyThrows
	public Optional<String> get() {
		URL resource = context.getResource("/.autoupdate");
		if (resource != null) {
			UrlResource res = new UrlResource(resource);
			try (InputStream in = res.getInputStream()) {
				// Reads with the platform default charset and does not trim, so a trailing newline
				// stays in the version.
				String version = IOUtils.toString(in);
				// A blank or whitespace-only file throws IllegalArgumentException instead of
				// returning absent.
				Assert.hasText(version);
				return Optional.of(version);
			}
		}
		return Optional.absent();
	}

}
