/*
 * Drives updates of the main system through the shared update state machine. It asks the update
 * server for the newest patches and validates the first downloaded or uploaded patch archive
 * against the running system. It does not patch in place: it stages the patch archives, a saved
 * PatcherPlan and a patcher jar under ".patcher" in the context root, then moves to a postponed
 * state. Rollbacks are staged the same way, with a plan that lists rollback file names instead of
 * patch ids. apply takes a manual upload only when the state machine can fire UPLOADED;
 * configureStateMachine adds that transition.
 */
package com.valdador.autoupdate.plusworkflow.update.system;

import com.github.oxo42.stateless4j.StateMachineConfig;
import com.valdador.autoupdate.patch.PatchMeta;
import com.valdador.autoupdate.patch.plusworkflow.ValidationResult;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patcher.Context;
import com.valdador.autoupdate.patcher.PatcherPlan;
import com.valdador.autoupdate.patcher.step.Validator;
import com.valdador.autoupdate.plusworkflow.update.Changelog;
import com.valdador.autoupdate.plusworkflow.update.Patches;
import com.valdador.autoupdate.plusworkflow.update.UpdateEvent;
import com.valdador.autoupdate.plusworkflow.update.UpdateState;
import com.valdador.autoupdate.plusworkflow.update.download.DownloadQueue;
import com.valdador.autoupdate.plusworkflow.update.download.Downloader;
import com.valdador.autoupdate.plusworkflow.update.download.Downloads;
import com.valdador.autoupdate.plusworkflow.update.engine.ComponentUpdate;
import com.valdador.autoupdate.plusworkflow.update.engine.UpdateEngine;
import com.valdador.autoupdate.plusworkflow.update.support.AbstractComponentUpdate;
import com.valdador.autoupdate.plusworkflow.update.support.StateSummaryMapper;
import com.valdador.autoupdate.server.client.UpdateServerClient;
import com.valdador.autoupdate.server.client.api.AvailableUpdates;
import com.valdador.plugin.framework.Plugin;
import com.valdador.pwfl.SystemVersion;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public class SystemUpdate extends AbstractComponentUpdate {

	private static final Logger log = LoggerFactory.getLogger(SystemUpdate.class);

	/**
	 * Two contexts meet here: the injected patcher Context, kept in the field, and getContext()
	 * from the superclass, whose property map the constructor seeds. The postponed check runs
	 * after super has built the state machine, so it sees the state the machine starts in.
	 */
	@Autowired
	public SystemUpdate(Plugin plugin, Context context, UpdateEngine engine, DownloadQueue downloadQueue,
			StateSummaryMapper summaryMapper, Rollbacks rollbacks, Downloader downloader) {
		super(plugin.getPluginStore(), engine, downloadQueue, summaryMapper);
		this.context = context;
		this.plugin = plugin;
		this.rollbacks = rollbacks;
		this.downloader = downloader;
		this.getContext().getProperties().put("systemVersion", SystemVersion.getVersion());
		this.getContext().getProperties().put("rollbacks", rollbacks.discover());
		UpdateState state = getStateMachine().getState();
		// a postponed update without a saved plan cannot be carried out
		if ((state == UpdateState.POSTPONED_BACKUP || state == UpdateState.POSTPONED_UPDATE) && !PatcherPlan.load(context).isPresent()) {
			getStateMachine().fire(UpdateEvent.CANCEL);
		}
	}

	private final Context context;
	private final Plugin plugin;
	private final Rollbacks rollbacks;
	private final Downloader downloader;

	@Override
	protected boolean autoConfirm() {
		return false;
	}

	@Override
	protected boolean needsValidation() {
		return true;
	}

	@Override
	protected boolean persistentState() {
		return true;
	}

	@Override
	public String key() {
		return "plusworkflow";
	}

	@Override
	protected String getProjectName() {
		// Both project and channel resolve to null until the engine has a configuration.
		return getEngine().isConfigured() ? getEngine().getConfig().getSystemProject() : null;
	}

	@Override
	protected String getProjectDisplayName() {
		return "PlusWorkflow";
	}

	@Override
	protected String getChannelName() {
		return getEngine().isConfigured() ? getEngine().getConfig().getSystemChannel() : null;
	}

	@Override
	protected String getVersion() {
		// On a missing version this reports the error and returns null. In apply,
		// fromVersion.equals(null) is then false, so every upload is answered with invalidVersion.
		if (context.hasVersion()) {
			return context.getCurrentVersion();
		} else {
			error(new IllegalStateException("Cannot resolve system version"));
			return null;
		}
	}

	@Override
	public Changelog getPendingChangelog() {
		// Reads each pending patch's index and folds the added, deleted and updated entries from
		// Changelog.none() with merge, so an empty pending list yields none().
		return getContext().getPatchesToApply().stream().map(this::readIndex)
				.map(index -> Changelog.builder().added(index.getAdded()).deleted(index.getDeleted())
						.updated(index.getUpdated()).build())
				.reduce(Changelog.none(), Changelog::merge);
	}

	@Override
	protected Patches getAvailablePatches(UpdateServerClient client) {
		AvailableUpdates updates = client.updates().checkNewest(getProjectName(), getChannelName(), getVersion());
		// The patches from checkNewest are wrapped together with the newest version they lead to.
		return new InOrderPatches(updates.getNewestVersion(), updates.getPatches());
	}

	@Override
	@SneakyThrows
	protected boolean applyUpdates(List<PatchMeta> patches, Downloads download) {
		// The pending archives are named by patch id, so each id must also parse as a UUID in the
		// loop below. A non-UUID id throws IllegalArgumentException after its archive has already
		// been written here.
		File patcherHome = new File(context.getRoot(), ".patcher");
		patcherHome.mkdirs();

		File pendingDir = new File(patcherHome, "pending");
		pendingDir.mkdirs();

		// Download patches
		for (PatchMeta patch : patches) {
			File target = new File(pendingDir, patch.getPatchId());
			try (InputStream in = download.patchArchive(patch).getInputStream();
					FileOutputStream out = new FileOutputStream(target)) {
				IOUtils.copy(in, out);
			}
		}

		// Save patcher plan
		List<UUID> patchesIds = new ArrayList<>();
		for (PatchMeta patch : patches) {
			patchesIds.add(UUID.fromString(patch.getPatchId()));
		}

		// The plan keeps the patch ids in the order given. It holds no rollbacks, carries the
		// applyAfter value from the shared context, and records the current version as the
		// starting point.
		PatcherPlan plan = PatcherPlan.builder()
				.client(PatcherPlan.ClientContext.builder().environment(getEngine().getConfig().getEnvironment())
						.token(getEngine().getConfig().getApiToken()).build())
				.serverURI(getEngine().getConfig().getServerUrl()).version(context.getCurrentVersion())
				.patches(patchesIds).rollbacks(Collections.emptyList()).applyAfter(getContext().getApplyAfter()).build();
		plan.save(context);

		// Copy patcher binary
		Resource resource = plugin.getResource("patcher.jar");
		// The jar is rewritten on each call, so the staged patcher always comes from this plugin's
		// bundled resource.
		File patcherBin = new File(context.getRoot(), ".patcher/patcher.jar");
		try (InputStream inputStream = resource.getInputStream()) {
			FileUtils.copyInputStreamToFile(inputStream, patcherBin);
		}

		// Publishes applyAfter for the state summary, then fires APPLIED_POSTPONE. The method
		// returns true once staging completes; any I/O failure is rethrown unchecked instead.
		getContext().getProperties().put("applyAfter", plan.getApplyAfter());
		getStateMachine().fire(UpdateEvent.APPLIED_POSTPONE);
		return true;
	}

	@Override
	@SneakyThrows
	protected boolean validate(List<PatchMeta> patches, Downloads download) {
		// Only patches.get(0) is checked, and an empty list throws IndexOutOfBoundsException. The
		// archive is copied to a temp file because Archive opens a File, and the finally block
		// deletes that file on success and failure alike.
		Validator validator = new Validator(context);
		File temp = null;
		try {
			temp = File.createTempFile("temp", ".patch");
			PatchMeta patch = patches.get(0);
			try (InputStream in = download.patchArchive(patch).getInputStream();
					FileOutputStream out = new FileOutputStream(temp)) {
				IOUtils.copy(in, out);
			}
			try (Archive archive = new Archive(temp)) {
				archive.open();
				ValidationResult result = validator.validate(archive);
				log.info(result.toFormattedString());
				// The full result is kept under "validationResult" so callers can show why a patch
				// was rejected; only its valid() flag is returned.
				getContext().getProperties().put("validationResult", result);
				return result.valid();
			}
		} finally {
			if (temp != null) {
				temp.delete();
			}
		}
	}

	@Override
	@SneakyThrows
	protected void cancelPostponed() {
		// The pending directory may be gone already, when the patcher has run and cleaned up.
		File patcherHome = new File(context.getRoot(), ".patcher");
		patcherHome.mkdirs();

		File pendingDir = new File(patcherHome, "pending");
		// FileUtils.deleteDirectory returns without error when the directory is missing, and
		// deleteQuietly ignores a missing plan file, so cancelling twice is harmless.
		FileUtils.deleteDirectory(pendingDir);

		FileUtils.deleteQuietly(new File(patcherHome, "patcher.plan"));
	}

	@Override
	@SneakyThrows
	protected void applyRollback(Rollback rollback) {
		Validator validator = new Validator(context);
		// resolve gives the rollbacks in the order they must run. Only the first is validated
		// against the current system, and a failed check throws before any plan or jar is written.
		List<Rollback> order = this.rollbacks.resolve(rollback);
		File temp = null;
		try {
			temp = File.createTempFile("temp", ".patch");
			try (InputStream in = new FileInputStream(order.get(0).resolve(context));
					FileOutputStream out = new FileOutputStream(temp)) {
				IOUtils.copy(in, out);
			}
			try (Archive archive = new Archive(temp)) {
				archive.open();
				ValidationResult result = validator.validate(archive);
				log.info("Rollback {} validation result: {}", rollback, result.toFormattedString());
				if (!result.valid()) {
					throw new IllegalStateException("Validation failed when rolling back updates");
				}
			}

			File patcherHome = new File(context.getRoot(), ".patcher");
			patcherHome.mkdirs();

			List<String> rollbacks = new ArrayList<>();
			// File names are collected in resolved order, and the patcher applies them in that
			// order.
			for (Rollback rb : order)
				rollbacks.add(rb.getFileName());

			// Save patcher plan
			PatcherPlan plan = PatcherPlan.builder()
					.client(PatcherPlan.ClientContext.builder().environment(getEngine().getConfig().getEnvironment())
							.token(getEngine().getConfig().getApiToken()).build())
					.serverURI(getEngine().getConfig().getServerUrl()).version(context.getCurrentVersion())
					.patches(Collections.emptyList()).rollbacks(rollbacks).build();
			// Unlike applyUpdates, this plan sets no applyAfter and no state event is fired here.
			plan.save(context);

			// Copy patcher binary
			Resource resource = plugin.getResource("patcher.jar");
			File patcherBin = new File(context.getRoot(), ".patcher/patcher.jar");
			try (InputStream inputStream = resource.getInputStream()) {
				FileUtils.copyInputStreamToFile(inputStream, patcherBin);
			}
		} finally {
			if (temp != null) {
				temp.delete();
			}
		}
	}

	@Override
	protected void configureStateMachine(StateMachineConfig<UpdateState, UpdateEvent> config) {
		// Lets a manual upload start validation from error, initial and idle states; other states
		// keep whatever transitions the superclass configures.
		EnumSet.of(UpdateState.ERROR, UpdateState.INITIAL, UpdateState.UP_TO_DATE, UpdateState.NO_UPDATES,
				UpdateState.UPDATES_AVAILABLE)
				.forEach(state -> config.configure(state).permit(UpdateEvent.UPLOADED, UpdateState.VALIDATING));
	}

	@Override
	@SneakyThrows
	public ComponentUpdate.ApplyResult apply(InputStream stream) {
		// Without this guard, fire(UPLOADED) further down would fail only after the upload had
		// been stored.
		if (!getStateMachine().canFire(UpdateEvent.UPLOADED)) {
			throw new IllegalStateException("Could not apply now: current state" + getStateMachine().getState());
		}
		// The stream is buffered because it is read twice: once to extract PatchMeta and once to
		// hand the archive to the downloader.
		byte[] bytes = IOUtils.toByteArray(stream);
		PatchMeta patch = Archive.readMeta(new ByteArrayInputStream(bytes));
		// A patch built from another base version is refused before storing. For example,
		// fromVersion "1.0" against a current "1.1" returns invalidVersion("1.1", "1.0").
		if (!patch.getFromVersion().equals(getVersion())) {
			log.info("Invalid version uploaded: {} != {}", patch.getFromVersion(), getVersion());
			return ComponentUpdate.ApplyResult.invalidVersion(getVersion(), patch.getFromVersion());
		}
		downloader.upload(patch, new ByteArrayInputStream(bytes));
		// The upload becomes the only pending patch, so validate, which checks patches.get(0),
		// examines exactly this archive after UPLOADED moves the machine to VALIDATING.
		getContext().setPatchesToApply(Arrays.asList(patch));
		getStateMachine().fire(UpdateEvent.UPLOADED);
		return ComponentUpdate.ApplyResult.ok();
	}

}
