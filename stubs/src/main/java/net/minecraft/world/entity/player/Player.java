// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: a player, only used as a type here.
package net.minecraft.world.entity.player;

public abstract class Player {
}
