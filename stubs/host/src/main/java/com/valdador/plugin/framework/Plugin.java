package com.valdador.plugin.framework;

import com.valdador.plugin.framework.requirements.Requirement;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

/**
 * Stand-in of the host's plug-in framework (not the real one): an installed plug-in, which is a jar
 * file whose manifest names it (Bundle-SymbolicName the key, Bundle-Name the name, Bundle-Version
 * the version, Require-Bundle the plug-ins it needs) and whose messages.properties holds its texts.
 * Each plug-in has a store folder.
 */
public class Plugin {

	private final File jar;
	private final PluginStore store;

	public Plugin(File jar, File storeRoot) {
		this.jar = jar;
		this.store = new PluginStore(new File(storeRoot, getKey()));
	}

	public String getKey() {
		return attribute("Bundle-SymbolicName");
	}

	public String getName() {
		return attribute("Bundle-Name");
	}

	public String getVersion() {
		return attribute("Bundle-Version");
	}

	/**
	 * The plug-ins of the Require-Bundle header, separated by commas: each a key with, after
	 * semicolons, bundle-version="V" (V or later is needed) and resolution:=optional.
	 */
	public Set<Requirement> getRequirements() {
		Set<Requirement> requirements = new HashSet<>();
		String header = attribute("Require-Bundle");
		for (String clause : header == null ? new String[0] : header.split(",")) {
			String[] parts = clause.trim().split("\\s*;\\s*");
			Version version = Version.parse("0.0.0");
			boolean optional = false;
			for (String part : parts) {
				if (part.startsWith("bundle-version=")) {
					version = Version.parse(part.substring("bundle-version=".length()).replace("\"", ""));
				}
				optional |= part.equals("resolution:=optional");
			}
			requirements.add(Requirement.builder().reference(Reference.of(parts[0], version)).optional(optional).build());
		}
		return requirements;
	}

	public PluginStore getPluginStore() {
		return store;
	}

	/**
	 * Installs a new jar of this plug-in in place of the current one.
	 */
	public void update(File newJar) throws IOException {
		FileUtils.copyFile(newJar, jar);
	}

	/**
	 * The text under the key in the plug-in's messages.properties, or the key itself.
	 */
	@SneakyThrows
	public String getMessage(String key) {
		Properties messages = new Properties();
		Resource resource = getResource("messages.properties");
		if (resource.exists()) {
			try (InputStream in = resource.getInputStream()) {
				messages.load(in);
			}
		}
		return messages.getProperty(key, key);
	}

	public Resource getResource(String name) {
		try {
			return new UrlResource("jar:" + jar.toURI() + "!/" + name);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@SneakyThrows
	private String attribute(String name) {
		try (JarFile file = new JarFile(jar)) {
			Attributes attributes = file.getManifest().getMainAttributes();
			return attributes.getValue(name);
		}
	}
}
