package com.valdador.autoupdate.tomcat;

import java.io.File;

import org.apache.catalina.Context;

/**
 * What differs between Tomcat versions: how the root folder of a web app is found.
 */
public abstract class Hook {

	/**
	 * The first active hook wins, so the order of this array decides which one is used.
	 */
	private static final Hook[] HOOKS = { new Tomcat8(), new Tomcat7() };

	/**
	 * The hook of the running Tomcat.
	 */
	public static Hook get() {
		for (Hook hook : HOOKS) {
			if (hook.active()) {
				return hook;
			}
		}
		// Every call scans the array again, so this is thrown each time no hook matches.
		throw new IllegalStateException("No hook for this Tomcat version");
	}

	public abstract boolean active();

	public abstract File getRoot(Context context);
}
