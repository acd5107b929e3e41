/*
 * Boots the Spring application and sets up its security. Every request is stateless, CSRF
 * protection is off, and only POST /trial is open to anonymous callers. All other requests must
 * authenticate, either through the API token filter placed ahead of HTTP Basic or with the
 * credentials of one in-memory ADMIN user read from properties. The authentication manager is
 * exposed as a bean so the token filter can pass tokens to it. That manager holds both the token
 * provider and the in-memory user store. Static UI files skip the security chain, and JSON output
 * is pretty-printed with null fields kept.
 */
package com.valdador.autoupdate.server;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.valdador.autoupdate.server.security.ApiTokenAuthenticationFilter;
import com.valdador.autoupdate.server.security.ApiTokenAuthenticationProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

@SpringBootApplication
@EnableWebSecurity
@EnableGlobalMethodSecurity(securedEnabled = true, proxyTargetClass = true, prePostEnabled = true)
public class UpdateServer extends WebSecurityConfigurerAdapter {

	/**
	 * Name of the single in-memory account that configureGlobal registers; it is the only user
	 * given the ADMIN role.
	 */
	@Value("${user.username}")
	private String userName;

	@Value("${user.password}")
	private String userPassword;

	@Bean
	public ObjectMapper objectMapper() {
		// Include.ALWAYS keeps null properties in the JSON, so a response such as an empty
		// AvailablePatches still shows "newest": null rather than omitting it.
		return new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)
				.setSerializationInclusion(JsonInclude.Include.ALWAYS);
	}

	/**
	 * Overridden only to publish the manager built from configureGlobal as a bean, so the token
	 * filter below is wired to the same providers.
	 */
	@Override
	@Bean
	public AuthenticationManager authenticationManagerBean() throws Exception {
		return super.authenticationManagerBean();
	}

	@Bean
	public ApiTokenAuthenticationFilter apiTokenAuthenticationFilter() throws Exception {
		// Because this is a configuration class, Spring routes calls to bean methods to the
		// container, so configure(HttpSecurity) gets this same filter instance rather than a new
		// one.
		return new ApiTokenAuthenticationFilter(authenticationManagerBean());
	}

	/**
	 * The filter works inside the security chain only; as a bean Boot would also run it on its own
	 * after the chain, looking the token up a second time on every request.
	 */
	@Bean
	public FilterRegistrationBean<ApiTokenAuthenticationFilter> apiTokenFilterRegistration(
			ApiTokenAuthenticationFilter filter) {
		FilterRegistrationBean<ApiTokenAuthenticationFilter> registration = new FilterRegistrationBean<>(filter);
		registration.setEnabled(false);
		return registration;
	}

	@Bean
	public ApiTokenAuthenticationProvider apiTokenAuthenticationProvider() {
		return new ApiTokenAuthenticationProvider();
	}

	@Override
	public void configure(WebSecurity web) throws Exception {
		// These paths bypass the whole security filter chain, so static assets load without Basic
		// credentials or a token lookup.
		web.ignoring().antMatchers("/css/**", "/assets/**", "/fonts/**", "/img/**", "/bundle.js");
	}

	@Override
	protected void configure(HttpSecurity http) throws Exception {
		// With STATELESS no HTTP session is kept, so every request must carry its token or Basic
		// credentials again. The token filter runs before BasicAuthenticationFilter, so a request
		// carrying a token is authenticated before Basic is tried.
		http.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and().csrf().disable()
				.authorizeRequests().antMatchers(HttpMethod.POST, "/trial").permitAll().anyRequest().authenticated()
				.and().addFilterBefore(apiTokenAuthenticationFilter(), BasicAuthenticationFilter.class).httpBasic();
	}

	@Autowired
	public void configureGlobal(AuthenticationManagerBuilder auth) throws Exception {
		// The ADMIN role given here is what @Secured("ROLE_ADMIN") on the upload endpoint checks;
		// callers authenticated only by token get access through the token provider instead.
		auth.authenticationProvider(apiTokenAuthenticationProvider()).inMemoryAuthentication().withUser(userName)
				.password(userPassword).roles("ADMIN");
	}

	public static void main(String[] args) {
		SpringApplication.run(UpdateServer.class, args);
	}
}
