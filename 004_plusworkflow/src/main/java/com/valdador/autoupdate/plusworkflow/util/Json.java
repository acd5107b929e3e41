/*
 * Builds one shared Jackson ObjectMapper at class load that skips unknown JSON properties instead
 * of failing deserialization.
 */
package com.valdador.autoupdate.plusworkflow.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Json {
	private static ObjectMapper mapper;

	static {
		mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * Every caller gets the same instance, so configuring it changes behaviour for all users.
	 */
	public static ObjectMapper get() {
		return mapper;
	}

}
