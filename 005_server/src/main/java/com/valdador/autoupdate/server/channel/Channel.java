/*
 * A channel as stored by ChannelRepository: its id of channel and project, the one format of its
 * patches, and the patches themselves, which start empty. Each Patch points back to its channel.
 * That link is not written to JSON, so the repository sets it again after each read.
 */
package com.valdador.autoupdate.server.channel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valdador.autoupdate.patch.PatchFormat;
import com.valdador.autoupdate.server.patch.Patch;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.Value;

/**
 * A channel of a project: the patches uploaded to it, all of one format.
 */
@Getter
@Setter
@NoArgsConstructor
public class Channel {

	private ChannelId id;
	private PatchFormat patchFormat;
	/**
	 * Written to JSON with the channel; each patch's link back to the channel is not, so a read
	 * restores it.
	 */
	private List<Patch> patches = new ArrayList<>();

	public Channel(ChannelId id, PatchFormat patchFormat) {
		this.id = id;
		this.patchFormat = patchFormat;
	}

	/**
	 * Kept out of JSON because the project is already stored in the id.
	 */
	@JsonIgnore
	public String getProject() {
		return id.getProject();
	}

	@Override
	public String toString() {
		return id.toString();
	}

	/**
	 * Equal when both channel and project are equal; the private no-argument constructor is there
	 * for JSON reading.
	 */
	@Value
	@AllArgsConstructor(staticName = "of")
	@NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
	public static class ChannelId {
		String channel;
		String project;
	}
}
