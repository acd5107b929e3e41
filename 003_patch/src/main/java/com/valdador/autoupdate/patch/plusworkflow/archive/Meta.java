/*
 * The PatchMeta constructor fills the three fields for writing; the no-argument constructor leaves
 * them null until readFromProperties loads the "meta" entry.
 */
package com.valdador.autoupdate.patch.plusworkflow.archive;

import com.valdador.autoupdate.patch.PatchMeta;

import java.util.Properties;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Patch id and the version pair of an archive, kept in its "meta" entry.
 */
@Getter
@ToString
@NoArgsConstructor
public class Meta extends ArchivePart {

	private String patchId;
	private String fromVersion;
	private String toVersion;

	public Meta(PatchMeta patch) {
		this.patchId = patch.getPatchId();
		this.fromVersion = patch.getFromVersion();
		this.toVersion = patch.getToVersion();
	}

	@Override
	public String location() {
		return "meta";
	}

	@Override
	protected void writeToProperties(Properties properties) {
		// Properties rejects null values with a NullPointerException, so all three fields must be
		// set before writing.
		properties.setProperty("patchId", patchId);
		properties.setProperty("fromVersion", fromVersion);
		properties.setProperty("toVersion", toVersion);
	}

	@Override
	protected void readFromProperties(Properties properties) {
		// A key absent from the entry leaves its field null.
		patchId = properties.getProperty("patchId");
		fromVersion = properties.getProperty("fromVersion");
		toVersion = properties.getProperty("toVersion");
	}

}
