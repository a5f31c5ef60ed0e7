// Stand-in for Minecraft's net.minecraft.network.Connection: a network link; it knows which channels its remote side has.
package net.minecraft.network;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class Connection {
    private final Set<ResourceLocation> remoteChannels;

    public Connection(Set<ResourceLocation> remoteChannels) { this.remoteChannels = Set.copyOf(remoteChannels); }

    public boolean hasRemoteChannel(ResourceLocation channel) { return remoteChannels.contains(channel); }
}
