package com.valdador.autoupdate.tomcat;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.util.ServerInfo;

/**
 * Hook for Tomcat 7
 *
 */
public class Tomcat7 extends Hook {

	@Override
	public boolean active() {
		// Matches any server number starting with 7, such as 7.0.109.0.
		return ServerInfo.getServerNumber().startsWith("7");
	}

	@Override
	public File getRoot(Context context) {
		// Example: docBase ROOT, appBase webapps and catalina.base /opt/t give
		// /opt/t/webapps/ROOT.
		File docBase = new File(context.getDocBase());
		if (docBase.isAbsolute()) {
			return docBase;
		}
		// A relative docBase lies in the host's appBase, itself relative to catalina.base when not
		// absolute.
		File appBase = new File(((Host) context.getParent()).getAppBase());
		// The parent must be a Host, or the cast above throws.
		if (!appBase.isAbsolute()) {
			appBase = new File(System.getProperty("catalina.base"), appBase.getPath());
		}
		return new File(appBase, docBase.getPath());
	}

}
