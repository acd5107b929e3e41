package com.valdador.autoupdate.agent;

import java.io.File;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The update.* settings the commands work with: which project and channel to follow, the
 * application folder and the update server.
 */
@Data
@Component
@ConfigurationProperties(prefix = "update")
public class Config {

	private String project;
	private String channel;
	/**
	 * The nested objects are created up front, so update.app.* and update.server.* bind into them
	 * and the getters are never null.
	 */
	private App app = new App();
	private Server server = new Server();

	@Data
	public static class App {
		/**
		 * Bound from the property's path string.
		 */
		private File location;
	}

	@Data
	public static class Server {
		private String address;
	}
}
