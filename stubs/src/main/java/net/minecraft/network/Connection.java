// Stand-in for Minecraft's net.minecraft.network.Connection: one end of a link between the server and the client
// of this process. A payload sent at one end travels as bytes and is handled at the other end on that side's main
// thread (its task queue); each end knows which channels its own side has, so presence is known per connection.
package net.minecraft.network;

import java.util.Set;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import org.jetbrains.annotations.Nullable;

public class Connection {
    private final Executor mainThread;
    private final Set<ResourceLocation> channels;
    private volatile Connection remote;
    private volatile ServerPlayer player;

    /** An end whose payloads are handled on mainThread, on a side that has the given channels. */
    public Connection(Executor mainThread, Set<ResourceLocation> channels) {
        this.mainThread = mainThread;
        this.channels = Set.copyOf(channels);
    }

    /** Joins two ends into one link. */
    public static void link(Connection serverEnd, Connection clientEnd) {
        serverEnd.remote = clientEnd;
        clientEnd.remote = serverEnd;
    }

    public boolean hasRemoteChannel(ResourceLocation channel) {
        Connection other = remote;
        return other != null && other.channels.contains(channel);
    }

    public Executor mainThread() { return mainThread; }

    /** The player of a server end (set when the player is made); null on a client end. */
    public @Nullable ServerPlayer player() { return player; }

    public void setPlayer(ServerPlayer player) { this.player = player; }

    /** Sends a channel payload; the other side drops it if it lacks the channel. */
    public void send(ResourceLocation channel, byte[] payload) {
        Connection target = remote;
        if (target == null) throw new IllegalStateException("The connection is not linked");
        byte[] bytes = payload.clone();
        target.mainThread.execute(() -> {
            if (target.channels.contains(channel)) NetworkRegistry.receive(target, channel, new FriendlyByteBuf(bytes));
        });
    }
}
