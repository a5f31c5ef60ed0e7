// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the client's own player (a type only here).
package net.minecraft.client.player;

public class LocalPlayer {
}
