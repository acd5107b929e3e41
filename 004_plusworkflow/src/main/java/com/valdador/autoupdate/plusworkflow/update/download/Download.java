package com.valdador.autoupdate.plusworkflow.update.download;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

/**
 * A scheduled download of patch archives.
 */
@AllArgsConstructor
public class Download {

	private final Future<?> done;

	/**
	 * Waits until every archive is in the store; a failed download is thrown here.
	 */
	@SneakyThrows
	public void await() {
		try {
			done.get();
		} catch (ExecutionException e) {
			// Rethrows the download's own failure instead of the ExecutionException wrapper.
			// @SneakyThrows lets a checked cause out undeclared.
			throw e.getCause();
		}
	}
}
