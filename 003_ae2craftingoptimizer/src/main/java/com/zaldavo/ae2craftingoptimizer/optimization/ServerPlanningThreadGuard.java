package com.zaldavo.ae2craftingoptimizer.optimization;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class ServerPlanningThreadGuard {
    private ServerPlanningThreadGuard() {
    }

    /**
     * Determines if the current thread is the server thread of the given level.
     *
     * @param level the level requesting planning
     * @return true if the level has a server and the current thread is that server's thread
     */
    public static boolean canCapture(@Nullable Level level) {
        // A null level, or a null server from m_7654_, yields false without calling m_18695_.
        if (level == null) return false;
        MinecraftServer server = level.m_7654_();
        return server != null && server.m_18695_();
    }
}
