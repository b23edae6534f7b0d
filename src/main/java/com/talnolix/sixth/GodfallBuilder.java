package com.talnolix.sixth;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Builds Godfall: a long walled gulch with bone arches, pillars, a platform
    at the far end and two gates across it. */
public final class GodfallBuilder {

    static final int HALF = 22;
    static final int TOP = 14;
    static final int[] GATES = { 60, 130 };
    /**
     * Flags 2 and 16: send to clients and skip neighbor shape updates, so a large build does not
     * cascade updates.
     */
    private static final int FLAGS = 18;

    private GodfallBuilder() {}

    private static void set(ServerLevel level, int x, int y, int z,
                            BlockState state) {
        level.m_7731_(new BlockPos(x, y, z), state, FLAGS);
    }

    static boolean built(ServerLevel level) {
        // The chunk holding the pad marker must be loaded before reading it.
        level.m_6325_(0, -2);
        // A position in the start pad; ensure lays that block, so its presence means the gulch
        // exists.
        return level.m_8055_(new BlockPos(0, -1, -20))
                .m_60713_(Blocks.f_50706_);
    }

    static void ensure(ServerLevel level) {
        if (built(level)) return;
        // Preloads the chunks the build writes into; x 0..-2 chunks span blocks -32..31 and z
        // chunks span -32..223.
        for (int cx = -2; cx <= 1; cx++)
            for (int cz = -2; cz <= 13; cz++)
                level.m_6325_(cx, cz);

        BlockState wall = Blocks.f_50735_.m_49966_();
        BlockState bone = Blocks.f_50453_.m_49966_();

        // The gulch: a floor with a seam down its middle, walls either side,
        // and a block set along each wall every eight blocks.
        for (int z = -30; z <= 200; z++) {
            // A 5-block seam of one block down the center, x from -2 to 2.
            for (int x = -HALF; x <= HALF; x++) {
                set(level, x, -1, z, (Math.abs(x) <= 2
                        ? Blocks.f_50734_ : Blocks.f_50136_).m_49966_());
            }
            for (int y = 0; y < TOP; y++) {
                set(level, -(HALF + 1), y, z, wall);
                set(level, (HALF + 1), y, z, wall);
            }
            // Java's remainder keeps negative z like -8 and -24 on the grid too.
            if (z % 8 == 0) {
                for (int sx : new int[] { -HALF, HALF }) {
                    set(level, sx, 6, z, Blocks.f_50682_.m_49966_());
                }
            }
        }
        // Walls closing off both ends.
        for (int x = -(HALF + 1); x <= HALF + 1; x++) {
            for (int y = 0; y < TOP; y++) {
                set(level, x, y, -31, wall);
                set(level, x, y, 201, wall);
            }
        }
        // The pad near the start; built() checks for it.
        for (int x = -3; x <= 3; x++)
            for (int z = -23; z <= -17; z++)
                set(level, x, -1, z, Blocks.f_50706_.m_49966_());

        // Bone arches across the gulch every ten blocks.
        for (int z = 0; z <= 50; z += 10) {
            // A half circle, 16 wide each side and 11 high; a = 10 is the top at (0, 11).
            for (int a = 0; a <= 20; a++) {
                double ang = Math.PI * a / 20.0;
                int x = (int) Math.round(Math.cos(ang) * 16);
                int y = (int) Math.round(Math.sin(ang) * 11);
                set(level, x, y, z, bone);
            }
        }

        // Pillars off the center line, each with a block on top.
        for (int[] b : new int[][] { {-12, 75}, {12, 85}, {-8, 100},
                {10, 112}, {-14, 120}}) {
            for (int y = 0; y < 12; y++) set(level, b[0], y, b[1], Blocks.f_50730_.m_49966_());
            set(level, b[0], 12, b[1], Blocks.f_50684_.m_49966_());
        }

        // The platform at the far end, a wall behind it and a block on each
        // corner.
        for (int x = -6; x <= 6; x++)
            for (int z = 179; z <= 191; z++)
                set(level, x, 0, z, Blocks.f_50074_.m_49966_());
        for (int x = -2; x <= 2; x++)
            for (int y = 1; y <= 6; y++)
                set(level, x, y, 192, Blocks.f_50074_.m_49966_());
        for (int[] b : new int[][] {{-6, 179}, {6, 179}, {-6, 191}, {6, 191}}) {
            set(level, b[0], 1, b[1], Blocks.f_50684_.m_49966_());
        }

        // Gates go last so they cut through the floor and walls laid earlier.
        closeGates(level);
    }

    static void closeGates(ServerLevel level) {
        for (int gate : GATES) {
            // Each gate spans the whole inner width, from x -22 to 22 and 14 high.
            for (int x = -HALF; x <= HALF; x++)
                for (int y = 0; y < TOP; y++)
                    set(level, x, y, gate, Blocks.f_50706_.m_49966_());
        }
    }

    /**
     * Opens only a 7-wide, 6-high doorway in the middle; the rest of the gate stays. idx must be 0
     * or 1.
     */
    static void openGate(ServerLevel level, int idx) {
        int gate = GATES[idx];
        for (int x = -3; x <= 3; x++)
            for (int y = 0; y < 6; y++)
                set(level, x, y, gate, Blocks.f_50016_.m_49966_());
        level.m_5594_(null, new BlockPos(0, 1, gate),
                SoundEvents.f_12056_, SoundSource.BLOCKS, 3.0F, 0.4F);
    }
}
