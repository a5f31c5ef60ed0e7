// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: access to the registries; recipe results here need none.
package net.minecraft.core;

public interface RegistryAccess {
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
