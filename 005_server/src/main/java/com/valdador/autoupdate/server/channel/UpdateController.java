/*
 * Serves the update HTTP API: clients ask for an update plan or for every patch of a channel,
 * admins upload patches, and callers list the projects they may see. A channel is found by project
 * id and channel id through Channels. Each read endpoint checks HasAccess.hasAccessToProject and,
 * on refusal, returns an empty result rather than an error. Uploads pass through a temporary file
 * to UpdateChannel.upload. IllegalStateException and IllegalArgumentException from any endpoint
 * become a 400 response whose body is the exception message.
 */
package com.valdador.autoupdate.server.channel;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.autoupdate.patch.PatchFormat;
import com.valdador.autoupdate.patch.PatchHandler;
import com.valdador.autoupdate.server.channel.dto.UpdatePlanDto;
import com.valdador.autoupdate.server.patch.Patch;
import com.valdador.autoupdate.server.patch.Version;
import com.valdador.autoupdate.server.security.HasAccess;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.web.servletapi.SecurityContextHolderAwareRequestWrapper;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class UpdateController {

	@Autowired
	private Channels channels;

	@Autowired
	private ObjectMapper objectMapper;

	/**
	 * The .+ pattern lets a project id contain dots, which Spring MVC would otherwise treat as a
	 * file extension and cut off.
	 */
	@RequestMapping(value = "/updates/{projectId:.+}/{channelId}/check", method = RequestMethod.GET)
	public UpdatePlanDto check(@PathVariable final String projectId, @PathVariable final String channelId,
			@RequestParam final String version, SecurityContextHolderAwareRequestWrapper request) {
		// This empty plan is what a caller without access to the project receives,
		// indistinguishable from "no updates".
		UpdatePlan plan = UpdatePlan.EMPTY;
		UpdateChannel updateChannel = channels.get(Channel.ChannelId.of(channelId, projectId));
		if (HasAccess.hasAccessToProject(updateChannel.getChannel().getProject(), request)) {
			plan = updateChannel.checkUpdates(new Version(version));
		}
		return new UpdatePlanDto(plan);
	}

	/**
	 * The channel's newest patch, and the patches to a later and to an earlier version than the
	 * given one, each list newest first.
	 */
	@RequestMapping(value = "/updates/{projectId:.+}/{channelId}/checkAll", method = RequestMethod.GET)
	public AvailablePatches checkAll(@PathVariable final String projectId, @PathVariable final String channelId,
			@RequestParam final String version, SecurityContextHolderAwareRequestWrapper request) {
		UpdateChannel updateChannel = channels.get(Channel.ChannelId.of(channelId, projectId));
		AvailablePatches available = new AvailablePatches();
		if (HasAccess.hasAccessToProject(updateChannel.getChannel().getProject(), request)) {
			PatchHandler handler = updateChannel.getChannel().getPatchFormat().handler();
			available.newest = updateChannel.newestPatch();
			for (Patch patch : updateChannel.getPatches()) {
				// Compared as raw strings by the format's handler. For version "1.2", a patch to
				// 1.3 goes to newer, one to 1.1 goes to older, and one to exactly 1.2 is left out
				// of both lists.
				int order = handler.compare(patch.getToVersion().getVersion(), version);
				if (order != 0) {
					(order > 0 ? available.newer : available.older).add(patch);
				}
			}
			// The arguments are swapped so that the later target sorts first.
			Comparator<Patch> newestFirst = (a, b) -> handler.compare(b.getToVersion().getVersion(), a.getToVersion().getVersion());
			available.newer.sort(newestFirst);
			available.older.sort(newestFirst);
		}
		return available;
	}

	/**
	 * The projects the caller may update, with the names of their channels.
	 */
	@RequestMapping(value = "/projects", method = RequestMethod.GET)
	public Collection<Project> projects(SecurityContextHolderAwareRequestWrapper request) {
		// Keyed by project name, so each project appears once however many channels it has, and
		// projects come out sorted by name.
		Map<String, Project> projects = new TreeMap<>();
		for (Channel channel : channels.all()) {
			if (HasAccess.hasAccessToProject(channel.getProject(), request)) {
				// The first accessible channel of a project creates its entry; later ones only add
				// their channel name.
				projects.computeIfAbsent(channel.getProject(), Project::new).channels.add(channel.getId().getChannel());
			}
		}
		return projects.values();
	}

	/**
	 * Uploads a patch to a channel, which comes into being with its first upload and the format
	 * named then. Properties are a JSON object of strings. Synchronized so that each upload reads
	 * the channel after the previous one saved it.
	 */
	@Secured("ROLE_ADMIN")
	@RequestMapping(value = "/updates/{projectId:.+}/{channelId}/upload", method = RequestMethod.POST)
	public synchronized Patch upload(@PathVariable final String projectId, @PathVariable final String channelId,
			@RequestParam final String from, @RequestParam final String to,
			@RequestParam(required = false) final PatchFormat format,
			@RequestParam(required = false) final String properties, @RequestParam final MultipartFile file)
			throws IOException {
		UpdateChannel updateChannel = channels.getOrCreate(Channel.ChannelId.of(channelId, projectId), format);
		// With no properties parameter the patch gets none; malformed JSON fails here, before any
		// channel state changes.
		Map<String, String> props = properties == null ? Collections.emptyMap()
				: objectMapper.readValue(properties, new TypeReference<Map<String, String>>() {
				});
		// The upload is copied to disk because UpdateChannel and the format handler take a File.
		File upload = File.createTempFile("upload-", ".patch");
		try {
			file.transferTo(upload);
			return updateChannel.upload(new Version(from), new Version(to), upload, props);
		} finally {
			// The temporary file is removed on success and failure alike; the result of delete is
			// not checked.
			upload.delete();
		}
	}

	/**
	 * Turns, for example, "Cycle detected" or "Upload content not handled by …" into a 400
	 * response with that text as its body.
	 */
	@ExceptionHandler({IllegalStateException.class, IllegalArgumentException.class})
	public ResponseEntity<String> refused(RuntimeException e) {
		return ResponseEntity.badRequest().body(e.getMessage());
	}

	/**
	 * Serialized through its public fields; newest is null and both lists are empty when the
	 * caller lacks access.
	 */
	public static class AvailablePatches {
		public Patch newest;
		public final List<Patch> newer = new ArrayList<>();
		public final List<Patch> older = new ArrayList<>();
	}

	@RequiredArgsConstructor
	public static class Project {
		public final String name;
		public final List<String> channels = new ArrayList<>();
	}
}
