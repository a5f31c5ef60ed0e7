// Stand-in for Forge's net.minecraftforge.fml.ModContainer: a loaded mod and its info.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo modInfo;

    public ModContainer(IModInfo modInfo) { this.modInfo = modInfo; }

    public String getModId() { return modInfo.getModId(); }

    public IModInfo getModInfo() { return modInfo; }

    @Override public String toString() { return getModId() + " " + modInfo.getVersion(); }
}
