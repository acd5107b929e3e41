/*
 * Holds the metadata of one patch: an identifier and the versions it upgrades from and to. Values
 * are set once through the constructor and exposed only through getters.
 */
package com.valdador.autoupdate.patch;

import java.beans.ConstructorProperties;

public class PatchMeta {

	private String patchId;
	private String fromVersion;
	private String toVersion;

	/**
	 * Lets bean-aware mappers such as Jackson build instances through this constructor by matching
	 * these property names to its parameters in order.
	 */
	@ConstructorProperties({"patchId", "fromVersion", "toVersion"})
	public PatchMeta(String patchId, String fromVersion, String toVersion) {
		this.patchId = patchId;
		this.fromVersion = fromVersion;
		this.toVersion = toVersion;
	}

	public String getPatchId() {
		return patchId;
	}

	public String getFromVersion() {
		return fromVersion;
	}

	public String getToVersion() {
		return toVersion;
	}

	@Override
	public String toString() {
		return "PatchMeta(patchId=" + getPatchId() + ", fromVersion=" + getFromVersion() + ", toVersion="
				+ getToVersion() + ")";
	}

}
