/*
 * Builds a directed graph of versions joined by patches, rooted at Version.ANY, from an
 * UpdateChannel's patch list. It answers two questions: which patch leads to the newest version
 * reachable from a start, and whether adding a patch would form a cycle. Only sink versions (those
 * with no outgoing patch) are candidates for newest. Candidates are ranked by the channel format's
 * version comparison, and the later upload wins a tie.
 */
package com.valdador.autoupdate.server.channel.graph;

import com.valdador.autoupdate.patch.PatchFormat;
import com.valdador.autoupdate.server.channel.UpdateChannel;
import com.valdador.autoupdate.server.patch.Patch;
import com.valdador.autoupdate.server.patch.Version;

import java.util.HashSet;
import java.util.Set;

import org.jgrapht.alg.CycleDetector;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.traverse.DepthFirstIterator;
import org.springframework.util.Assert;

public class ChannelGraph extends DefaultDirectedGraph<Version, Patch> {

	private final UpdateChannel channel;

	public ChannelGraph(UpdateChannel channel) {
		super(Patch.class);

		Assert.notNull(channel);
		this.channel = channel;

		init();
	}

	private void init() {
		// ANY is always present, even for a channel with no patches, so a fallback lookup from it
		// always has a vertex to start at.
		addVertex(Version.ANY);
		for (Patch patch : channel.getPatches()) {
			final Version from = patch.getFromVersion();
			final Version to = patch.getToVersion();

			addVertex(from);
			addVertex(to);
			addEdge(from, to, patch);
		}
	}

	public Patch findNewest() {
		// A null start makes the depth-first walk cover every vertex, so this is the newest over
		// the whole graph.
		return findNewest(null);
	}

	public Patch findNewest(Version source) {
		// The best result from source is carried into a second walk from ANY. If 1.0 reaches only
		// sink 1.2 but ANY reaches sink 2.0, the patch to 2.0 is returned.
		return doFindNewest(doFindNewest(null, source), Version.ANY);
	}

	private Patch doFindNewest(Patch newest, Version source) {
		// An unknown source yields null here, so only the walk from ANY then contributes.
		if (source != null && !containsVertex(source))
			return null;
		DepthFirstIterator<Version, Patch> iterator = new DepthFirstIterator<>(this, source);
		while (iterator.hasNext()) {
			Version v = iterator.next();
			// Only sinks count as end versions; every patch arriving at a sink competes with the
			// best found so far.
			if (outgoingEdgesOf(v).isEmpty()) {
				newest = newestPatch(newest, incomingEdgesOf(v));
			}

		}
		return newest;
	}

	/**
	 * Adds the patch on trial and always removes again what it added: the edge and any vertex that
	 * was not in the graph before.
	 */
	public boolean willCreateCycle(Patch patch) {
		Version from = patch.getFromVersion();
		Version to = patch.getToVersion();
		boolean newFrom = !containsVertex(from);
		boolean newTo = !containsVertex(to);
		// A patch already in the graph, such as one being uploaded again, is left in place
		// afterwards.
		boolean newEdge = !containsEdge(patch);
		try {
			addVertex(from);
			addVertex(to);
			addEdge(from, to, patch);
			CycleDetector<Version, Patch> cycleDetector = new CycleDetector<>(this);
			// Checks the whole graph, not just paths through the new edge.
			return cycleDetector.detectCycles();
		} finally {
			if (newEdge) {
				removeEdge(patch);
			}
			if (newFrom) {
				removeVertex(from);
			}
			if (newTo) {
				removeVertex(to);
			}
		}
	}

	private Patch newestPatch(Patch current, Set<Patch> edges) {
		// Copied so that adding the current best never alters the graph's own edge set.
		Set<Patch> merged = new HashSet<>(edges);
		if (current != null)
			merged.add(current);
		return newestPatch(merged);
	}

	private Patch newestPatch(Set<Patch> edges) {
		Patch newest = null;
		for (Patch patch : edges) {
			newest = newest != null ? newestPatch(newest, patch) : patch;
		}
		return newest;
	}

	private Patch newestPatch(Patch patch1, Patch patch2) {
		PatchFormat format = channel.getChannel().getPatchFormat();
		// Equal target versions fall through to upload dates; with equal dates too, patch2 is
		// returned.
		int comparison = format.handler().compare(patch1.getToVersion().getVersion(), patch2.getToVersion().getVersion());
		if (comparison > 0)
			return patch1;
		if (comparison < 0)
			return patch2;
		if (patch1.getUploaded().after(patch2.getUploaded()))
			return patch1;
		else
			return patch2;
	}
}
