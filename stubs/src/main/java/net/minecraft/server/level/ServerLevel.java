// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a world run by a server, with its loaded chunks.
package net.minecraft.server.level;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerLevel(MinecraftServer server) { this.server = Objects.requireNonNull(server); }

    /** getServer() */
    @Override public MinecraftServer m_7654_() { return server; }

    /** getChunkSource() */
    public ServerChunkCache m_7726_() { return chunkSource; }

    /** setBlockEntity(blockEntity): puts it at its position, loading the chunk. */
    public void m_151523_(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.m_58899_();
        blockEntity.m_142339_(this);
        chunkSource.load(pos.m_123341_() >> 4, pos.m_123343_() >> 4).m_62954_().put(pos, blockEntity);
    }

    /** getBlockEntity(pos) */
    @Override public BlockEntity m_7702_(BlockPos pos) {
        var chunk = chunkSource.m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return chunk == null ? null : chunk.m_62954_().get(pos);
    }
}
