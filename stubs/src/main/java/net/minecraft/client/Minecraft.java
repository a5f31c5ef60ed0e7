// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client, its player, connection and open screen.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import org.jetbrains.annotations.Nullable;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** player */
    public volatile LocalPlayer f_91074_;
    /** screen */
    public volatile Screen f_91080_;
    private volatile ClientPacketListener connection;

    /** getInstance() */
    public static Minecraft m_91087_() { return INSTANCE; }

    /** getConnection() */
    public @Nullable ClientPacketListener m_91403_() { return connection; }

    /** Joins (or, with null, leaves) a server as the given player. */
    public void connect(@Nullable LocalPlayer player, @Nullable ClientPacketListener connection) {
        this.f_91074_ = player;
        this.connection = connection;
    }

    /** setScreen(screen) */
    public void m_91152_(@Nullable Screen screen) {
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, 427, 240);
    }
}
