/*
 * Gives out channels read from the repository, each wrapped with the repository and the patch
 * storage as an UpdateChannel. Nothing is cached: each call reads the files again. IOExceptions
 * from the repository leave these methods unchecked through SneakyThrows, and a missing or
 * formatless channel becomes an HTTP error.
 */
package com.valdador.autoupdate.server.channel;

import com.valdador.autoupdate.patch.PatchFormat;
import com.valdador.autoupdate.server.patch.Patch;
import com.valdador.autoupdate.server.patch.storage.PatchStorage;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.SneakyThrows;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

/**
 * The channels of the data folder, each read afresh so that its graph holds every stored patch.
 */
@Component
public class Channels {

	private final ChannelRepository repository;
	private final PatchStorage storage;

	public Channels(ChannelRepository repository, PatchStorage storage) {
		this.repository = repository;
		this.storage = storage;
	}

	/**
	 * An unknown channel answers 404.
	 */
	@SneakyThrows
	public UpdateChannel get(Channel.ChannelId id) {
		Channel channel = repository.findOne(id);
		if (channel == null) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No channel " + id);
		}
		return new UpdateChannel(channel, repository, storage);
	}

	/**
	 * A channel comes into being with its first upload, which names its format.
	 */
	@SneakyThrows
	public UpdateChannel getOrCreate(Channel.ChannelId id, PatchFormat format) {
		// A channel that already exists keeps its stored format, and the format argument is not
		// used.
		Channel channel = repository.findOne(id);
		if (channel == null) {
			if (format == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "A new channel needs its format");
			}
			// The new channel is not saved here; it starts with an empty patch list.
			channel = new Channel(id, format);
		}
		return new UpdateChannel(channel, repository, storage);
	}

	@SneakyThrows
	public List<Channel> all() {
		return repository.findAll();
	}

	@SneakyThrows
	public Optional<Patch> findPatch(UUID id) {
		// Reads every channel file on each lookup and returns the first patch with the id; each
		// patch found carries its channel, as the repository sets it.
		return all().stream().flatMap(channel -> channel.getPatches().stream())
				.filter(patch -> patch.getId().equals(id)).findFirst();
	}
}
