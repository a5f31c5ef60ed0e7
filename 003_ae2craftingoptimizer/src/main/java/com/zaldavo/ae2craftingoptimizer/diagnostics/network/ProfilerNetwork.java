/*
 * Carries profiler snapshots between server and client over one versioned Forge channel. The
 * command entry point open checks its source, confirms the player's client has the channel, and
 * sends a snapshot flagged to open the screen. Clients later send empty RefreshRequest packets
 * that return a snapshot without that flag. Both paths go through sendSnapshot, which consults one
 * shared per-player limiter before encoding ProfilerBridge's current snapshot as JSON bytes.
 */
package com.zaldavo.ae2craftingoptimizer.diagnostics.network;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.zaldavo.ae2craftingoptimizer.diagnostics.ProfilerBridge;
import com.zaldavo.ae2craftingoptimizer.diagnostics.ProfilerSnapshot;
import com.zaldavo.ae2craftingoptimizer.diagnostics.client.ProfilerScreen;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ProfilerNetwork {
    public static final String PROTOCOL = "1";
    /**
     * Makes register idempotent, so repeated calls add the two message ids only once.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();
    /**
     * Shared by the command path and the refresh path, so both draw on the same one-second window
     * per player.
     */
    private static final ProfilerRequestLimiter<ServerPlayer> LIMITER = new ProfilerRequestLimiter<>();
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(ResourceLocation.fromNamespaceAndPath("ae2_crafting_optimizer", "profiler"), () -> PROTOCOL, ProfilerNetwork::acceptsVersion, ProfilerNetwork::acceptsVersion);
    private ProfilerNetwork() {
    }

    /**
     * Besides the matching protocol, a side that lacks the channel (ABSENT or ACCEPTVANILLA) is
     * accepted, so such peers still connect; sending is then gated by isRemotePresent instead.
     */
    public static boolean acceptsVersion(final String version) {
        return PROTOCOL.equals(version) || NetworkRegistry.ABSENT.equals(version) || NetworkRegistry.ACCEPTVANILLA.equals(version);
    }

    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) return;
        CHANNEL.registerMessage(0, RefreshRequest.class, RefreshRequest::encode, RefreshRequest::decode, RefreshRequest::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, SnapshotMessage.class, SnapshotMessage::encode, SnapshotMessage::decode, SnapshotMessage::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static boolean isRemotePresent(final Connection connection) {
        return CHANNEL.isRemotePresent(connection);
    }

    public static void requestRefresh() {
        CHANNEL.sendToServer(new RefreshRequest());
    }

    /**
     * Returns 1 on success and 0 on any refusal, reporting the reason to the source.
     */
    public static int open(final CommandSourceStack source) throws CommandSyntaxException {
        if (!source.m_6761_(2)) return 0;
        ServerPlayer player = source.m_81375_();
        // Clients without the channel could not decode the packet, so they are pointed to the text
        // command instead.
        if (!isRemotePresent(player.f_8906_.f_9742_)) {
            source.m_81352_(Component.m_237113_("ACO profiler GUI unavailable on this client; use /aco profiler recent"));
            return 0;
        }
        if (!sendSnapshot(player, true)) {
            source.m_81352_(Component.m_237113_("ACO profiler: wait one second before refreshing"));
            return 0;
        }
        return 1;
    }

    private static boolean sendSnapshot(final ServerPlayer player, final boolean open) {
        // The limiter runs first and records the time when it passes, so a request that then fails
        // the presence check still uses up that player's interval.
        if (!LIMITER.tryAcquire(player, player.m_20203_().m_6761_(2), System.nanoTime()) || !isRemotePresent(player.f_8906_.f_9742_)) {
            return false;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SnapshotMessage(open, ProfilerBridge.snapshot().encodeJson()));
        return true;
    }

    private record RefreshRequest() {
        private static void encode(final RefreshRequest message, final FriendlyByteBuf buffer) {
        }

        private static RefreshRequest decode(final FriendlyByteBuf buffer) {
            // The request has no fields, so any leftover byte marks a malformed packet and is
            // rejected.
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected profiler request payload");
            return new RefreshRequest();
        }

        private static void handle(final RefreshRequest message, final Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // Work is moved to the main thread before touching the player; getSender can be null,
            // in which case nothing is sent.
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) sendSnapshot(player, false);
            });
            context.setPacketHandled(true);
        }
    }

    private record SnapshotMessage(boolean open, byte[] json) {
        private static void encode(final SnapshotMessage message, final FriendlyByteBuf buffer) {
            // The cap matches the read limit in decode, so an oversized snapshot fails here on the
            // server.
            if (message.json.length > ProfilerSnapshot.MAX_JSON_BYTES) throw new IllegalArgumentException("Profiler packet exceeds cap");
            buffer.writeBoolean(message.open);
            buffer.m_130087_(message.json);
        }

        private static SnapshotMessage decode(final FriendlyByteBuf buffer) {
            boolean open = buffer.readBoolean();
            byte[] json = buffer.m_130101_(ProfilerSnapshot.MAX_JSON_BYTES);
            // Trailing bytes after the boolean and the array mean the packet does not match this
            // format, so decoding fails.
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected profiler response payload");
            return new SnapshotMessage(open, json);
        }

        private static void handle(final SnapshotMessage message, final Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The nested supplier keeps ProfilerScreen from being loaded unless running on the
            // physical client.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ProfilerScreen.accept(message.open, message.json)));
            context.setPacketHandled(true);
        }
    }
}
