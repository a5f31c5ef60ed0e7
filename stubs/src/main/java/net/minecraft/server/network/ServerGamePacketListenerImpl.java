// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's link on the server.
package net.minecraft.server.network;

import net.minecraft.network.Connection;

public class ServerGamePacketListenerImpl {
    /** connection */
    public final Connection f_9742_;

    public ServerGamePacketListenerImpl(Connection connection) { this.f_9742_ = connection; }
}
