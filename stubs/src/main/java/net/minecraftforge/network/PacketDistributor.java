// Stand-in for Forge's net.minecraftforge.network.PacketDistributor: where a packet is sent.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    /** To one player's client. */
    public static final PacketDistributor<ServerPlayer> PLAYER =
            new PacketDistributor<>(player -> List.of(player.f_8906_.f_9742_), NetworkDirection.PLAY_TO_CLIENT);

    private final Function<T, List<Connection>> connections;
    private final NetworkDirection direction;

    private PacketDistributor(Function<T, List<Connection>> connections, NetworkDirection direction) {
        this.connections = connections;
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> target) { return new PacketTarget(connections.apply(target.get()), direction); }

    /** The connections a packet goes out on, and its direction. */
    public record PacketTarget(List<Connection> connections, NetworkDirection direction) {
    }
}
