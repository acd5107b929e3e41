package com.valdador.autoupdate.plusworkflow.util;

/**
 * Constants holding most commonly used CRON expressions
 */
public final class Crons {

	/**
	 * CRON expression representing invocation every hour at 0 minute
	 */
	public static final String ONCE_PER_HOUR = "0 0 * * * *";

	/**
	 * CRON expression representing invocation every minute
	 */
	public static final String EVERY_MINUTE = "0 * * * * *";

	/**
	 * CRON expression representing invocation every 10 minutes
	 */
	public static final String EVERY_TEN_MINUTES = "0 */10 * * * *";

	/**
	 * Throws rather than staying silent, so even reflective instantiation fails. These CRON
	 * strings have six fields, with seconds first, so "0 0 * * * *" fires at second 0, minute 0.
	 */
	private Crons() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
}
