/*
 * Records which paths a patch adds, updates or deletes, with a checksum for each added or updated
 * path, and stores that record as the archive part named "index". Writing sets one property per
 * path, whose value is a type tag ("NEW", "UPD" or "DEL") followed by "@" and the checksum's hex
 * when there is one. Reading splits each value on "@" and replays the registration methods.
 */
package com.valdador.autoupdate.patch.plusworkflow.archive;

import com.google.common.collect.ImmutableSet;
import com.google.common.hash.HashCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.springframework.util.Assert;

/**
 * Index consists of information about changed files.
 */
public class Index extends ArchivePart {
    /**
     * Keyed by path and kept in insertion order.
     */
    private Map<String, HashCode> added = new LinkedHashMap<>();
    private Map<String, HashCode> updated = new LinkedHashMap<>();
    private Set<String> deleted = new LinkedHashSet<>();

    public Set<String> getChanged() {
        // A path present in several categories appears once, placed where it was first seen:
        // added, then updated, then deleted.
        return ImmutableSet.<String>builder().addAll(getAdded()).addAll(getUpdated()).addAll(getDeleted()).build();
    }

    /**
     * Falls back to the updated map for any path not added, so deleted or unknown paths yield
     * null.
     */
    public HashCode getChecksum(String path) {
        if (added.containsKey(path)) {
            return getAddedChecksum(path);
        } else {
            return getUpdatedChecksum(path);
        }
    }

    /**
     * Registering the same path again replaces its earlier checksum.
     */
    public void added(String path, HashCode md5) {
        Assert.hasText(path);
        Assert.notNull(md5);
        added.put(path, md5);
    }

    public Set<String> getAdded() {
        // keySet is a live view, so later registrations show up in the returned set.
        return added.keySet();
    }

    public HashCode getAddedChecksum(String path) {
        return added.get(path);
    }

    public Set<String> getUpdated() {
        return updated.keySet();
    }

    public HashCode getUpdatedChecksum(String path) {
        return updated.get(path);
    }

    public Set<String> getDeleted() {
        // Returns the internal set itself, so callers' changes alter this index.
        return deleted;
    }

    public void updated(String path, HashCode md5) {
        Assert.hasText(path);
        Assert.notNull(md5);
        updated.put(path, md5);
    }

    public void deleted(String path) {
        Assert.hasText(path);
        deleted.add(path);
    }

    public boolean isAdded(String path) {
        return added.containsKey(path);
    }

    public boolean isUpdated(String path) {
        return updated.containsKey(path);
    }

    public boolean isDeleted(String path) {
        return deleted.contains(path);
    }

    /**
     * How the patch changes the path; empty for a path it leaves alone.
     */
    public Optional<Change> changeFor(String path) {
        // The checks run in this order, so a path both added and deleted reports ADDED.
        if (isAdded(path)) {
            return Optional.of(Change.ADDED);
        } else if (isUpdated(path)) {
            return Optional.of(Change.UPDATED);
        } else if (isDeleted(path)) {
            return Optional.of(Change.DELETED);
        }
        return Optional.empty();
    }

    public enum Change {
        ADDED, UPDATED, DELETED
    }

    @Override
    public String location() {
        return "index";
    }

    @Override
    protected void writeToProperties(Properties properties) {
        // Properties are keyed by path, so a path in several categories keeps only the last tag
        // written: DEL beats UPD, which beats NEW.
        writePart(properties, added.keySet(), "NEW", added);
        writePart(properties, updated.keySet(), "UPD", updated);
        // A null map makes writePart store a bare "DEL" with no checksum.
        writePart(properties, deleted, "DEL", null);
    }

    @Override
    protected void readFromProperties(Properties properties) {
        for (String path : properties.stringPropertyNames()) {
            // For example, "UPD@0a1b" splits into ["UPD", "0a1b"], and the second element is
            // parsed as hex; values with an unknown tag are skipped.
            String[] type = properties.getProperty(path).split("@");
            if ("NEW".equals(type[0])) {
                added(path, HashCode.fromString(type[1]));
            } else if ("UPD".equals(type[0])) {
                updated(path, HashCode.fromString(type[1]));
            } else if ("DEL".equals(type[0])) {
                deleted(path);
            }
        }
    }

    private void writePart(Properties props, Collection<String> paths, String type, Map<String, HashCode> checksums) {
        List<String> sorted = new ArrayList<>(paths);
        Collections.sort(sorted);
        for (String path : sorted) {
            HashCode md5 = null;
            if (checksums != null) {
                md5 = checksums.get(path);
            }
            props.setProperty(path, type + (md5 != null ? "@" + md5.toString() : ""));
        }
    }
}
