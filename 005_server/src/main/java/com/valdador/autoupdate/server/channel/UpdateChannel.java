/*
 * Wraps one persisted Channel with the two things done to its patches: working out what a client
 * at a given version must download, and adding an uploaded patch. The patches form a version graph
 * (ChannelGraph), built once in the constructor from the channel's patch list as it stands then.
 * checkUpdates finds the newest reachable version, takes the shortest patch path to it, and fills
 * in missing checksums from storage. upload finds or creates the patch for a version pair and
 * refuses it if it would close a cycle. It then stores the archive through the channel format's
 * handler and saves the channel.
 */
package com.valdador.autoupdate.server.channel;

import com.google.common.hash.Hashing;
import com.google.common.hash.HashingInputStream;
import com.valdador.autoupdate.patch.PatchHandler;
import com.valdador.autoupdate.server.channel.graph.ChannelGraph;
import com.valdador.autoupdate.server.patch.Patch;
import com.valdador.autoupdate.server.patch.Version;
import com.valdador.autoupdate.server.patch.storage.PatchStorage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.jgrapht.GraphPath;
import org.jgrapht.alg.DijkstraShortestPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

public class UpdateChannel {

    private static final Logger log = LoggerFactory.getLogger(UpdateChannel.class);

    private final Channel channel;

    private final ChannelRepository channelRepository;

    private final PatchStorage storage;

    private final ChannelGraph graph;

    public UpdateChannel(Channel channel, ChannelRepository channelRepository, PatchStorage storage) {
        // All three collaborators are required; Spring's Assert throws IllegalArgumentException on
        // null, before any field is set.
        Assert.notNull(channel);
        Assert.notNull(storage);
        Assert.notNull(channelRepository);
        this.channel = channel;
        this.storage = storage;
        this.channelRepository = channelRepository;
        // Must come last: the graph's constructor calls back into getPatches() on this object,
        // which needs the channel field already assigned.
        this.graph = new ChannelGraph(this);
    }

    public Channel.ChannelId id() {
        return channel.getId();
    }

    public List<Patch> getPatches() {
        // Callers get a read-only view; patches are added only through upload.
        return Collections.unmodifiableList(channel.getPatches());
    }

    public ChannelGraph graph() {
        return graph;
    }

    public Patch newestPatch() {
        return graph.findNewest();
    }

    @SneakyThrows
    public UpdatePlan checkUpdates(Version version) {
        // A version the graph has never seen falls back to the ANY root, so such a client is
        // offered the full path from the base.
        if (!graph.containsVertex(version)) {
            version = Version.ANY;
        }
        Patch newest = graph.findNewest(version);
        if (newest == null) {
            log.info("No newest version for {} in channel {}", version, channel);
            return UpdatePlan.EMPTY;
        }
        UpdatePlan plan = new UpdatePlan(newest.getToVersion());
        // The client already runs the newest version: the plan names that target but carries no
        // patches.
        if (newest.getToVersion().equals(version)) {
            log.info("No updates found from {} to {} in channel {}", version, newest.getToVersion(), channel);
            return plan;
        }
        log.info("Found newest version {} with ability to update from {} in channel {}", newest.getToVersion(), version, channel);
        // Dijkstra on this unweighted graph gives each patch the same weight, so the fewest
        // patches win. For example, from 1.0 with patches 1.0→1.1, 1.1→1.2 and 1.0→1.2, only the
        // direct 1.0→1.2 goes into the plan.
        GraphPath<Version, Patch> updatePath = updatePath(version, newest.getToVersion());
        for (Patch patch : updatePath.getEdgeList()) {
            plan.addPatch(patch);
            // The checksum is computed at most once per patch object and kept on it in memory;
            // this method does not save the channel.
            if (patch.getChecksum() == null) {
                Resource patchArchive = storage.read(patch);
                // read the whole archive through the hashing stream to compute its checksum
                try (HashingInputStream in = new HashingInputStream(Hashing.md5(), patchArchive.getInputStream())) {
                    byte[] buffer = new byte[1000000];
                    // IOUtils.read fills the buffer as far as the stream allows, so a short read
                    // means end of stream. A 2,500,000-byte archive reads 1,000,000, 1,000,000,
                    // then 500,000 and stops; an exact multiple ends on a read of 0.
                    while (IOUtils.read(in, buffer) == buffer.length)
                        ;
                    // MD5 of every byte read, as a lowercase hex string.
                    patch.setChecksum(in.hash().toString());
                }
            }
        }
        return plan;
    }

    private GraphPath<Version, Patch> updatePath(Version version, Version target) {
        // The path is null when target is not reachable from version; the newest patch can lie on
        // a branch reached only from ANY.
        DijkstraShortestPath<Version, Patch> shortestPath = new DijkstraShortestPath<>(graph, version, target);
        // try to create new path from base for situation where provided
        // version doesn't exist in graph for some reason
        if (shortestPath.getPath() == null)
            shortestPath = new DijkstraShortestPath<>(graph, Version.ANY, target);
        return shortestPath.getPath();
    }

    /**
     * Synchronized on this channel object, so the find-or-create, cycle check, store and save
     * steps of two uploads do not interleave.
     */
    public synchronized Patch upload(Version fromVersion, Version toVersion, File patchArchive,
            Map<String, String> properties) throws IOException {
        // Re-uploading the same from/to pair reuses the existing patch, so its archive is replaced
        // and the new properties are added to its old ones.
        final Patch patch = getPatch(fromVersion, toVersion);
        for (String key : properties.keySet()) {
            patch.addProperty(key, properties.get(key));
        }

        // The cycle check runs before anything is written; the resulting IllegalStateException
        // becomes a 400 through the controller's exception handler.
        if (graph.willCreateCycle(patch))
            throw new IllegalStateException("Cycle detected");

        PatchHandler handler = channel.getPatchFormat().handler();
        // The channel's format handler decides whether it can take this archive; if it cannot,
        // nothing is stored and the exception below is thrown.
        if (handler.transforms(patchArchive)) {
            log.info("Uploading patch {} to channel {} using {}", patch.getId(), channel, handler);
            storage.store(patch, new PatchStorage.StorageOutput() {
                @Override
                public void store(OutputStream out) throws IOException {
                    // The handler writes its transformed form of the archive, driven by the
                    // patch's metadata, into the stream that storage provides.
                    handler.transform(patch.asPatchMeta(), patchArchive, out);
                }
            });
            // The patch list is updated only after storage succeeds, then the channel is
            // persisted; a patch uploaded again is already in it.
            if (!channel.getPatches().contains(patch)) {
                channel.getPatches().add(patch);
            }
            channelRepository.save(channel);
            return patch;
        }
        throw new IllegalStateException("Upload content not handled by " + handler);
    }

    private Patch getPatch(Version fromVersion, Version toVersion) {
        for (Patch patch : channel.getPatches()) {
            if (patch.getFromVersion().equals(fromVersion) && patch.getToVersion().equals(toVersion))
                return patch;
        }
        // A fresh patch gets a random id; it joins the channel's list only once its archive has
        // been stored.
        return new Patch(UUID.randomUUID(), channel, fromVersion, toVersion);
    }

    public Channel getChannel() {
        return channel;
    }
}
