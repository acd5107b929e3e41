/*
 * Builds an Archive from a patch archive in the format PlusPatch3Spec checks for, by comparing the
 * old and new MD5 listings inside its zip. transform diffs the two listings and hands an assembler
 * callback the old checksums, then the added, changed and deleted paths. The zip closes once
 * Archive.assemble returns, so entries must be read before then.
 */
package com.valdador.autoupdate.patch.plusworkflow.pluspatch;

import com.google.common.collect.MapDifference;
import com.google.common.collect.MapDifference.ValueDifference;
import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;
import com.valdador.autoupdate.patch.PatchMeta;
import com.valdador.autoupdate.patch.plusworkflow.archive.Archive;
import com.valdador.autoupdate.patch.plusworkflow.archive.PatchAssembler;
import com.valdador.autoupdate.patch.plusworkflow.archive.PatchAssembler.Assemble;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PlusPatch3Transformer {

	private final PatchMeta patch;
	private final File archive;
	
	public PlusPatch3Transformer(PatchMeta patch, File patchArchive) {
		this.patch = patch;
		this.archive = patchArchive;
	}
	
	
	
	public static boolean isPlusPatch3(File archive) {
		return PlusPatch3Spec.matches(archive);
	}
	
	
	
	public Archive transform() throws IOException {
		try (ZipFile zip = new ZipFile(archive)) {
			Map<String, HashCode> checksumOld = PlusPatch3Spec.oldMd5(zip);
			Map<String, HashCode> checksumNew = PlusPatch3Spec.newMd5(zip);
			// New is the left map, so left-only paths are additions and right-only paths are
			// deletions; paths with equal hashes match no loop.
			MapDifference<String, HashCode> diff = Maps.difference(checksumNew, checksumOld);
			
			return Archive.assemble(patch, new Assemble() {
				
				@Override
				public void assemble(PatchAssembler patch) throws IOException {
					// Each old path gets its old checksum, even if it is later updated or deleted.
					for (Entry<String, HashCode> entry : checksumOld.entrySet()) {
						patch.checksum(entry.getKey(), entry.getValue());
					}
					for (Entry<String, HashCode> entry : diff.entriesOnlyOnLeft().entrySet()) {
						String path = entry.getKey();
						ZipEntry zipEntry = zip.getEntry(path);
						patch.add(path, zip.getInputStream(zipEntry), entry.getValue());
					}
					for (Entry<String, ValueDifference<HashCode>> entry : diff.entriesDiffering().entrySet()) {
						String path = entry.getKey();
						ZipEntry zipEntry = zip.getEntry(path);
						// leftValue is the hash from the new listing.
						patch.update(path, zip.getInputStream(zipEntry), entry.getValue().leftValue());
					}
					for (Entry<String, HashCode> entry : diff.entriesOnlyOnRight().entrySet()) {
						patch.delete(entry.getKey());
					}
				}
			});
		}
	}
	
}
