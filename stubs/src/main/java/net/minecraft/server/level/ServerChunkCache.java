// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

// A level's chunk source. Every chunk of the stand-in is present, so tickets only keep a count.
public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState = new RandomState();
    private int tickets;

    ServerChunkCache(ServerLevel level) { this.level = level; this.generator = new ChunkGenerator(level); }

    public final ChunkMap f_8325_ = new ChunkMap(); // chunkMap
    public ChunkGenerator m_8481_() { return generator; } // getGenerator
    public net.minecraft.world.level.chunk.LevelChunk m_7131_(int chunkX, int chunkZ) { return level.m_6325_(chunkX, chunkZ); } // getChunkNow
    public int m_8482_() { return level.chunksWithBlocks(); } // getLoadedChunksCount
    public RandomState m_214994_() { return randomState; } // randomState
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) { tickets++; } // addRegionTicket
    /**
     * Drops any one ticket, never below zero; the game removes only the matching one.
     */
    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) { tickets = Math.max(0, tickets - 1); } // removeRegionTicket
}
