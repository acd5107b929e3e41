/*
 * Unchecked wrapper that Config.read throws when stored JSON cannot be parsed.
 */
package com.valdador.autoupdate.plusworkflow.config;

public class CorruptedConfigException extends RuntimeException {

	CorruptedConfigException(Throwable cause) {
		super(cause);
	}

}
