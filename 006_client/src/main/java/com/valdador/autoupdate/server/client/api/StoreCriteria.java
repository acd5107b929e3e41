/*
 * Immutable Lombok value combining a channel filter with the host and plugin components a client
 * reports, the latter assembled through a builder whose singular methods add one component at a
 * time.
 */
package com.valdador.autoupdate.server.client.api;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Singular;
import lombok.Value;

@Deprecated
@Value
public class StoreCriteria {

    ChannelsFilter channels;
    ClientCapabilities clientCapabilities;

    @Value
    public static class ChannelsFilter {
        
        Set<String> channels;
        
        public boolean matches(String channelName) {
            // An empty set matches every channel; otherwise only listed names match, so {"beta"}
            // accepts "beta" and rejects "stable".
            return channels.isEmpty() || channels.contains(channelName);
        }

        public static ChannelsFilter channels(String... channel) {
            // Guava's copyOf drops duplicate names and throws on a null element.
            return new ChannelsFilter(ImmutableSet.copyOf(channel));
        }
        
    }
    
    @Value
    @Builder
    @AllArgsConstructor
    public static class ClientCapabilities {
        
        @Singular("host")
        Set<Component> host;
        @Singular
        Set<Component> plugins;
        
        @Value
        public static class Component {
            String id;
            String version;
        }
        
    }
    
}
