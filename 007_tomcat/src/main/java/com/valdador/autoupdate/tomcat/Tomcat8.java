/*
 * Tomcat 7 hook adapted to servers whose version number starts with "8": it resolves an
 * application's root directory, using an absolute document base as given and a relative one under
 * the host's application base.
 */
package com.valdador.autoupdate.tomcat;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.util.ServerInfo;

import lombok.SneakyThrows;

/**
 * Hook for Tomcat 8
 *
 */
public class Tomcat8 extends Tomcat7 {

	@Override
	public boolean active() {
		return ServerInfo.getServerNumber().startsWith("8");
	}

	@Override
	@SneakyThrows
	public File getRoot(Context context) {
		File docBase = new File(context.getDocBase());
		if (docBase.isAbsolute()) {
			return docBase;
		}
		// Host.getAppBaseFile() is looked up reflectively.
		Host host = (Host) context.getParent();
		Method getAppBaseFileMethod = Host.class.getMethod("getAppBaseFile");
		File appBase = (File) getAppBaseFileMethod.invoke(host);
		// For example, docBase "myapp" under appBase "/srv/webapps" gives "/srv/webapps/myapp".
		return new File(appBase, docBase.getPath());
	}

}
