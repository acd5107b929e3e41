/*
 * Provides the "update" command, which ignores its arguments and delegates entirely to
 * Updater.updateToNewest. It builds a new Updater from the injected config, server client and
 * event endpoint on each run. OK is returned whenever no exception is thrown, and any failure
 * propagates to the CLI runner, which logs it and turns it into an exit code.
 */
package com.valdador.autoupdate.agent.cli.command;

import com.valdador.autoupdate.agent.Config;
import com.valdador.autoupdate.agent.server.UpdateServer;
import com.valdador.autoupdate.agent.server.api.EventEndpoint;
import com.valdador.autoupdate.agent.update.Updater;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.cli.command.AbstractCommand;
import org.springframework.boot.cli.command.status.ExitStatus;
import org.springframework.stereotype.Component;

@Component
public class UpdateCommand extends AbstractCommand {

	private final Config config;

	private final UpdateServer updateServer;

	private final EventEndpoint eventEndpoint;

	@Autowired
	public UpdateCommand(Config config, UpdateServer updateServer, EventEndpoint eventEndpoint) {
		super("update", "Updates application to newest version");
		this.config = config;
		this.updateServer = updateServer;
		this.eventEndpoint = eventEndpoint;
	}

	@Override
	public ExitStatus run(String... args) throws Exception {
		Updater updater = new Updater(config, updateServer, eventEndpoint);
		updater.updateToNewest();
		return ExitStatus.OK;
	}
}
