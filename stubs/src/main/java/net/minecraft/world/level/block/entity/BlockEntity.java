// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: a block's extra state at a position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import org.jetbrains.annotations.Nullable;

public class BlockEntity implements ICapabilityProvider {
    private final BlockPos pos;
    private Level level;

    public BlockEntity(BlockPos pos) { this.pos = pos; }

    /** getBlockPos() */
    public BlockPos m_58899_() { return pos; }
    /** getLevel() */
    public Level m_58904_() { return level; }
    /** setLevel(level) */
    public void m_142339_(Level level) { this.level = level; }

    /**
     * Always empty here, while Forge's BlockEntity also answers with capabilities attached to it
     * through AttachCapabilitiesEvent.
     */
    @Override public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) { return LazyOptional.empty(); }
}
