package com.valdador.plugin.framework;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in of the host's plug-in framework (not the real one): a plug-in's own resources, kept as
 * files in its store folder.
 */
public class PluginStore {

	private final File dir;

	public PluginStore(File dir) {
		this.dir = dir;
	}

	/**
	 * Keeps the stream's content under the name; an existing resource is replaced only when
	 * overwrite is set.
	 */
	public void store(String name, InputStream content, boolean overwrite) throws IOException {
		File file = new File(dir, name);
		if (overwrite || !file.exists()) {
			FileUtils.copyInputStreamToFile(content, file);
		}
	}

	/**
	 * Null when no resource has the name.
	 */
	public PluginStoreResource read(String name) {
		File file = new File(dir, name);
		return file.exists() ? new PluginStoreResource(file) : null;
	}
}
