/*
 * Stores each channel, with all its patches, as one JSON file under the data folder, one subfolder
 * for each project. Every method holds the same lock, so within this process no read overlaps a
 * write. Reading sets each patch's link to its channel, which the JSON leaves out.
 */
package com.valdador.autoupdate.server.channel;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Keeps each channel with its patches as JSON in the data folder:
 * channels/&lt;project&gt;/&lt;channel&gt;.json.
 */
@Component
public class ChannelRepository {

	private final File dir;
	private final ObjectMapper objectMapper;

	public ChannelRepository(@Value("${data.dir}") File dataDir, ObjectMapper objectMapper) {
		this.dir = new File(dataDir, "channels");
		this.objectMapper = objectMapper;
	}

	public synchronized void save(Channel channel) throws IOException {
		File file = file(channel.getId());
		// Creates the project's folder on the first save to it.
		FileUtils.forceMkdir(file.getParentFile());
		objectMapper.writeValue(file, channel);
	}

	public synchronized Channel findOne(Channel.ChannelId id) throws IOException {
		File file = file(id);
		// Returns null for a channel never saved; Channels turns that into a 404 or a new channel.
		return file.exists() ? read(file) : null;
	}

	public synchronized List<Channel> findAll() throws IOException {
		List<Channel> channels = new ArrayList<>();
		if (dir.exists()) {
			// The listing is recursive, so it finds the JSON files in every project folder; any
			// .json file under channels is read as a Channel.
			for (File file : FileUtils.listFiles(dir, new String[] {"json"}, true)) {
				channels.add(read(file));
			}
		}
		return channels;
	}

	private Channel read(File file) throws IOException {
		Channel channel = objectMapper.readValue(file, Channel.class);
		// Restores the links from patches to their channel, which the JSON leaves out.
		channel.getPatches().forEach(patch -> patch.setChannel(channel));
		return channel;
	}

	private File file(Channel.ChannelId id) {
		// For example, project "p" and channel "stable" give channels/p/stable.json.
		return new File(dir, id.getProject() + "/" + id.getChannel() + ".json");
	}
}
