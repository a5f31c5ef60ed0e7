// Stand-in for Minecraft's net.minecraft.world.level.Level: a world the pattern inputs are checked against.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.jetbrains.annotations.Nullable;

public abstract class Level {
    /** registryAccess() */
    public RegistryAccess m_9598_() { return RegistryAccess.EMPTY; }

    /** getServer(): null for a world that no server runs. */
    public @Nullable MinecraftServer m_7654_() { return null; }

    /** getBlockEntity(pos): null where there is none. */
    public @Nullable BlockEntity m_7702_(BlockPos pos) { return null; }
}
