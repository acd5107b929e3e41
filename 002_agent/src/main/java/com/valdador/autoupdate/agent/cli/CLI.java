/*
 * Runs once the Spring context is up and hands the process arguments to a Spring Boot CLI
 * CommandRunner named "updater", loaded with every Command bean in the context. A non-zero status
 * ends the JVM with that code. The static helpers send each message both to the log and to
 * standard output, so console output also appears in the log.
 */
package com.valdador.autoupdate.agent.cli;

import java.io.IOException;
import java.util.List;

import jline.console.ConsoleReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.cli.command.Command;
import org.springframework.boot.cli.command.CommandRunner;
import org.springframework.boot.cli.command.status.ExitStatus;
import org.springframework.stereotype.Component;

@Component
public class CLI implements CommandLineRunner {

	private static final Logger logger = LoggerFactory.getLogger(CLI.class);

	@Autowired
	private List<Command> commands;

	@Override
	public void run(String... args) throws Exception {
		CommandRunner runner = new CommandRunner("updater") {
			@Override
			protected ExitStatus run(String... args) throws Exception {
				// Logs the full stack trace before rethrowing, because runAndHandleErrors turns
				// the exception into an exit code and the trace would otherwise not reach the log.
				try {
					return super.run(args);
				} catch (Exception e) {
					logger.error("", e);
					throw e;
				}
			}
		};
		runner.addCommands(commands);
		int exitCode = runner.runAndHandleErrors(args);
		// A zero status returns normally and lets Spring shut down on its own; any other value
		// forces the process to exit with it.
		if (exitCode!=0){
			System.exit(exitCode);
		}
	}

	public static void emptyLine() {
		System.out.println();
	}

	public static void line(String message, Object... args) {
		// The message is a String.format pattern, so a literal percent sign in it must be written
		// as %%.
		String msg = String.format(message, args);
		logger.info("CLI: {}", msg);
		System.out.println(msg);
	}

	public static void write(String message, Object... args) {
		String msg = String.format(message, args);
		logger.info("CLI: {}", msg);
		System.out.print(msg);
	}

	public static boolean promptYN(String message, Object... args) {
		try (ConsoleReader console = new ConsoleReader()) {
			// Only "y" or "Y" gives true; empty input, any other text, or a null line at end of
			// input all give false.
			return "y".equalsIgnoreCase(console.readLine(String.format(message, args)));
		}
		catch (IOException e){
			throw new RuntimeException(e);
		}
	}
}
