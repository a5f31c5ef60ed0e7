// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: the loaded chunks of a server world.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.chunk.LevelChunk;
import org.jetbrains.annotations.Nullable;

public class ServerChunkCache {
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();

    /** getChunkNow(x, z): the chunk if it is loaded, else null. */
    public @Nullable LevelChunk m_7131_(int chunkX, int chunkZ) { return chunks.get(key(chunkX, chunkZ)); }

    /** Loads (creates) the chunk if needed and returns it. */
    public LevelChunk load(int chunkX, int chunkZ) { return chunks.computeIfAbsent(key(chunkX, chunkZ), k -> new LevelChunk()); }

    private static long key(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }
}
