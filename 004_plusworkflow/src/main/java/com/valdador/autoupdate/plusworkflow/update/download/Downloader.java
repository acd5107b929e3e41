/*
 * Writes patch archives into the plug-in store under Downloads.name of the patch id, whether
 * streamed from the update server or uploaded by hand. Both paths end in the one private upload,
 * so Downloads finds both kinds in the same place.
 */
package com.valdador.autoupdate.plusworkflow.update.download;

import com.valdador.autoupdate.patch.PatchMeta;
import com.valdador.autoupdate.server.client.UpdateServerClient;
import com.valdador.autoupdate.server.client.api.Patch;
import com.valdador.plugin.framework.PluginStore;

import java.io.InputStream;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Puts patch archives into the plug-in store, where Downloads finds them: from the update server or
 * uploaded by hand.
 */
@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class Downloader {

	private final PluginStore store;

	public void download(Patch patch, UpdateServerClient client) {
		// The client hands the archive stream to the callback; the key is the UUID's text, the
		// same text that the server's Patch.asPatchMeta puts in the meta's patch id.
		client.patches().download(patch.getId(), in -> upload(patch.getId().toString(), in));
	}

	public void upload(PatchMeta patch, InputStream archive) {
		// A hand-uploaded archive is filed under the patch id of its own meta.
		upload(patch.getPatchId(), archive);
	}

	/**
	 * Lets the store's checked exception pass out of the server callback unwrapped.
	 */
	@SneakyThrows
	private void upload(String patchId, InputStream archive) {
		store.store(Downloads.name(patchId), archive, true);
	}
}
