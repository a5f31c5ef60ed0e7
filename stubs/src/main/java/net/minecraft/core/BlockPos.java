// Stand-in for Minecraft's net.minecraft.core.BlockPos: a block position.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
    /** getX() */
    public int m_123341_() { return x; }
    /** getY() */
    public int m_123342_() { return y; }
    /** getZ() */
    public int m_123343_() { return z; }
    /** relative(direction) */
    public BlockPos m_121945_(Direction direction) { return new BlockPos(x + direction.dx, y + direction.dy, z + direction.dz); }
    /** toShortString() */
    public String m_123344_() { return x + ", " + y + ", " + z; }
}
