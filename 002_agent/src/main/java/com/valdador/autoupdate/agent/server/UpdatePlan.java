package com.valdador.autoupdate.agent.server;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The server's check answer: the newest version and the patches to it, in order.
 */
@Data
public class UpdatePlan {

	private String newestVersion;
	/**
	 * Defaults to empty, so an answer that omits patches means no updates. newestVersion is not
	 * consulted.
	 */
	private List<Patch> patches = new ArrayList<>();

	public boolean hasUpdates() {
		return !patches.isEmpty();
	}
}
