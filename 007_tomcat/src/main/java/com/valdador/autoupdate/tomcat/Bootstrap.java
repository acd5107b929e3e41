/*
 * Runs a patcher jar found under a web application's root just before Tomcat starts that context,
 * passing the root and jar paths to the jar's main method. Failures are printed to standard error
 * rather than thrown back to Tomcat.
 */
package com.valdador.autoupdate.tomcat;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

public class Bootstrap implements LifecycleListener {
	
	public void lifecycleEvent(LifecycleEvent event) {
		try {
			// Other event types and non-Context sources are ignored.
			if (event.getType().equals(Lifecycle.BEFORE_START_EVENT)) {
				Object source = event.getSource();
				if (source instanceof Context) {
					Context context = (Context) source;
					bootstrap(context);
				}
			}
		} catch (Throwable e) {
			System.err.println("Unexpected error when bootstrapping: " + e.getMessage());
			e.printStackTrace(System.err);
		}
	}

	private void bootstrap(Context context) {
		File root = Hook.get().getRoot(context);
		System.out.println("[Bootstrap] webapp root resolved to: " + root.getAbsolutePath());

		File patcherBin = new File(root, ".patcher/patcher.jar");
		// Without the jar, startup continues unchanged.
		if (patcherBin.exists()) {
			RunJar run = new RunJar(patcherBin);
			run.invoke(new Consumer<Class<?>>() {
				@Override
				public void accept(Class<?> mainClass) {
					try {
						String[] args = { root.getAbsolutePath(), patcherBin.getAbsolutePath() };
						Method main = mainClass.getMethod("main", String[].class);
						// The cast passes the array as main's single argument instead of spreading
						// it as varargs.
						main.invoke(null, (Object) args);
					} catch (Throwable e) {
						throw rethrow(e);
					}
				}

				// Rethrows any throwable, checked or not, without declaring it
				@SuppressWarnings("unchecked")
				private <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
					// The cast to T is erased, so checked exceptions escape unwrapped.
					throw (T) t;
				}
			});
		}
	}

}
