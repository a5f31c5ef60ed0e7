// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a world run by a server.
package net.minecraft.server.level;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) { this.server = Objects.requireNonNull(server); }

    /** getServer() */
    @Override public MinecraftServer m_7654_() { return server; }
}
