/*
 * Serves the stored archive of one patch to a caller that has access to the project of the patch's
 * channel.
 */
package com.valdador.autoupdate.server.patch;

import com.valdador.autoupdate.server.channel.Channels;
import com.valdador.autoupdate.server.patch.storage.PatchStorage;
import com.valdador.autoupdate.server.security.HasAccess;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PatchController {

	@Autowired
	private Channels channels;

	@Autowired
	private PatchStorage storage;

	/**
	 * The stored archive of a patch of a project the caller may update.
	 */
	@RequestMapping(value = "/patches/download/{uuid}", method = RequestMethod.GET)
	public ResponseEntity<Resource> download(@PathVariable UUID uuid, HttpServletRequest request) {
		// An unknown id and a refused caller both get a 404, so the answer does not show whether
		// the patch exists; storage.read runs only once access is granted, and getChannel is set
		// because the repository sets it on every read.
		return channels.findPatch(uuid)
				.filter(patch -> HasAccess.hasAccessToProject(patch.getChannel().getProject(), request))
				.map(patch -> ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM).body(storage.read(patch)))
				.orElseGet(() -> ResponseEntity.status(HttpStatus.NOT_FOUND).build());
	}
}
