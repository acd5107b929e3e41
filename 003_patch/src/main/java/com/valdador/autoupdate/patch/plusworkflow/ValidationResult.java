/*
 * Six path lists are handed out live by the getters so a validator can fill them; valid() holds
 * only while all six are empty, and toFormattedString() turns them into a report with one line per
 * path.
 */
package com.valdador.autoupdate.patch.plusworkflow;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * What a validation found when it compared an application folder with a patch's checksums; the
 * patch applies cleanly only when every list is empty.
 */
@Getter
public class ValidationResult {

	/**
	 * Extra files are labelled WARN in the report, yet they still make valid() false.
	 */
	private final List<String> extra = new ArrayList<>();
	private final List<String> missing = new ArrayList<>();
	private final List<String> checksum = new ArrayList<>();

	private final List<String> checksumAdded = new ArrayList<>();
	private final List<String> checksumUpdated = new ArrayList<>();
	private final List<String> checksumDeleted = new ArrayList<>();

	public boolean valid() {
		return extra.isEmpty() && missing.isEmpty() && checksum.isEmpty()
				&& checksumAdded.isEmpty() && checksumUpdated.isEmpty() && checksumDeleted.isEmpty();
	}

	public String toFormattedString() {
		if (valid()) {
			return "Validation ok";
		}
		StringBuilder text = new StringBuilder("Validation errors:");
		status(text, "WARN: extra files", extra);
		status(text, "ERROR: missing files", missing);
		status(text, "ERROR: checksum mismatch", checksum);
		status(text, "ERROR: checksum mismatch for new files", checksumAdded);
		status(text, "ERROR: checksum mismatch for updated files", checksumUpdated);
		status(text, "ERROR: checksum mismatch for deleted files", checksumDeleted);
		return text.toString();
	}

	private static void status(StringBuilder text, String message, List<String> paths) {
		if (paths.isEmpty()) {
			return;
		}
		// For checksumUpdated holding index.html, this appends a newline, a tab, "ERROR: checksum
		// mismatch for updated files (1):", then a newline, two tabs and index.html.
		text.append("\n\t").append(message).append(" (").append(paths.size()).append("):");
		paths.forEach(path -> text.append("\n\t\t").append(path));
	}

}
