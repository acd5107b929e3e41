package com.valdador.autoupdate.plusworkflow;

import com.valdador.autoupdate.patcher.Context;

import java.io.File;

import javax.servlet.ServletContext;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The plug-in's start, which the host loads into its context beside its own beans (the running
 * Plugin, its PluginStore, PluginControl and the web app's ServletContext).
 */
@Configuration
@ComponentScan
public class PluginConfiguration {

	/**
	 * The patcher's view of the web app: its root folder.
	 */
	@Bean
	public Context patcherContext(ServletContext servletContext) {
		// The web app's folder on disk becomes the patcher's root, under which .patcher/backups
		// lies.
		return new Context(new File(servletContext.getRealPath("/")));
	}
}
