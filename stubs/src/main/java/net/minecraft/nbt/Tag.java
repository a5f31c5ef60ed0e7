// Stand-in for Minecraft's net.minecraft.nbt.Tag: a value that can sit inside a compound or a list.
package net.minecraft.nbt;

public interface Tag {
    /** copy(): a deep copy. */
    Tag m_6426_();
}
