/*
 * Turns an update plan into the check answer, with the newest version as plain text and the plan's
 * patches unchanged.
 */
package com.valdador.autoupdate.server.channel.dto;

import com.valdador.autoupdate.server.channel.UpdatePlan;
import com.valdador.autoupdate.server.patch.Patch;

import java.util.List;

import lombok.Getter;

/**
 * The check answer: {newestVersion, patches}.
 */
@Getter
public class UpdatePlanDto {

	private final String newestVersion;
	private final List<Patch> patches;

	public UpdatePlanDto(UpdatePlan plan) {
		// UpdatePlan.EMPTY has no newest version, so the answer then holds null.
		this.newestVersion = plan.getNewestVersion() == null ? null : plan.getNewestVersion().getVersion();
		// The plan's own list, not a copy.
		this.patches = plan.getPatches();
	}
}
