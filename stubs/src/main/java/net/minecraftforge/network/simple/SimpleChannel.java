// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel: a mod's packet channel. Packets sent are
// encoded and kept, in order, for whoever plays the other side to take.
package net.minecraftforge.network.simple;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    /** A packet on its way: its receiver (null for the server) and its encoded bytes. */
    public record Sent(Object receiver, Object message, FriendlyByteBuf buffer) {
    }

    private record Registration(int id, BiConsumer<Object, FriendlyByteBuf> encoder) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Registration> registrations = new ConcurrentHashMap<>();
    private final List<Sent> sent = new CopyOnWriteArrayList<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    @SuppressWarnings("unchecked")
    public <MSG> void registerMessage(int id, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
        if (registrations.putIfAbsent(type, new Registration(id, (BiConsumer<Object, FriendlyByteBuf>) encoder)) != null)
            throw new IllegalStateException("Message " + type + " registered twice");
    }

    public boolean isRemotePresent(Connection connection) { return connection.hasRemoteChannel(name); }

    public <MSG> void sendToServer(MSG message) { sent.add(encode(null, message)); }

    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) { sent.add(encode(target.receiver(), message)); }

    public List<Sent> sent() { return sent; }

    private Sent encode(Object receiver, Object message) {
        Registration registration = registrations.get(message.getClass());
        if (registration == null) throw new IllegalArgumentException("Unregistered message " + message.getClass());
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        registration.encoder().accept(message, buffer);
        return new Sent(receiver, message, buffer);
    }
}
