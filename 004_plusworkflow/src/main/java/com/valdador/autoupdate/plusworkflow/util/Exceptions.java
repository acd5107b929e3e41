package com.valdador.autoupdate.plusworkflow.util;

import java.util.function.Predicate;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Exceptions {

	private static final Logger log = LoggerFactory.getLogger(Exceptions.class);

	/**
	 * Runnable variant which does not return, does not receive any parameters, and can throw exceptions.
	 */
	public interface SafeRunnable extends Runnable {

		/**
		 * SneakyThrows lets checked exceptions from runSafe escape run() unwrapped, so callers of
		 * safe() can still test and log the original exception type.
		 */
		@Override
		@SneakyThrows
		default void run() {
			runSafe();
		}

		/**
		 * Does its job possibly throwing exceptions.
		 *
		 * @throws Exception thrown exception
		 */
		void runSafe() throws Exception;

		static Runnable safe(SafeRunnable runnable) {
			return runnable;
		}
	}

	/**
	 * Runs given action and silents its thrown exceptions
	 *
	 * @param runnable action to run
	 */
	public static void safe(Runnable runnable) {
		safe(runnable, it -> true);
	}

	/**
	 * Runs given action and silents its thrown exceptions
	 *
	 * @param runnable    action to run
	 * @param ignoreCause predicate verifying if given exception should be ignored instead of rethrown
	 */
	public static void safe(Runnable runnable, Predicate<Throwable> ignoreCause) {
		try {
			runnable.run();

		} catch (final Exception e) {
			// Only Exception subclasses are caught. Errors always propagate, whatever the
			// predicate says.
			if (ignoreCause.test(e)) {
				log.error("Ignored failure", e);

			} else {
				// The rethrow compiles without a throws clause because run() declares no checked
				// exceptions. Checked ones arrive here sneakily thrown.
				throw e;
			}
		}
	}

	private Exceptions() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
}
