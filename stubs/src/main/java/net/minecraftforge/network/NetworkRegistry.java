// Stand-in for Forge's net.minecraftforge.network.NetworkRegistry: makes the mods' network channels, checks their
// versions when a client joins, and hands each arriving payload to its channel.
package net.minecraftforge.network;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;
import org.jetbrains.annotations.Nullable;

public final class NetworkRegistry {
    /** The version a peer reports for a channel it does not have. */
    public static final String ABSENT = "ABSENT \uD83E\uDD14";
    /** The version a vanilla peer reports. */
    public static final String ACCEPTVANILLA = "ALLOWVANILLA \uD83D\uDC93\uD83D\uDC93\uD83D\uDC93";

    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
            Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        SimpleChannel channel = new SimpleChannel(name, version.get(), clientAccepted, serverAccepted);
        if (CHANNELS.putIfAbsent(name, channel) != null) throw new IllegalStateException("Channel " + name + " made twice");
        return channel;
    }

    /** The channels of this process: the server has them all, and so does a client with the same mods. */
    public static Set<ResourceLocation> names() { return Set.copyOf(CHANNELS.keySet()); }

    /**
     * The login check: the server tests the client's version of each channel (ABSENT when the client lacks it,
     * ACCEPTVANILLA for a vanilla client, given as null), and the client tests the server's version of the channels
     * it has. A refusal fails the login.
     */
    public static void handshake(@Nullable Set<ResourceLocation> clientChannels) {
        for (SimpleChannel channel : CHANNELS.values()) {
            boolean present = clientChannels != null && clientChannels.contains(channel.name());
            String clientVersion = clientChannels == null ? ACCEPTVANILLA : present ? channel.version() : ABSENT;
            if (!channel.serverAccepts(clientVersion) || present && !channel.clientAccepts(channel.version())) {
                throw new IllegalStateException("Connection refused: channel " + channel.name() + " version " + clientVersion);
            }
        }
    }

    /** Called on the receiving side's main thread for a payload that arrived at the given connection end. */
    public static void receive(Connection at, ResourceLocation name, FriendlyByteBuf payload) {
        SimpleChannel channel = CHANNELS.get(name);
        if (channel != null) channel.receive(at, payload);
    }
}
