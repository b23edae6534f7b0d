// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.world.level.chunk.ChunkAccess;

// Sends chunk data to the players watching it; the stand-in has no remote clients, so there is nothing to send.
public class ChunkMap {
    /**
     * Sends nothing here; the game resends biome data to watching players.
     */
    public void m_274524_(List<ChunkAccess> chunks) { } // resendBiomesForChunks
}
