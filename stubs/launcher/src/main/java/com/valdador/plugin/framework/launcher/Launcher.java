package com.valdador.plugin.framework.launcher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.valdador.autoupdate.plusworkflow.PluginConfiguration;
import com.valdador.autoupdate.plusworkflow.config.Config;
import com.valdador.autoupdate.plusworkflow.update.engine.ComponentUpdate;
import com.valdador.autoupdate.plusworkflow.update.engine.UpdateEngine;
import com.valdador.autoupdate.plusworkflow.update.plugin.PluginUpdate;
import com.valdador.autoupdate.plusworkflow.update.system.Rollbacks;
import com.valdador.autoupdate.plusworkflow.update.system.SystemUpdate;
import com.valdador.autoupdate.server.client.ApiToken;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginControl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;

/**
 * Stand-in of the host platform (not the real one). It does the host's part for the update plug-in
 * and no more: starts the plug-in's configuration in a Spring context beside the host's beans (the
 * running Plugin, its PluginStore, PluginControl over the installed plug-ins, a ServletContext over
 * the web app folder), then takes commands, one a line, that call the plug-in's public calls.
 * Arguments: the web app folder, then the jars of other installed plug-ins. The plug-in stores
 * live in the folder of the setting host.store (default ./plugin-store); the host's
 * autoupdate.properties and client-version.properties are read from the class path.
 */
public class Launcher {

	private static final String HELP = "commands: configure URL [TOKEN] | check | update VERSION | confirm | cancel"
			+ " | upload FILE | rollbacks | rollback FILE_NAME | changelog | state | plugin KEY (check | update VERSION | state) | quit";

	private final AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
	private final Map<String, Plugin> plugins = new HashMap<>();
	private final Map<String, PluginUpdate> pluginUpdates = new HashMap<>();
	private final ObjectMapper json = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)
			.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
	private final PrintStream out;

	public Launcher(File root, List<File> installed, PrintStream out) throws Exception {
		this.out = out;
		File storeRoot = new File(System.getProperty("host.store", "plugin-store"));
		File self = new File(PluginConfiguration.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Plugin running = new Plugin(self, storeRoot);
		for (File jar : installed) {
			Plugin plugin = new Plugin(jar, storeRoot);
			plugins.put(plugin.getKey(), plugin);
		}
		List<Plugin> all = new ArrayList<>(plugins.values());
		all.add(running);

		spring.getBeanFactory().registerSingleton("plugin", running);
		spring.getBeanFactory().registerSingleton("pluginStore", running.getPluginStore());
		spring.getBeanFactory().registerSingleton("pluginControl", new PluginControl(all));
		spring.getBeanFactory().registerSingleton("servletContext",
				new MockServletContext("file:" + root.getAbsolutePath(), new FileSystemResourceLoader()));
		spring.register(PluginConfiguration.class);
		spring.refresh();
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: Launcher WEB_APP_FOLDER [INSTALLED_PLUGIN_JAR ...]");
			System.exit(2);
		}
		List<File> installed = new ArrayList<>();
		for (String jar : Arrays.asList(args).subList(1, args.length)) {
			installed.add(new File(jar));
		}
		Launcher launcher = new Launcher(new File(args[0]), installed, System.out);
		System.out.println(HELP);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			if (!line.trim().isEmpty()) {
				try {
					launcher.run(line.trim().split("\\s+"));
				} catch (Exception e) {
					System.out.println("error: " + e);
				}
			}
		}
		launcher.spring.close();
	}

	/**
	 * Runs one command and prints its answer as JSON.
	 */
	public void run(String... command) throws Exception {
		List<String> words = Arrays.asList(command);
		ComponentUpdate component = component(null);
		if (words.get(0).equals("plugin")) {
			component = component(words.get(1));
			words = words.subList(2, words.size());
		}
		Object answer;
		switch (words.get(0)) {
		case "configure":
			UpdateEngine engine = spring.getBean(UpdateEngine.class);
			Config config = (engine.isConfigured() ? engine.getConfig() : new Config())
					.withServerUrl(URI.create(words.get(1)));
			engine.applyConfiguration(words.size() > 2 ? config.withApiToken(ApiToken.of(words.get(2))) : config);
			answer = engine.getConfig();
			break;
		case "check":
			component.check();
			answer = component.getUpdates();
			break;
		case "update":
			component.updateTo(words.get(1));
			answer = component.getUpdates();
			break;
		case "confirm":
			component.confirm(new Date());
			answer = component.getUpdates();
			break;
		case "cancel":
			component.cancel();
			answer = component.getUpdates();
			break;
		case "upload":
			try (InputStream patch = new FileInputStream(words.get(1))) {
				answer = component.apply(patch);
			}
			break;
		case "rollbacks":
			answer = spring.getBean(Rollbacks.class).discover();
			break;
		case "rollback":
			String fileName = words.get(1);
			component.rollback(spring.getBean(Rollbacks.class).discover().stream()
					.filter(rollback -> rollback.getFileName().equals(fileName)).findFirst()
					.orElseThrow(() -> new IllegalArgumentException("No rollback " + fileName)));
			answer = component.getUpdates();
			break;
		case "changelog":
			answer = component.getPendingChangelog();
			break;
		case "state":
			answer = component.getUpdates();
			break;
		default:
			answer = HELP;
		}
		out.println(json.writeValueAsString(answer));
	}

	/**
	 * The system's update, or that of the installed plug-in with the key.
	 */
	public ComponentUpdate component(String pluginKey) {
		if (pluginKey == null) {
			return spring.getBean(SystemUpdate.class);
		}
		return pluginUpdates.computeIfAbsent(pluginKey,
				key -> spring.getBean(PluginUpdate.Factory.class).releaseChannel(plugins.get(key)));
	}

	public <T> T bean(Class<T> type) {
		return spring.getBean(type);
	}
}
