// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel: a mod's packet channel. A message is encoded
// into a FriendlyByteBuf behind a one-byte discriminator, travels over the connection as bytes and is decoded and
// handled on the receiving side's main thread.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Message(int id, BiConsumer<Object, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, ?> decoder,
            BiConsumer<Object, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final String version;
    private final Predicate<String> clientAccepted;
    private final Predicate<String> serverAccepted;
    private final Map<Class<?>, Message> byType = new ConcurrentHashMap<>();
    private final Map<Integer, Message> byId = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        this.name = name;
        this.version = version;
        this.clientAccepted = clientAccepted;
        this.serverAccepted = serverAccepted;
    }

    public ResourceLocation name() { return name; }
    public String version() { return version; }
    public boolean clientAccepts(String serverVersion) { return clientAccepted.test(serverVersion); }
    public boolean serverAccepts(String clientVersion) { return serverAccepted.test(clientVersion); }

    @SuppressWarnings("unchecked")
    public <MSG> void registerMessage(int id, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
        if (id < 0 || id > 255) throw new IllegalArgumentException("Discriminator " + id + " out of range");
        Message message = new Message(id, (BiConsumer<Object, FriendlyByteBuf>) encoder, decoder,
                (BiConsumer<Object, Supplier<NetworkEvent.Context>>) handler, direction);
        if (byId.putIfAbsent(id, message) != null || byType.putIfAbsent(type, message) != null) {
            throw new IllegalStateException("Message " + id + " " + type + " registered twice");
        }
    }

    public boolean isRemotePresent(Connection connection) { return connection.hasRemoteChannel(name); }

    /** Sends from the client over its connection to the server. */
    public <MSG> void sendToServer(MSG message) {
        ClientPacketListener listener = Minecraft.m_91087_().m_91403_();
        if (listener == null) throw new IllegalStateException("The client is not connected");
        send(listener.m_104910_(), NetworkDirection.PLAY_TO_SERVER, message);
    }

    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        for (Connection connection : target.connections()) send(connection, target.direction(), message);
    }

    private void send(Connection connection, NetworkDirection direction, Object message) {
        Message registered = byType.get(message.getClass());
        if (registered == null) throw new IllegalArgumentException("Unregistered message " + message.getClass());
        if (registered.direction().isPresent() && registered.direction().get() != direction) {
            throw new IllegalStateException(message.getClass() + " cannot be sent " + direction);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        buffer.writeByte(registered.id());
        registered.encoder().accept(message, buffer);
        connection.send(name, buffer.toByteArray());
    }

    /** Decodes and handles a payload that arrived at the given end; runs on that side's main thread. */
    public void receive(Connection at, FriendlyByteBuf buffer) {
        Message registered = byId.get(buffer.readByte() & 0xFF);
        // An unknown discriminator throws here, whereas Forge logs an error and drops the packet.
        if (registered == null) throw new IllegalArgumentException("Unknown discriminator on " + name);
        NetworkDirection direction = at.player() != null ? NetworkDirection.PLAY_TO_SERVER : NetworkDirection.PLAY_TO_CLIENT;
        if (registered.direction().isPresent() && registered.direction().get() != direction) {
            throw new IllegalStateException("Message " + registered.id() + " of " + name + " arrived " + direction);
        }
        Object message = registered.decoder().apply(buffer);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, at.mainThread(), at.player());
        // The handler is called directly on the receiving side's main thread, whereas Forge calls
        // it on the network thread; work passed to enqueueWork still goes through the main-thread
        // executor of the connection.
        registered.handler().accept(message, () -> context);
        if (!context.getPacketHandled()) System.err.println("Unhandled message " + registered.id() + " of " + name);
    }
}
