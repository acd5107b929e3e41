package com.valdador.autoupdate.plusworkflow.update.engine;

import com.valdador.autoupdate.plusworkflow.update.Changelog;
import com.valdador.autoupdate.plusworkflow.update.UpdateState;
import com.valdador.autoupdate.plusworkflow.update.Updates;
import com.valdador.autoupdate.plusworkflow.update.system.Rollback;

import java.io.InputStream;
import java.util.Date;

import lombok.Value;

/**
 * A part of the installation that updates on its own: the system or one plug-in.
 */
public interface ComponentUpdate {

	String key();

	UpdateState state();

	Updates getUpdates();

	Changelog getPendingChangelog();

	void check();

	void updateTo(String version);

	/**
	 * Schedules or applies what is ready; the patcher may run it no earlier than when.
	 */
	void confirm(Date when);

	void cancel();

	void rollback(Rollback rollback);

	/**
	 * Takes a patch archive uploaded by hand.
	 */
	ApplyResult apply(InputStream patch);

	@Value
	class ApplyResult {
		/**
		 * A false result always carries a message; ok() has none.
		 */
		boolean success;
		String message;

		public static ApplyResult ok() {
			return new ApplyResult(true, null);
		}

		/**
		 * invalidVersion("2", "1") gives "The patch updates version 1, but the current version is
		 * 2". Note that the uploaded version comes first in the text.
		 */
		public static ApplyResult invalidVersion(String current, String uploaded) {
			return new ApplyResult(false, "The patch updates version " + uploaded + ", but the current version is " + current);
		}
	}
}
