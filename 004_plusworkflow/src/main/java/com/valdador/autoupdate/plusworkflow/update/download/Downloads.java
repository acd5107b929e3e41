package com.valdador.autoupdate.plusworkflow.update.download;

import com.valdador.autoupdate.patch.PatchMeta;
import com.valdador.plugin.framework.PluginStore;
import com.valdador.plugin.framework.PluginStoreResource;

import lombok.AllArgsConstructor;

/**
 * The patch archives downloaded into the plug-in store, each under patches/&lt;patch id&gt;.
 */
@AllArgsConstructor
public class Downloads {

	private final PluginStore store;

	/**
	 * Null when the archive was not downloaded.
	 */
	public PluginStoreResource patchArchive(PatchMeta patch) {
		return store.read(name(patch.getPatchId()));
	}

	/**
	 * For example, patch id "id-1" gives "patches/id-1". The package-private access lets
	 * Downloader build the same name.
	 */
	static String name(String patchId) {
		return "patches/" + patchId;
	}
}
