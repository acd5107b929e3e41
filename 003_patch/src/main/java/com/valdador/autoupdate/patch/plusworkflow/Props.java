/*
 * Enumerates configuration keys, each carrying the literal key string that property() returns.
 */
package com.valdador.autoupdate.patch.plusworkflow;

import java.beans.ConstructorProperties;

public enum Props {

	PLUSWORKFLOW_VERSION(
	"plusworkflow-version");

	private final String property;

	public String property() {
		return property;
	}

	@ConstructorProperties("property")
	Props(String property) {
		this.property = property;
	}

}
