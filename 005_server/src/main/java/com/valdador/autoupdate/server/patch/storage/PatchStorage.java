/*
 * Writes and reads patch archives under the patches subfolder of the configured data directory,
 * one file per patch id. store creates the folder, opens the target file and hands that stream to
 * the caller's StorageOutput. If writing fails it removes the partial file. read wraps the same
 * path as a Spring resource without checking that the file exists.
 */
package com.valdador.autoupdate.server.patch.storage;

import com.valdador.autoupdate.server.patch.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * Keeps each patch's archive as a file named by the patch id in the data folder.
 */
@Component
public class PatchStorage {

	private final File dir;

	public PatchStorage(@Value("${data.dir}") File dataDir) {
		this.dir = new File(dataDir, "patches");
	}

	public void store(Patch patch, StorageOutput output) throws IOException {
		FileUtils.forceMkdir(dir);
		File target = file(patch);
		try (OutputStream out = new FileOutputStream(target)) {
			output.store(out);
		} catch (IOException | RuntimeException e) {
			// Removes the half-written file before rethrowing, so a truncated archive is not left
			// under the patch's id.
			FileUtils.deleteQuietly(target);
			throw e;
		}
	}

	public Resource read(Patch patch) {
		return new FileSystemResource(file(patch));
	}

	private File file(Patch patch) {
		return new File(dir, patch.getId().toString());
	}

	public interface StorageOutput {
		void store(OutputStream out) throws IOException;
	}
}
