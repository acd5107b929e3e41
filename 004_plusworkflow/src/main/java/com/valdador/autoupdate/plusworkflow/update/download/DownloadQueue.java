/*
 * Runs patch downloads on a single background thread, so scheduled downloads run one after another
 * in the order they were scheduled. Each schedule call submits one task that fetches its patches
 * in list order through Downloader. The returned Download wraps that task's future, and stop ends
 * the thread when the bean is destroyed.
 */
package com.valdador.autoupdate.plusworkflow.update.download;

import com.valdador.autoupdate.server.client.UpdateServerClient;
import com.valdador.autoupdate.server.client.api.Patch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Downloads patch archives one download at a time, in the order they were scheduled.
 */
@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class DownloadQueue {

	private final Downloader downloader;
	private final ExecutorService queue = Executors.newSingleThreadExecutor();

	public Download schedule(List<Patch> patches, UpdateServerClient client) {
		// A copy, so changes the caller makes to its list after scheduling do not reach the task.
		List<Patch> toDownload = new ArrayList<>(patches);
		// If one patch throws, forEach stops and the remaining patches of this call are not
		// fetched; the failure comes out of Download.await.
		return new Download(queue.submit(() -> toDownload.forEach(patch -> downloader.download(patch, client))));
	}

	@PreDestroy
	public void stop() {
		// Interrupts a running download and drops the ones still waiting.
		queue.shutdownNow();
	}
}
