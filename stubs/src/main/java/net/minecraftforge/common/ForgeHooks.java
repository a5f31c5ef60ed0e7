// Stand-in for Forge's net.minecraftforge.common.ForgeHooks: the player crafting on the current thread, if any.
package net.minecraftforge.common;

import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

public final class ForgeHooks {
    private static final ThreadLocal<Player> CRAFTING_PLAYER = new ThreadLocal<>();

    private ForgeHooks() {
    }

    public static @Nullable Player getCraftingPlayer() { return CRAFTING_PLAYER.get(); }

    public static void setCraftingPlayer(@Nullable Player player) {
        if (player == null) CRAFTING_PLAYER.remove();
        else CRAFTING_PLAYER.set(player);
    }
}
