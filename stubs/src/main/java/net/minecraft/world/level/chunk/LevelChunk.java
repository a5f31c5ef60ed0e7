// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a loaded 16x16 column and its block entities.
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();

    /** getBlockEntities() */
    public Map<BlockPos, BlockEntity> m_62954_() { return blockEntities; }
}
