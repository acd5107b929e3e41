/*
 * Wraps the update and patch endpoints behind two blocking calls. checkNewest asks the server for
 * an UpdatePlan given project, channel and current version. downloadPatch streams a patch archive
 * to a file. Both execute synchronously on the calling thread, so callers wait for the network
 * round trip.
 */
package com.valdador.autoupdate.agent.server;

import com.valdador.autoupdate.agent.server.api.PatchEndpoint;
import com.valdador.autoupdate.agent.server.api.UpdateEndpoint;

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
public class UpdateServer {

	private final PatchEndpoint patchEndpoint;

	private final UpdateEndpoint updateEndpoint;

	@Autowired
	public UpdateServer(PatchEndpoint patchEndpoint, UpdateEndpoint updateEndpoint) {
		this.patchEndpoint = patchEndpoint;
		this.updateEndpoint = updateEndpoint;
	}

	public UpdatePlan checkNewest(String project, String channel, String version) throws IOException {
		// execute blocks until the response arrives; an IOException here means the request itself
		// failed, not a bad status.
		Response<UpdatePlan> updates = updateEndpoint.checkNewest(project, channel, version).execute();
		if (updates.isSuccessful()) {
			// Retrofit gives a null body for 204 and 205 responses, so callers may receive null
			// here.
			return updates.body();
		} else {
			// A non-2xx status raises an unchecked exception whose message includes the full
			// request URL, including the clientEnv parameter the shared call factory adds.
			throw new RuntimeException("Error retrieving available updates from " + updates.raw().request()
					.url() + " [STATUS_CODE: " + updates.code() + "]");
		}
	}

	public void downloadPatch(Patch patch, File destination) throws IOException {
		Response<ResponseBody> archive = patchEndpoint.download(patch.getId()).execute();
		if (archive.isSuccessful()) {
			FileUtils.forceMkdir(destination.getParentFile());
			try (InputStream in = archive.body().byteStream()) {
				try (FileOutputStream out = new FileOutputStream(destination)) {
					IOUtils.copy(in, out);
				}
			}
		}
		else {
			// The patch's toString output, not just its id, goes into the message along with the
			// HTTP reason and code.
			throw new IOException("Error downloading patch " + patch + ": " + archive.message() + " ("+archive
					.code()+")");
		}
	}
}
