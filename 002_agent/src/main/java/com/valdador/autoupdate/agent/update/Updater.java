/*
 * Drives the agent's update and rollback flows. It reads the current project version from a marker
 * file in the app location and asks the update server for a plan of patches. Patches not already
 * in the working directory are downloaded, then each one is validated, backed up and applied in
 * plan order. Rollback applies a single backup archive for the current version through the same
 * validate-and-apply steps. Each attempt is reported to the event endpoint as JSON, and failures
 * while sending those events are discarded.
 */
package com.valdador.autoupdate.agent.update;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Stopwatch;
import com.valdador.autoupdate.agent.Config;
import com.valdador.autoupdate.agent.WorkingDir;
import com.valdador.autoupdate.agent.cli.CLI;
import com.valdador.autoupdate.agent.server.Patch;
import com.valdador.autoupdate.agent.server.UpdatePlan;
import com.valdador.autoupdate.agent.server.UpdateServer;
import com.valdador.autoupdate.agent.server.api.EventEndpoint;
import com.valdador.autoupdate.agent.update.PatchValidator.ValidationResult;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.commons.FileUtils;

import retrofit2.Call;
import retrofit2.Response;

public class Updater {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private Config config;
	private UpdateServer server;
	private EventEndpoint eventEndpoint;
	
	public Updater(Config config, UpdateServer updateServer, EventEndpoint eventEndpoint) {
		this.config = config;
		this.server = updateServer;
		this.eventEndpoint = eventEndpoint;
		
		CLI.line("Project: %s", config.getProject());
		CLI.line("Channel: %s", config.getChannel());
		CLI.line("Project directory: %s", config.getApp().getLocation().getAbsolutePath());
		CLI.line("Working directory: %s", WorkingDir.get().getAbsolutePath());
		CLI.emptyLine();
	}
	
	/**
	 * Applies a backup only when exactly one exists for the current version. With none or several,
	 * it prints the candidates and returns without changes, leaving the choice to the file
	 * overload.
	 */
	public void rollback() throws Exception {
		PatchBackup backup = new PatchBackup(config);
		String version = readVersion();
		
		List<File> backups = backup.readBackups(version);
		
		if(backups.isEmpty()) {
			CLI.line("No backups found");
			return;
		}
		
		if(backups.size() > 1) {
			CLI.line("Found %d possible backups. Use --file parameter to specify valid file.", backups.size());
			
			for(int i=0; i<backups.size(); i++) {
				CLI.line("\t%d. %s", i+1, backups.get(i).getName());
			}
			
			return;
		}
		
		rollback(backups.get(0));
	}

	public void rollback(File file) throws Exception {
		PatchApply apply = new PatchApply(config);
		PatchValidator validator = new PatchValidator(config);
		
		if(!file.exists()) {
			CLI.line("Backup file [%s] not found", file.getAbsolutePath());
			return;
		}
		
		CLI.emptyLine();
		CLI.line("Rolling back update using '%s' backup", file.getName());
		
		// Declared outside the try so the catch block can report whatever was known before the
		// failure; both stay null if opening or validating the archive throws.
		String patchId = null;
		ValidationResult validation = null;
		
		try(Archive archive = new Archive(file)) {
			archive.open();
			
			validation = validator.validate(archive);
			
			// When validation does not allow proceeding, nothing is applied and no event is sent.
			if(validation.isProceed()) {		
				patchId = archive.getMeta().getPatchId();
				
				CLI.emptyLine();
				apply.applyPatch(archive);
				CLI.line("Rolled back version to '%s'", archive.getMeta().getToVersion());
				
				sendEventSafe(eventEndpoint.rollbackSuccess(patchId, eventData(validation, null)));
			}
		}
		catch(Exception ex) {
			sendEventSafe(eventEndpoint.rollbackError(patchId, eventData(validation, ex)));
			throw ex;
		}
	}

	/**
	 * Patches are applied one after another, so each depends on the version the previous one
	 * produced. A validation refusal stops the whole run, and an exception is reported and then
	 * rethrown, so later patches are never attempted.
	 */
	public void updateToNewest() throws Exception {
		String version = readVersion();

		CLI.line("Checking for updates from version '%s'...", version);
		UpdatePlan updatePlan = server.checkNewest(config.getProject(), config.getChannel(), version);
		
		if(!updatePlan.hasUpdates()) {
			CLI.line("Project is up to date");
			return;
		}
		
		CLI.emptyLine();
		CLI.line("New updates (%d) are available:", updatePlan.getPatches().size());
		for(int i=0; i<updatePlan.getPatches().size(); i++) {
			Patch patch = updatePlan.getPatches().get(i);
			CLI.line("\t%d. from '%s' to '%s'", i+1, patch.getFromVersion(), patch.getToVersion());
		}
	
		if(!CLI.promptYN("Do you want to continue? [Y/n]: ")) {
			return;
		}
		CLI.emptyLine();
		
		Stopwatch time = Stopwatch.createStarted();
		CLI.line("Downloading patches from update server: %s", config.getServer().getAddress());
		
		// Every patch is downloaded before any is applied, so a download failure leaves the
		// project untouched.
		downloadUpdates(updatePlan);
		
		CLI.line("Done in %s [ms]", time.elapsed(TimeUnit.MILLISECONDS));
		
		PatchValidator validator = new PatchValidator(config);
		
		PatchBackup backup = new PatchBackup(config);
		PatchApply apply = new PatchApply(config);
		
		// Counts the 1-based position for the progress line, e.g. the second of three patches
		// prints "(2 of 3)".
		int i = 1;
		for(Patch patch : updatePlan.getPatches()) {
			
			CLI.emptyLine();
			CLI.line("Update '%s' to '%s' (%d of %d)", patch.getFromVersion(), patch.getToVersion(), i++, updatePlan.getPatches().size());
			
			ValidationResult validation = null;
			
			File patchFile = WorkingDir.patch(patch.getId());
			
			try(Archive archive = new Archive(patchFile)) {
				archive.open();
				
				validation = validator.validate(archive);
				
				if(validation.isProceed()) {
					CLI.emptyLine();
					// The backup is taken before applying, so a later rollback can find an archive
					// for this version.
					backup.createBackup(archive);
					
					CLI.emptyLine();
					apply.applyPatch(archive);
					
					sendEventSafe(eventEndpoint.updateSuccess(patch.getId(), eventData(validation, null)));
				}
				else {
					// Returns from the whole update, not just this patch; the remaining patches
					// stay unapplied.
					return;
				}				
			}
			catch(Exception ex) {
				sendEventSafe(eventEndpoint.updateError(patch.getId(), eventData(validation, ex)));
				throw ex;
			}
		}
	}
	
	private void downloadUpdates(UpdatePlan updatePlan) throws IOException {
		for(Patch patch : updatePlan.getPatches()) {
			File downloaded = WorkingDir.patch(patch.getId());
			// An existing file under the patch id is reused, so a rerun after a failure downloads
			// only the missing patches.
			if(!downloaded.exists()) {
				server.downloadPatch(patch, downloaded);
			}
		}
	}
	
	/**
	 * The whole file content is used as the version string without trimming. Any read failure
	 * becomes a fatal RuntimeException telling the user to run init.
	 */
	private String readVersion() {
		File meta = new File(config.getApp().getLocation(), ".autoupdate");
		try {
			return FileUtils.readFileToString(meta, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException("FATAL: cannot determine current project version - start 'init' command first!");
		}
	}

	/**
	 * Discards any exception so event reporting cannot abort an update or rollback; sendEvent has
	 * already logged the details.
	 */
	private void sendEventSafe(Call<Void> call) {
		try {
			sendEvent(call);
		} catch(Exception ignored) {	
		}		
	}
	
	/**
	 * Executes the call synchronously. A non-successful response or an IOException is logged with
	 * the request and then turned into a RuntimeException.
	 */
	private void sendEvent(Call<Void> call) {
		
		try  {
			Response<Void> response = call.execute();
			
			if(!response.isSuccessful()) {		
				logger.error("Error sending event {}: {},{}", call.request(), response.message(), response.errorBody().string());
				throw new RuntimeException("Error during communication with update server");
			}
		} 
		catch (IOException e) {
			logger.error("Error sending event {}", call.request(), e);
			throw new RuntimeException("Error during communication with update server");
		}
	}
	
	private String eventData(ValidationResult validation, Exception error) throws JsonProcessingException {
		// success is true exactly when no error is given, and msg carries the exception's message,
		// which may itself be null.
		EventData data = new EventData(error == null, error != null ? error.getMessage() : null, validation);
		
		String result = new ObjectMapper().writeValueAsString(data);
		logger.info("Event data: " + result);
		return result;
	}

	/**
	 * Serialized by Jackson through its getters into the fields success, msg and validation.
	 */
	public static class EventData {
		
		private boolean success;
		private String msg;
		private ValidationResult validation;
		
		public EventData(boolean success, String msg, ValidationResult result) {
			this.success = success;
			this.msg = msg;
			this.validation = result;
		}
		
		public boolean isSuccess() {
			return success;
		}
		
		public String getMsg() {
			return msg;
		}
		
		public ValidationResult getValidation() {
			return validation;
		}
		
	}
}
