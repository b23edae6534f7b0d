// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos f_187604_; // chunkPos
    private boolean unsaved;

    protected ChunkAccess(ChunkPos pos) { f_187604_ = pos; }
    public ChunkPos m_7697_() { return f_187604_; } // getPos
    public abstract Set<BlockPos> m_5928_(); // getBlockEntitiesPos
    public abstract void m_183442_(BiomeResolver resolver, Climate.Sampler sampler); // fillBiomesFromNoise
    public void m_8092_(boolean unsaved) { this.unsaved = unsaved; } // setUnsaved
}
