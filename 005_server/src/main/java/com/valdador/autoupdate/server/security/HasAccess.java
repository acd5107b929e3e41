/*
 * Project check against the current request: the ADMIN role allows any project. Otherwise the
 * authenticated principal must be a Client whose project set holds the name.
 */
package com.valdador.autoupdate.server.security;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The admin may reach every project, a client the projects it was registered for.
 */
public final class HasAccess {

	public static boolean hasAccessToProject(String project, HttpServletRequest request) {
		if (request.isUserInRole("ADMIN")) {
			return true;
		}
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// Any principal that is not a Client, or no authentication at all, gives false.
		return authentication != null && authentication.getPrincipal() instanceof Client
				&& ((Client) authentication.getPrincipal()).getProjects().contains(project);
	}

	private HasAccess() {
	}
}
