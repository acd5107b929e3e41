package com.valdador.autoupdate.patch.plusworkflow.pluspatch;

import com.google.common.hash.HashCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * The PlusPatch3 upload: a zip holding the new and changed files at their paths, plus the lists
 * old.md5 (every file of the old version) and new.md5 (every file of the new version), each in
 * md5sum's output format, one "&lt;md5 hex&gt;  &lt;path&gt;" a line.
 */
public final class PlusPatch3Spec {

	public static final String OLD_MD5 = "old.md5";
	public static final String NEW_MD5 = "new.md5";

	/**
	 * A file that is no zip, or a zip without both lists, does not match; this never throws.
	 */
	public static boolean matches(File archive) {
		// The zip is opened only to look for the two lists and is closed again.
		try (ZipFile zip = new ZipFile(archive)) {
			// Both lists are required. A zip holding only old.md5 does not match.
			return zip.getEntry(OLD_MD5) != null && zip.getEntry(NEW_MD5) != null;
		} catch (IOException e) {
			// ZipException is an IOException, so a file that is not a zip ends here.
			return false;
		}
	}

	public static Map<String, HashCode> oldMd5(ZipFile zip) throws IOException {
		return md5(zip, OLD_MD5);
	}

	public static Map<String, HashCode> newMd5(ZipFile zip) throws IOException {
		return md5(zip, NEW_MD5);
	}

	private static Map<String, HashCode> md5(ZipFile zip, String list) throws IOException {
		ZipEntry entry = zip.getEntry(list);
		if (entry == null) {
			// A missing list throws rather than yielding an empty map.
			throw new IOException("Not a PlusPatch3 archive, no " + list);
		}
		// LinkedHashMap keeps the list's order. A repeated path keeps its first position and takes
		// the last md5.
		Map<String, HashCode> md5 = new LinkedHashMap<>();
		try (InputStream in = zip.getInputStream(entry)) {
			for (String line : IOUtils.readLines(in, StandardCharsets.UTF_8)) {
				// 32 hex digits, then two characters ("  ", or " *" in binary mode), then the path
				if (!line.trim().isEmpty()) {
					// "<32 hex>  dir/c.txt" yields "dir/c.txt", and the binary " *" marker is
					// dropped the same way. A non-blank line shorter than 34 characters throws
					// StringIndexOutOfBoundsException.
					md5.put(line.substring(34), HashCode.fromString(line.substring(0, 32)));
				}
			}
		}
		return md5;
	}

	private PlusPatch3Spec() {
	}
}
