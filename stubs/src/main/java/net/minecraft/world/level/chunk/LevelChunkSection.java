// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

// A 16x16x16 cube of block states: a palette of the states used and one palette index per block.
public class LevelChunkSection {
    private final List<BlockState> palette = new ArrayList<>();
    private final Map<BlockState, Integer> index = new IdentityHashMap<>();
    private final short[] data = new short[4096];
    private int nonAir;

    public LevelChunkSection() { id(Blocks.f_50016_.m_49966_()); }

    private int id(BlockState s) { return index.computeIfAbsent(s, k -> { palette.add(k); return palette.size() - 1; }); }
    public BlockState m_62982_(int x, int y, int z) { return palette.get(data[(y << 8) | (z << 4) | x]); } // getBlockState, local coordinates
    public BlockState m_62986_(int x, int y, int z, BlockState state) { // setBlockState: returns the old state
        int i = (y << 8) | (z << 4) | x;
        BlockState old = palette.get(data[i]);
        // Only non-air is counted; Minecraft also counts ticking blocks and fluids.
        if (!old.m_60795_()) nonAir--;
        if (!state.m_60795_()) nonAir++;
        data[i] = (short) id(state);
        return old;
    }
    public boolean m_188008_() { return nonAir == 0; } // hasOnlyAir
}
