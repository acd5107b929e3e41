/*
 * Resolves an API token against the stored clients by looking up the credentials string through
 * Clients.find. A match becomes an authenticated token whose principal is that Client; no match,
 * or an unreadable client file, raises an AuthenticationException that the filter turns into 401.
 */
package com.valdador.autoupdate.server.security;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

/**
 * Takes the token of ApiTokenAuthenticationFilter to the registered client it belongs to, who is
 * then the principal, with the role CLIENT.
 */
public class ApiTokenAuthenticationProvider implements AuthenticationProvider {

	@Autowired
	private Clients clients;

	@Override
	public Authentication authenticate(Authentication authentication) {
		Client client;
		try {
			client = clients.find((String) authentication.getCredentials());
		} catch (IOException e) {
			// A read failure is raised as a service failure rather than as bad credentials, so its
			// message differs from that of an unknown token.
			throw new AuthenticationServiceException("Clients could not be read", e);
		}
		if (client == null) {
			throw new BadCredentialsException("Unknown API token");
		}
		// The credentials are left null in the result. HasAccess later reads the allowed projects
		// from this Client principal.
		return new PreAuthenticatedAuthenticationToken(client, null, AuthorityUtils.createAuthorityList("ROLE_CLIENT"));
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// Other authentication types, such as username and password tokens, are left to other
		// providers.
		return PreAuthenticatedAuthenticationToken.class.isAssignableFrom(authentication);
	}
}
