package com.valdador.autoupdate.plusworkflow.util;

import com.valdador.plugin.framework.PluginStoreResource;

import java.io.InputStream;
import java.util.function.Function;

import lombok.SneakyThrows;

public final class Safe {

	/**
	 * Runs the action; whatever it throws goes to the error handler instead of the caller.
	 */
	public static void safe(Runnable runnable, Consumer<Throwable> onError) {
		// Catches Throwable, so Errors go to the handler too.
		try {
			runnable.run();
		} catch (Throwable t) {
			onError.accept(t);
		}
	}

	/**
	 * The supplier's value, or the fallback when it throws; the failure is not logged.
	 */
	public static <T> T safeNoLog(ThrowingSupplier<T> supplier, T fallback) {
		// Any Throwable, checked or not, yields the fallback.
		try {
			return supplier.get();
		} catch (Throwable t) {
			return fallback;
		}
	}

	/**
	 * Reads the resource through the mapper and closes its stream; read errors propagate.
	 */
	@SneakyThrows
	public static <T> T withInputStream(PluginStoreResource resource, Function<InputStream, T> mapper) {
		// The stream is closed even when the mapper throws. @SneakyThrows lets an IOException from
		// opening or closing out undeclared.
		try (InputStream in = resource.getInputStream()) {
			return mapper.apply(in);
		}
	}

	/**
	 * Unlike Supplier, this may throw checked exceptions.
	 */
	public interface ThrowingSupplier<T> {
		T get() throws Throwable;
	}

	private Safe() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
}
