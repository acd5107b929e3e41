/*
 * Fetches a patch archive by id through the patch endpoint and streams the response body into the
 * given file. Missing parent folders are created first. A non-2xx response raises an IOException
 * instead of writing anything.
 */
package com.valdador.autoupdate.agent.server;

import com.valdador.autoupdate.agent.server.api.PatchEndpoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import retrofit2.Response;

@Component
public class PatchDownloader {

	@Autowired
	private PatchEndpoint patchEndpoint;

	public void downloadPatch(String id, File destination) throws IOException {
		Response<ResponseBody> archive = patchEndpoint.download(id).execute();
		// isSuccessful covers only 2xx status codes.
		if (archive.isSuccessful()){
			FileUtils.forceMkdir(destination.getParentFile());
			// Copying stream to stream keeps the archive out of memory, and both try blocks close
			// the network body and the file even when the copy fails.
			try (InputStream in = archive.body().byteStream()) {
				try (FileOutputStream out = new FileOutputStream(destination)) {
					IOUtils.copy(in, out);
				}
			}
		} else {
			// The HTTP reason phrase and status code go into the message, e.g. "Error downloading
			// patch 7: Not Found (404)".
			throw new IOException("Error downloading patch " + id + ": " + archive.message() + " (" + archive.code() + ")");
		}
	}
}
