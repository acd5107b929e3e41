package com.valdador.plugin.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in of the host's plug-in framework (not the real one): a resource of a plug-in store.
 */
public class PluginStoreResource {

	private final File file;

	PluginStoreResource(File file) {
		this.file = file;
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}
}
