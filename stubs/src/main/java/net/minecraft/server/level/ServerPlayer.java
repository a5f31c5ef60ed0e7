// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a connected player on the server.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** connection */
    public final ServerGamePacketListenerImpl f_8906_;
    private final ServerLevel level;
    private final int permission;
    private CommandSourceStack source;

    public ServerPlayer(ServerLevel level, Connection connection, int permission) {
        this.level = level;
        this.permission = permission;
        this.f_8906_ = new ServerGamePacketListenerImpl(connection, this);
    }

    /** createCommandSourceStack(): one source per player here, so its messages collect in one place. */
    public synchronized CommandSourceStack m_20203_() {
        if (source == null) source = new CommandSourceStack(level.m_7654_(), level, this, permission);
        return source;
    }
}
