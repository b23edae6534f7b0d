/*
 * Finds a site for the Blight around a player and builds it in two stages across repeated calls.
 * locate first has pick sample random points from the chunk generator's height estimate. It then
 * force-loads the chosen area and, on later calls, waits until every chunk in it is present,
 * rechecks the placed terrain, stores the site in BlightWorld and runs build. restore rebuilds an
 * already stored site through the same force, wait and release cycle, without the terrain checks.
 * Both entry points share the static fields, which hold one pick at a time, and a pick older than
 * 2,400 on the level clock is abandoned.
 */
package com.talnolix.rift.dream.blight;

import com.talnolix.rift.Riftbound;
import com.talnolix.rift.dream.Noise;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.phys.AABB;

/**
 * Picks a dry, level spot on the overworld surface some distance from a player, keeps its
 * chunks loaded while they generate, and builds the ruined site with its buried portal chamber there.
 */
public final class BlightSite {
    private static final ResourceLocation LOOT = Riftbound.id("chests/front_ruin");
    /**
     * Candidates tried since the last successful locate; each one pushes the search distance in
     * pick out by one block, up to 400 extra.
     */
    private static int attempts;
    /**
     * True while px/pz hold a candidate whose chunks are force-loaded; every path that clears it
     * must release those chunks first, which drop does, save a pick from an earlier server run.
     */
    private static boolean picked;
    /**
     * Centre column of the current pick, meaningful only while picked is true.
     */
    private static int px, pz;
    /**
     * Level time when the pick was taken; locate and restore drop the pick once more than 2,400
     * has passed since then.
     */
    private static long pickedAt;
    private static ServerLevel pickLevel;   // the level the current pick was forced in

    private BlightSite() {}

    private static BlockState defaultState(Block block) {
        return block.m_49966_();
    }

    /**
     * Sets the keep flag on every chunk covering x from cx-9 to cx+9 and z from cz-12 to cz+8,
     * which contains the chamber (z-11 to z+5) and the radius-seven blight disc. The shift floors
     * negative values, so cx=100, cz=-5 covers chunk x 5 to 6 and chunk z -2 to 0.
     */
    private static void forceArea(ServerLevel level, int cx, int cz, boolean keep) {
        for (int chunkX = (cx - 9) >> 4; chunkX <= (cx + 9) >> 4; chunkX++)
            for (int chunkZ = (cz - 12) >> 4; chunkZ <= (cz + 8) >> 4; chunkZ++)
                level.m_8602_(chunkX, chunkZ, keep);
    }

    /**
     * Walks the same chunk rectangle as forceArea and answers false at the first chunk for which
     * the m_7131_ lookup returns null, so build waits until none does.
     */
    private static boolean areaReady(ServerLevel level, int cx, int cz) {
        for (int chunkX = (cx - 9) >> 4; chunkX <= (cx + 9) >> 4; chunkX++)
            for (int chunkZ = (cz - 12) >> 4; chunkZ <= (cz + 8) >> 4; chunkZ++)
                if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) return false;
        return true;
    }

    /**
     * Releases the forced chunks only while a pick is active, so a second call or a call with no
     * pick changes nothing.
     */
    private static void drop(ServerLevel level) {
        if (picked) forceArea(level, px, pz, false);
        picked = false;
    }

    /**
     * Tries up to 24 random points per call using only the generator's estimates, so no chunk has
     * to be loaded yet; the first point that passes becomes the pick and its area is forced, and
     * false means all 24 failed.
     */
    private static boolean pick(ServerLevel level, ServerPlayer near) {
        RandomSource random = level.f_46441_;
        ChunkGenerator generator = level.m_7726_().m_8481_();
        RandomState random_state = level.m_7726_().m_214994_();
        for (int i = 0; i < 24; i++) {
            attempts++;
            double angle = random.m_188500_() * Math.PI * 2.0;
            // The last term adds one block per attempt so far, capped at 400, so the search ring
            // widens as failures pile up: with attempts at 100, a point lies 480 blocks plus the
            // random part away.
            double distance = 380.0 + random.m_188500_() * 260.0 + Math.min(attempts, 400);
            int x = (int) (near.m_20185_() + Math.cos(angle) * distance);
            int z = (int) (near.m_20189_() + Math.sin(angle) * distance);
            // Heightmap value minus one is the column's top block, the same convention locate uses
            // on the loaded heightmap.
            int y = generator.m_214096_(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, random_state) - 1;
            // Rejects tops outside 66 to 110 and any column whose top state fails the m_60819_
            // check.
            if (y < 66 || y > 110 || !generator.m_214184_(x, z, level, random_state).m_183556_(y).m_60819_().m_76178_()) continue;
            // The biome source takes quarter-block coordinates, hence the shifts by two; a point
            // in any of the four tags is skipped.
            Holder<Biome> biome = generator.m_62218_().m_203407_(x >> 2, y >> 2, z >> 2, random_state.m_224579_());
            if (biome.m_203656_(BiomeTags.f_207603_)
                    || biome.m_203656_(BiomeTags.f_207605_)
                    || biome.m_203656_(BiomeTags.f_207604_)
                    || biome.m_203656_(BiomeTags.f_207602_)) continue;
            // Samples a 3 by 3 grid at offsets -4, 0 and 4, and each sample must lie within 3 of y
            // and pass the same state check, so y=72 with a sample at 76 fails. The break leaves
            // the inner loop and the flat condition stops the outer one.
            boolean flat = true;
            for (int dx = -4; dx <= 4 && flat; dx += 4) {
                for (int dz = -4; dz <= 4; dz += 4) {
                    int sampleY = generator.m_214096_(x + dx, z + dz, Heightmap.Types.WORLD_SURFACE_WG,
                            level, random_state) - 1;
                    if (Math.abs(sampleY - y) > 3
                            || !generator.m_214184_(x + dx, z + dz, level, random_state).m_183556_(sampleY).m_60819_().m_76178_()) {
                        flat = false;
                        break;
                    }
                }
            }
            if (!flat) continue;
            // The pick is recorded and its area forced in one step, so picked and the forced
            // chunks stay in step.
            px = x;
            pz = z;
            picked = true;
            pickLevel = level;
            pickedAt = level.m_46467_();
            forceArea(level, px, pz, true);
            return true;
        }
        return false;
    }

    /**
     * Returns true only on the call that builds the site and false on every other call. A call
     * that starts with no pick spends itself on pick and returns false even when pick succeeds,
     * which gives the area a call's time to load.
     */
    public static boolean locate(ServerLevel level, ServerPlayer near, BlightWorld world) {
        // A different level means the stored pick dates from an earlier run, so the flag is
        // cleared without releasing anything in this level.
        if (pickLevel != level) picked = false;   // a pick from an earlier server run
        if (!picked) {
            pick(level, near);
            return false;
        }
        // Gives up once more than 2,400 has passed since the pick, even before readiness is
        // checked; the next call searches afresh.
        if (level.m_46467_() - pickedAt > 2_400L) {
            drop(level);
            return false;
        }
        if (!areaReady(level, px, pz)) return false;

        int x = px, z = pz;
        // Rechecks against blocks actually placed rather than the generator estimate pick used;
        // this heightmap passes over leaves, so the tested block is the ground under any canopy.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        BlockPos standing = new BlockPos(x, y, z);
        BlockState below = level.m_8055_(standing);
        // The top block must lie in 66 to 110, pass the m_60819_ and m_280296_ checks, and carry
        // neither of the two block tags.
        boolean ok = y >= 66 && y <= 110
                && below.m_60819_().m_76178_()
                && below.m_280296_()
                && !below.m_204336_(BlockTags.f_13106_)
                && !below.m_204336_(BlockTags.f_13035_);
        // Same 3 by 3 grid and 3-block tolerance as pick, now read from the loaded terrain.
        for (int dx = -4; ok && dx <= 4; dx += 4) {
            for (int dz = -4; dz <= 4; dz += 4) {
                int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz) - 1;
                if (Math.abs(surface - y) > 3
                        || !level.m_6425_(new BlockPos(x + dx, surface, z + dz)).m_76178_()) {
                    ok = false;
                    break;
                }
            }
        }
        // A failed recheck releases the area so that the next call picks a new spot.
        if (!ok) {
            drop(level);
            return false;
        }

        world.located = true;
        world.sx = x;
        world.sy = y;
        world.sz = z;
        // The chamber floor lies 20 below the top block but never lower than ten above the
        // m_141937_ bound; a top block at y=70 gives floor 50 whenever that bound is 40 or lower.
        world.floorY = Math.max(level.m_141937_() + 10, y - 20);
        world.m_77762_();
        // Build runs while the area is still forced and only then is it released; resetting
        // attempts makes the next search start back near 380 blocks.
        build(level, world);
        drop(level);
        attempts = 0;
        return true;
    }

    /**
     * Rebuilds the site stored in world, retaking the pick at the stored coordinates when the
     * current pick differs, after releasing the old area. It then waits for the chunks as locate
     * does, and true means build ran.
     */
    public static boolean restore(ServerLevel level, BlightWorld world) {
        if (pickLevel != level) picked = false;   // a pick from an earlier server run
        if (!picked || px != world.sx || pz != world.sz) {
            drop(level);
            px = world.sx;
            pz = world.sz;
            picked = true;
            pickLevel = level;
            pickedAt = level.m_46467_();
            forceArea(level, px, pz, true);
        }
        // The clock restarts only when the pick is retaken, so repeated restores on a matching
        // pick still expire 2,400 after it was first set.
        if (level.m_46467_() - pickedAt > 2_400L) {
            drop(level);
            return false;
        }
        if (!areaReady(level, px, pz)) return false;
        build(level, world);
        drop(level);
        return true;
    }

    private static void set(ServerLevel level, int x, int y, int z, BlockState state) {
        level.m_7731_(new BlockPos(x, y, z), state, 18);
    }

    /**
     * Chooses among four blocks by a hash of position, seeded per layer by adding y, cut at 0.25,
     * 0.35 and 0.45 so the last block takes every value from 0.45 up. No random source is
     * involved, so the choice depends only on these inputs.
     */
    private static BlockState wall(int x, int y, int z) {
        double group = Noise.hash(11605575L + y, x, z);
        return group < 0.25 ? defaultState(Blocks.f_50736_)
                : group < 0.35 ? defaultState(Blocks.f_50451_)
                : group < 0.45 ? defaultState(Blocks.f_50730_)
                : defaultState(Blocks.f_50735_);
    }

    /** Builds the site at the location stored in the world data. */
    public static void build(ServerLevel level, BlightWorld world) {
        // Every placement below is relative to the stored values: sx and sz mark the shaft centre,
        // sy its top block, floorY the chamber floor.
        int cx = world.sx;
        int y = world.sy;
        int z = world.sz;
        int floor = world.floorY;

        // 1. An underground chamber below the surface, walled with mixed stone.
        for (int x = cx - 8; x <= cx + 8; x++) {
            for (int sz = z - 11; sz <= z + 5; sz++) {
                for (int sy = floor; sy <= floor + 7; sy++) {
                    // The hollow is x within seven of cx, z from z-10 to z+4 and layers floor+1 to
                    // floor+6; the rest of the 17 by 17 by 8 box is shell, with the base layer a
                    // checkerboard by the parity of x plus z and all other shell blocks from wall.
                    boolean hollow = x >= cx - 7 && x <= cx + 7
                            && sz >= z - 10 && sz <= z + 4
                            && sy >= floor + 1 && sy <= floor + 6;
                    set(level, x, sy, sz, hollow ? defaultState(Blocks.f_50016_)
                            : sy == floor ? defaultState(((x + sz) & 1) == 0 ? Blocks.f_50734_ : Blocks.f_50735_)
                            : wall(x, sy, sz));
                }
            }
        }

        // 2. A ladder shaft from the chamber up to the surface.
        for (int sy = floor + 7; sy <= y + 1; sy++) {
            // The shaft is a 5 by 5 column with a 3 by 3 hollow; up to the top block the outer
            // ring is rebuilt from wall, so the shaft has solid sides through whatever terrain
            // stood there, while at y+1 only the hollow is cleared.
            for (int dx = -2; dx <= 2; dx++) {
                for (int sz = -2; sz <= 2; sz++) {
                    boolean hollow = Math.abs(dx) <= 1 && Math.abs(sz) <= 1;
                    if (sy > y) {
                        if (hollow) set(level, cx + dx, sy, z + sz, defaultState(Blocks.f_50016_));
                    } else {
                        set(level, cx + dx, sy, z + sz, hollow ? defaultState(Blocks.f_50016_)
                                : wall(cx + dx, sy, z + sz));
                    }
                }
            }
            // The ladder is set after the hollow in the same layer, replacing that air, and faces
            // south against the ring block at z-2.
            if (sy <= y) {
                set(level, cx, sy, z - 1, defaultState(Blocks.f_50155_).m_61124_(LadderBlock.f_54337_, Direction.SOUTH));
            }
        }
        // Opens the 3 by 3 from floor+1 through floor+7 so the shaft meets the chamber; this also
        // removes the ladder the shaft loop put at floor+7, which the next loop restores.
        for (int x = -1; x <= 1; x++)
            for (int sz = -1; sz <= 1; sz++)
                for (int sy2 = floor + 1; sy2 <= floor + 7; sy2++)
                    set(level, cx + x, sy2, z + sz, defaultState(Blocks.f_50016_));
        // Inside the chamber there is no wall behind the ladder, so a backing column at z-2 runs
        // from floor+1 to floor+6; at floor+7 the shaft ring already backs it.
        for (int sy = floor + 1; sy <= floor + 7; sy++) {
            if (sy <= floor + 6) set(level, cx, sy, z - 2, defaultState(Blocks.f_50735_));
            set(level, cx, sy, z - 1, defaultState(Blocks.f_50155_).m_61124_(LadderBlock.f_54337_, Direction.SOUTH));
        }

        // 3. A broken ring of blighted growth around the shaft mouth.
        for (int x = -3; x <= 3; x++) {
            for (int sz = -3; sz <= 3; sz++) {
                // The ring holds squares at Chebyshev distance 2 or 3 from the shaft, 40 of the 49
                // in the 7 by 7 square.
                if (Math.max(Math.abs(x), Math.abs(sz)) == 3 || Math.max(Math.abs(x), Math.abs(sz)) == 2) {
                    double grass = Noise.hash(11605576L, cx + x, z + sz);
                    // A hash below 0.55 places one block on the ground, the rarer kind below 0.1,
                    // and below 0.18 a second block is stacked on it.
                    if (grass < 0.55) set(level, cx + x, y + 1, z + sz,
                            defaultState(grass < 0.1 ? Blocks.f_50701_ : Blocks.f_50695_));
                    if (grass < 0.18) set(level, cx + x, y + 2, z + sz, defaultState(Blocks.f_50695_));
                }
            }
        }
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                set(level, cx + dx, y + 1, z + dz, defaultState(Blocks.f_50016_));

        // 4. The portal frame at the far end of the chamber.
        int gateZ = z - 10;
        // The frame stands on gateZ, the last hollow row before the back wall at z-11; posts at dx
        // of minus and plus two and a lintel at floor+5 leave an opening three wide and four high,
        // the space portalBox and portalPos describe.
        for (int dx = -2; dx <= 2; dx++) {
            for (int sy = floor + 1; sy <= floor + 5; sy++) {
                boolean post = Math.abs(dx) == 2;
                boolean lintel = sy == floor + 5;
                if (post || lintel) set(level, cx + dx, sy, gateZ, defaultState(Blocks.f_50723_));
            }
        }
        // A seven-wide base row replaces the checkerboard floor under the frame.
        for (int dx = -3; dx <= 3; dx++) set(level, cx + dx, floor, gateZ, defaultState(Blocks.f_50723_));

        // 5. Four lit posts, scattered debris on the floor, and a loot barrel.
        for (int[] post : new int[][]{{-5,-4}, {5,-4}, {-5,2}, {5,2}}) {
            // Each post is three blocks high, capped by another block at floor+4, all inside the
            // hollow.
            for (int sy = 1; sy <= 3; sy++) set(level, cx + post[0], floor + sy, z + post[1],
                    defaultState(Blocks.f_50740_));
            set(level, cx + post[0], floor + 4, z + post[1], defaultState(Blocks.f_50682_));
        }
        // The hash inputs depend only on i, not on the site, so every site gets the same 26-piece
        // debris layout around its centre. dx spans cx-6 to cx+6 and dz spans z-9 to z+2 while the
        // hash stays below 1, inside the hollow, and the block cycles by i modulo 3.
        for (int i = 0; i < 26; i++) {
            double a = Noise.hash(11605577L, i, 1), b = Noise.hash(11605578L, i, 2);
            int dx = cx - 6 + (int) (a * 13);
            int dz = z - 9 + (int) (b * 12);
            set(level, dx, floor + 1, dz, defaultState(i % 3 == 0 ? Blocks.f_50654_
                    : i % 3 == 1 ? Blocks.f_50451_ : Blocks.f_50700_));
        }
        // The barrel at cx+5, floor+1, z+3 lies inside the hollow; when the block entity there is
        // a barrel it gets LOOT and the constant 24129.
        BlockPos chest = new BlockPos(cx + 5, floor + 1, z + 3);
        level.m_7731_(chest, defaultState(Blocks.f_50618_), 2);
        if (level.m_7702_(chest) instanceof BarrelBlockEntity barrel) {
            barrel.m_59626_(LOOT, 24129L);
        }

        // 6. Blight the ground within a radius of seven around the shaft.
        for (int ix = -7; ix <= 7; ix++)
            for (int iz = -7; iz <= 7; iz++)
                if (ix * ix + iz * iz <= 49) BlightSpread.infect(level, cx + ix, z + iz);
    }

    /**
     * Covers the frame opening: x from sx-1 to sx+2, which spans blocks sx-1 to sx+1, heights
     * floorY+1 to floorY+5, and z from the frame row sz-10 to sz-8, reaching two rows in front of
     * it.
     */
    public static AABB portalBox(BlightWorld world) {
        return new AABB(world.sx - 1, world.floorY + 1, world.sz - 10,
                world.sx + 2, world.floorY + 5, world.sz - 8);
    }

    /**
     * A block centred in the opening, one above its lowest layer, in the frame row.
     */
    public static BlockPos portalPos(BlightWorld world) {
        return new BlockPos(world.sx, world.floorY + 2, world.sz - 10);
    }
}
