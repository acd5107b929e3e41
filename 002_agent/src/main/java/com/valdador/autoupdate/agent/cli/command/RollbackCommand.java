/*
 * Provides the "rollback" command, which builds a fresh Updater from the injected config, server
 * client and event endpoint and asks it to roll back. With the file option, the named backup under
 * the work restore folder is passed to the Updater. Without it, the no-argument rollback runs
 * instead. ExitStatus.OK is returned whenever the Updater call does not throw.
 */
package com.valdador.autoupdate.agent.cli.command;

import com.valdador.autoupdate.agent.Config;
import com.valdador.autoupdate.agent.WorkingDir;
import com.valdador.autoupdate.agent.server.UpdateServer;
import com.valdador.autoupdate.agent.server.api.EventEndpoint;
import com.valdador.autoupdate.agent.update.Updater;

import joptsimple.OptionSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.cli.command.OptionParsingCommand;
import org.springframework.boot.cli.command.options.OptionHandler;
import org.springframework.boot.cli.command.status.ExitStatus;
import org.springframework.stereotype.Component;

@Component
public class RollbackCommand extends OptionParsingCommand {

	@Autowired
	public RollbackCommand(Config config, UpdateServer updateServer, EventEndpoint eventEndpoint) {
		super("rollback", "Rollbacks last update", new Handler(config, updateServer, eventEndpoint));
	}

	private static class Handler extends OptionHandler {

		private final Config config;

		private final UpdateServer updateServer;

		private final EventEndpoint eventEndpoint;

		public Handler(Config config, UpdateServer updateServer, EventEndpoint eventEndpoint) {
			this.config = config;
			this.updateServer = updateServer;
			this.eventEndpoint = eventEndpoint;
		}

		@Override
		protected void options() {
			option("file", "Backup file name").withRequiredArg();
		}

		@Override
		protected ExitStatus run(OptionSet options) throws Exception {
			// A new Updater is built for each run, so no rollback state carries over between
			// invocations.
			Updater updater = new Updater(config, updateServer, eventEndpoint);
			if (options.has("file")){
				// The option value is relative to the restore folder, so "app.zip" becomes
				// work/restore/app.zip; existence is not checked here.
				updater.rollback(WorkingDir.backup((String)options.valueOf("file")));
			} else {
				updater.rollback();
			}
			return ExitStatus.OK;
		}
	}
}
