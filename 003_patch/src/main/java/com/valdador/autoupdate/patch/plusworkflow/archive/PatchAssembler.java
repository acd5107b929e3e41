/*
 * Builds a patch as a zip file, streaming each added or updated file into a "data/" entry while
 * recording its normalized path and MD5 in an index. Checksum calls and deletes only add records
 * and write no content. When the archive is closed, the meta, index and checksum parts are
 * appended as their own entries, each placing itself through its location and writeTo.
 */
package com.valdador.autoupdate.patch.plusworkflow.archive;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.hash.HashingInputStream;
import com.valdador.autoupdate.patch.PatchMeta;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class PatchAssembler implements Closeable {
	
	private final Meta meta;
	private final Index index;
	private final Checksum checksum;
	
	private final ZipOutputStream zip;
	
	private boolean closed;
	
	public PatchAssembler(PatchMeta patch, File storage) throws FileNotFoundException {

		index = new Index();
		checksum = new Checksum();

		// The target file is opened here, so a failure to create it surfaces from the constructor
		// before any part exists.
		zip = new ZipOutputStream(new FileOutputStream(storage));
		meta = new Meta(patch);
	}

	public PatchAssembler checksum(String path, HashCode md5) {
		
		checksum.add(normalize(path), md5);
		return this;
	}
	
	@SneakyThrows
	public PatchAssembler add(String path, InputStream input) {
		
		// The MD5 builds up as write copies the stream, so hash() is read only after the copy has
		// consumed all of it.
		HashingInputStream hashing = new HashingInputStream(Hashing.md5(), input);
		
		write("data/" + path, hashing);
		index.added(normalize(path), hashing.hash());
		return this;
	}

	/**
	 * The given md5 is recorded as is and is not compared with the bytes written.
	 */
	@Deprecated
	public PatchAssembler add(String path, InputStream input, HashCode md5) throws IOException {
		
		write("data/" + path, input);
		index.added(normalize(path), md5);
		return this;
	}
	
	@SneakyThrows
	public PatchAssembler update(String path, InputStream input) {
		
		HashingInputStream hashing = new HashingInputStream(Hashing.md5(), input);
		
		write("data/" + path, hashing);
		index.updated(normalize(path), hashing.hash());
		return this;
	}

	@Deprecated
	public PatchAssembler update(String path, InputStream input, HashCode md5) throws IOException {
		
		write("data/" + path, input);
		index.updated(normalize(path), md5);
		return this;
	}

	/**
	 * Records the removal in the index only; no zip entry is created.
	 */
	public PatchAssembler delete(String path) {

		index.deleted(normalize(path));
		return this;
	}
	
	private void write(String entry, InputStream input) throws IOException {

		// putNextEntry closes any previous open entry, so entries need no explicit closeEntry.
		zip.putNextEntry(new ZipEntry(entry));
		IOUtils.copy(input, zip);
	}
	
	private void write(ArchivePart part) throws IOException {
		
		zip.putNextEntry(new ZipEntry(part.location()));
		part.writeTo(zip);
	}

	private void write() throws IOException {
		
		write(meta);
		write(index);
		write(checksum);
	}
	
	@Override
	public void close() throws IOException {
		
		// Content entries are written first; meta, index and checksum entries are appended only
		// here, so every add or update must happen before close. Calling close a second time
		// does nothing; the zip is closed even when writing those entries fails.
		if (closed) {
			return;
		}
		closed = true;
		try {
			write();
		} finally {
			zip.close();
		}
	}

	private String normalize(String path) {
		
		// Passing true gives forward slashes, so "a\b/../c" becomes "a/c"; a path climbing above
		// its root such as "../x" yields null.
		return FilenameUtils.normalize(path, true);
	}
	
	/**
	 * Callback that fills a supplied assembler with content and records.
	 */
	public interface Assemble {
		
		void assemble(PatchAssembler patch) throws IOException;
	}
}
