/*
 * Provides the "init" command, which stores a version string in an ".autoupdate" file inside the
 * configured application location. That file marks the project's current version for later
 * updates. The command needs the version option, and without it the command prints usage and
 * returns ERROR before writing anything.
 */
package com.valdador.autoupdate.agent.cli.command;

import com.valdador.autoupdate.agent.Config;
import com.valdador.autoupdate.agent.cli.CLI;

import java.io.File;

import joptsimple.OptionSet;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.cli.command.OptionParsingCommand;
import org.springframework.boot.cli.command.options.OptionHandler;
import org.springframework.boot.cli.command.status.ExitStatus;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class InitCommand extends OptionParsingCommand {

	@Autowired
	public InitCommand(Config config) {
		super("init", "Initializes project by marking it with current version", new Handler(config));
	}

	private static class Handler extends OptionHandler {

		Config config;

		Handler(Config config) {
			this.config = config;
		}

		@Override
		protected void options() {
			// withRequiredArg means the option must be followed by a value whenever it is given.
			option("version", "Current project version").withRequiredArg();
		}

		@Override
		protected ExitStatus run(OptionSet options) throws Exception {
			String version = (String) options.valueOf("version");
			// hasText rejects both an absent option (null) and a blank value.
			if (!StringUtils.hasText(version)){
				CLI.line("'version' argument is missing - usage: init -v <version>");
				return ExitStatus.ERROR;
			}
			File meta = new File(config.getApp().getLocation(), ".autoupdate");
			CLI.line("Writing current project version [%s] to file -> %s", version, meta.getAbsolutePath());
			// Writing replaces any earlier marker, so running init again simply resets the
			// recorded version.
			FileUtils.writeStringToFile(meta, version, "UTF-8");
			CLI.line("Current version set. Update project using 'update' command.");
			return ExitStatus.OK;
		}
	}
}
