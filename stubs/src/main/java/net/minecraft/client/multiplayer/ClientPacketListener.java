// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's link to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) { this.connection = connection; }

    /** getConnection() */
    public Connection m_104910_() { return connection; }
}
