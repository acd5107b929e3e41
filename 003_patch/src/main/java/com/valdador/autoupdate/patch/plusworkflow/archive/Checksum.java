package com.valdador.autoupdate.patch.plusworkflow.archive;

import com.google.common.hash.HashCode;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * MD5 of every file as it must be before the patch is applied, kept in its "checksum" entry.
 */
public class Checksum extends ArchivePart {

	/**
	 * TreeMap, so getPaths iterates in sorted path order.
	 */
	private final Map<String, HashCode> checksums = new TreeMap<>();

	public void add(String path, HashCode md5) {
		// A repeated path replaces the earlier checksum.
		checksums.put(path, md5);
	}

	/**
	 * Null for a path that the archive expects to be absent.
	 */
	public HashCode get(String path) {
		return checksums.get(path);
	}

	public Set<String> getPaths() {
		// This is the map's live key view, not a copy.
		return checksums.keySet();
	}

	@Override
	public String location() {
		return "checksum";
	}

	@Override
	protected void writeToProperties(Properties properties) {
		// Stored as Guava's lowercase hex. Reading a value that is not even-length hex throws
		// IllegalArgumentException.
		checksums.forEach((path, md5) -> properties.setProperty(path, md5.toString()));
	}

	@Override
	protected void readFromProperties(Properties properties) {
		// Adds to the entries already held instead of replacing them.
		for (String path : properties.stringPropertyNames()) {
			add(path, HashCode.fromString(properties.getProperty(path)));
		}
	}

}
