package com.valdador.autoupdate.server.patch;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valdador.autoupdate.patch.PatchMeta;
import com.valdador.autoupdate.server.channel.Channel;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One patch of a channel: an edge from one version to another of the channel's graph. Equal only
 * to itself, as graph edges must be.
 */
@Getter
@Setter
@NoArgsConstructor
public class Patch {

	private UUID id;
	/**
	 * Not serialized, since the channel's JSON already holds its patches. ChannelRepository
	 * restores the reference after reading.
	 */
	@JsonIgnore
	private Channel channel;
	private Version fromVersion;
	private Version toVersion;
	private Map<String, String> properties = new HashMap<>();
	private String checksum;
	private Date uploaded;

	public Patch(UUID id, Channel channel, Version fromVersion, Version toVersion) {
		this.id = id;
		this.channel = channel;
		this.fromVersion = fromVersion;
		this.toVersion = toVersion;
		// Only this constructor sets the upload time; the no-arg one leaves it to the JSON.
		this.uploaded = new Date();
	}

	public void addProperty(String key, String value) {
		properties.put(key, value);
	}

	public PatchMeta asPatchMeta() {
		// The UUID as text becomes the patch id, which is the name the archive is stored under on
		// the client.
		return new PatchMeta(id.toString(), fromVersion.getVersion(), toVersion.getVersion());
	}

	@Override
	public String toString() {
		// For example, "Patch(<uuid>, 1 -> 2)".
		return "Patch(" + id + ", " + fromVersion + " -> " + toVersion + ")";
	}
}
