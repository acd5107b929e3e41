/*
 * Base for one part of a patch archive that is stored as a Java properties entry under the name
 * given by location(). writeTo and readFrom handle UTF-8 text and the properties format.
 * Subclasses only fill or read the Properties map.
 */
package com.valdador.autoupdate.patch.plusworkflow.archive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public abstract class ArchivePart {

	public abstract String location();

	public void writeTo(OutputStream os) throws IOException {
		Properties properties = new Properties();
		writeToProperties(properties);
		// Properties.store flushes the writer but does not close it, so the caller's stream stays
		// usable.
		properties.store(new OutputStreamWriter(os, StandardCharsets.UTF_8), null);
	}

	protected abstract void writeToProperties(Properties properties);

	public void readFrom(InputStream patch) throws IOException {
		Properties properties = new Properties();
		// Loading reads until the stream ends, so on a zip stream only the current entry is
		// consumed.
		properties.load(new InputStreamReader(patch, StandardCharsets.UTF_8));
		readFromProperties(properties);
	}

	protected abstract void readFromProperties(Properties properties);

}
