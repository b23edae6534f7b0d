package com.talnolix.rift.dream.school;

import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.Waygate;
import com.talnolix.rift.Riftbound;
import com.talnolix.rift.dream.Noise;
import com.talnolix.rift.dream.front.FrontRegion;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The lake cave: one fixed site centred on ({@link #CX}, {@link #CZ}). A domed chamber with a mottled
 * shell, a flooded pit and a flooded shaft running west under the floor to {@link #SHAFT_X}, a few
 * fittings and a loot barrel. Its waygate ({@link #GATE_ID}) links back to the school region.
 */
public final class LakeCave {

    /** Centre of the cave dome. */
    public static final int CX = 4106;
    /**
     * Dome centre on the z axis; the decorate bounds check, the shaft rim and every fitting are
     * offsets from CX and CZ, so moving the site only needs these two.
     */
    public static final int CZ = -4106;
    /** Floor level of the cave. */
    public static final int FLOOR = 49;

    /** The column of the shaft's mouth, west of the dome. */
    public static final int SHAFT_X = 4093;

    /**
     * Matched by isLakeGate against a waygate's id, so renaming it breaks recognition of gates
     * built under the old id.
     */
    public static final String GATE_ID = "bastion_lake";
    private static final ResourceLocation LOOT = Riftbound.id("chests/front_bastion");
    /**
     * Built lazily under the class lock in gate(); never reset, so every caller shares one
     * instance.
     */
    private static Waygate gate;

    private LakeCave() {}

    /** The cave's waygate, created on first use; its exit leads to the school region's exit gate. */
    public static synchronized Waygate gate() {
        // The check and the assignment sit inside a synchronized method, so two threads cannot
        // build two gates.
        if (gate == null) {
            // The gate block stands five blocks east of the centre one above the floor, while the
            // arrival point is the dome centre at the same height, facing yaw 90.
            gate = new Waygate(GATE_ID, new BlockPos(CX + 5, FLOOR + 1, CZ),
                    false, new Vec3(CX + 0.5, FLOOR + 1, CZ + 0.5), 90f,
                    FrontRegion.SCHOOL.id(), FrontRegion.SCHOOL.exitGateId(), null);
        }
        return gate;
    }

    private static BlockState stateOf(Block b) { return b.m_49966_(); }

    /** Deterministic cave shell mottle. */
    private static BlockState shell(int x, int y, int z) {
        // Seeding with y gives each layer of the shell its own pattern; the hash depends only on
        // coordinates, so a block comes out the same in every chunk pass.
        double h = Noise.hash(0xCA7E11L + y, x, z);
        // Thresholds split the hash into bands of 5%, 20%, 20%, 15% and the remaining 40%,
        // assuming hash returns values in [0, 1).
        if (h < 0.05) return stateOf(Blocks.f_50386_);
        if (h < 0.25) return stateOf(Blocks.f_50378_);
        if (h < 0.45) return stateOf(Blocks.f_50079_);
        if (h < 0.60) return stateOf(Blocks.f_50379_);
        return stateOf(Blocks.f_152589_);
    }

    /** Deterministic floor mottle for the chamber. */
    private static BlockState floor(int x, int z) {
        // A fixed seed with no y: the floor is one layer, so only x and z vary its pattern.
        double h = Noise.hash(0x0F100AL, x, z);
        return h < 0.25 ? stateOf(Blocks.f_50223_)
                : h < 0.40 ? stateOf(Blocks.f_50224_) : stateOf(Blocks.f_50222_);
    }

    /**
     * Writes only inside the clip's columns; every fitting below goes through here so pieces
     * crossing a chunk seam are cut cleanly.
     */
    private static void put(RegionBuilder.Clip clip, int x, int y, int z, BlockState st) {
        if (clip.contains(x, z)) clip.set(x, y, z, st);
    }

    /** The cave, the flooded pit and shaft, the fittings and the loot barrel. */
    public static void decorate(RegionBuilder.Clip clip) {
        // Cheap reject: skip chunks the site cannot touch. (Slightly larger than everything this sets.)
        if (!clip.overlaps(CX - 16, CZ - 12, CX + 12, CZ + 12)) return;

        // A dome above the floor: a stone shell around an open cavity. Membership is radial, so
        // column-local loops reproduce it at any chunk seam.
        final int RX = 10, RY = 10;
        // The loop spans exactly the radius of 10; changing RX or RY also needs these bounds
        // changed.
        for (int dx = -10; dx <= 10; dx++) {
            for (int dz = -10; dz <= 10; dz++) {
                int x = CX + dx, z = CZ + dz;
                if (!clip.contains(x, z)) continue;
                double flat = Math.sqrt((double) dx * dx + (double) dz * dz);
                // A column whose horizontal distance exceeds 9.8 has no dome blocks at any height,
                // so it is skipped before the inner loop.
                if (flat > RX - 0.2) continue;   // outside the dome's footprint
                for (int dy = 0; dy <= RY; dy++) {
                    // Distance in three dimensions from the floor centre; only dy at or above 0 is
                    // visited, so this is the upper half of a sphere.
                    double r = Math.sqrt((double) dx * dx + dy * dy + (double) dz * dz);
                    int y = FLOOR + dy;
                    // At r above 9.8 nothing is written, so terrain outside the dome keeps
                    // whatever the generator put there.
                    if (r > RY - 0.2) continue;  // outside the dome: left as it is
                    // The wall band is r between 7.6 and 9.8, about two blocks thick; everything
                    // inside it is floor at dy 0 or air above.
                    if (r > RY - 2.4) clip.set(x, y, z, shell(x, y, z));     // the walls
                    else if (dy == 0) clip.set(x, y, z, floor(x, z));        // the floor
                    else clip.set(x, y, z, stateOf(Blocks.f_50016_));        // the open cavity
                }
            }
        }

        // A water pool sunk into the floor near the west wall.
        for (int x = CX - 6; x <= CX - 4; x++)
            for (int z = CZ - 1; z <= CZ + 1; z++)
                for (int y = FLOOR - 3; y <= FLOOR; y++)
                    put(clip, x, y, z, stateOf(Blocks.f_49990_));

        // The flooded shaft, running west from the pool under the floor to SHAFT_X.
        for (int x = CX - 14; x <= CX - 4; x++)
            for (int z = CZ - 1; z <= CZ + 1; z++)
                for (int y = FLOOR - 3; y <= FLOOR - 1; y++)
                    put(clip, x, y, z, stateOf(Blocks.f_49990_));

        // The shaft's mouth at floor level: open water framed by a rim
        for (int x = SHAFT_X - 2; x <= SHAFT_X + 2; x++)
            for (int z = CZ - 2; z <= CZ + 2; z++) {
                // The outer square of the 5 by 5 mouth is rim; the inner 3 by 3 is water over the
                // shaft.
                boolean ring = Math.abs(x - SHAFT_X) == 2 || Math.abs(z - CZ) == 2;
                put(clip, x, FLOOR, z, ring ? stateOf(Blocks.f_50223_) : stateOf(Blocks.f_49990_));
            }
        // markers on the rim's west corners
        put(clip, SHAFT_X - 2, FLOOR + 1, CZ - 2, stateOf(Blocks.f_50386_));
        // Only the west corners get markers; the east side of the rim has none.
        put(clip, SHAFT_X - 2, FLOOR + 1, CZ + 2, stateOf(Blocks.f_50386_));

        // four posts, each with a cap on top
        for (int[] o : new int[][] {{-4, -5}, {-4, 5}, {3, -5}, {3, 5}}) {
            // Each post is three blocks tall on the floor, with its cap at FLOOR + 4.
            for (int y = 1; y <= 3; y++) put(clip, CX + o[0], FLOOR + y, CZ + o[1], stateOf(Blocks.f_152592_));
            put(clip, CX + o[0], FLOOR + 4, CZ + o[1], stateOf(Blocks.f_50682_));
        }
        // A row of five blocks one above the floor along the east side, from CZ - 2 to CZ + 2.
        for (int dz = -2; dz <= 2; dz++) put(clip, CX + 7, FLOOR + 1, CZ + dz, stateOf(Blocks.f_50078_));
        // A single block four north of the centre, opposite the barrel.
        put(clip, CX + 1, FLOOR + 1, CZ - 4, stateOf(Blocks.f_50624_));

        // the loot barrel
        if (clip.contains(CX + 1, CZ + 4)) {
            // A fixed seed for the loot roll, so the barrel's contents do not vary between
            // generations of the site.
            clip.barrel(CX + 1, FLOOR + 1, CZ + 4, LOOT, RandomSource.m_216335_(0x5C400L));
        }
    }

    /**
     * Matches by id, so a Waygate made elsewhere with the same id also counts.
     */
    public static boolean isLakeGate(Waygate g) { return GATE_ID.equals(g.id()); }
}
