/*
 * Servlet filter that turns an X-Auth-Token header into a pre-authenticated token, has the
 * AuthenticationManager resolve it, and puts the result into the security context for the rest of
 * the chain. A failed resolution ends the request here.
 */
package com.valdador.autoupdate.server.security;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Authenticates a request by its X-Auth-Token header; a request without one goes on to HTTP Basic,
 * and a token that no client has is refused with 401.
 */
public class ApiTokenAuthenticationFilter extends GenericFilterBean {

	public static final String HEADER = "X-Auth-Token";

	private final AuthenticationManager authenticationManager;

	public ApiTokenAuthenticationFilter(AuthenticationManager authenticationManager) {
		this.authenticationManager = authenticationManager;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		String token = ((HttpServletRequest) request).getHeader(HEADER);
		if (token != null) {
			try {
				// The token is passed as both principal and credentials;
				// ApiTokenAuthenticationProvider reads it from the credentials.
				SecurityContextHolder.getContext().setAuthentication(
						authenticationManager.authenticate(new PreAuthenticatedAuthenticationToken(token, token)));
			} catch (AuthenticationException e) {
				// Drops any partial context, then answers 401 with the provider's message, such as
				// Unknown API token. It returns without calling the chain, so the request goes no
				// further.
				SecurityContextHolder.clearContext();
				((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
				return;
			}
		}
		// Reached with no header, or after a successful lookup; in both cases later filters and
		// the controller run.
		chain.doFilter(request, response);
	}
}
