/*
 * Generates the Cinder Reach block by block: column(x, z) stacks one vertical column from the
 * height and zone that CinderLayout reports, and decorate(clip) then places four kinds of
 * landmarks into the clipped area it is given. Every random choice comes from rand(...) seeded by
 * coordinates or from Noise.hash with fixed seeds, so a block's result depends only on its
 * position and not on which clip is built first. Each landmark pass first tests the clip with
 * overlaps or contains, so a clip far from a feature does little work.
 */
package com.talnolix.rift.dream;

import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Waygate;
import com.talnolix.rift.Riftbound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shapes the Cinder Reach. The base shape comes from
 * {@link CinderLayout}; this class adds the landmarks:
 *
 * <ul>
 *   <li>the camp, with the waygate in its heart;</li>
 *   <li>the posts lining the road;</li>
 *   <li>the sanctum: a floor disc five blocks out, a ring of pillars, and an
 *       encircling shell broken into segments;</li>
 *   <li>the ruin shrines: low walls around a hearth pad.</li>
 * </ul>
 *
 * Everything here is re-derivable from coordinates and runs clipped,
 * so generation stays cheap and lazy.
 */
public final class CinderBuilder extends RegionBuilder {

    /**
     * Loot table ids handed to clip.barrel for the camp barrel, the shrine barrels and the two
     * sanctum barrels.
     */
    private static final ResourceLocation CAMP_LOOT =
            Riftbound.id("chests/camp");
    private static final ResourceLocation RUIN_LOOT =
            Riftbound.id("chests/shrine");
    private static final ResourceLocation SANCTUM_LOOT =
            Riftbound.id("chests/sanctum");

    /**
     * Held as CinderRegion so that camp() can read the region's waygates.
     */
    private final CinderRegion cinder;

    public CinderBuilder(CinderRegion region, ServerLevel level, RegionWorld world) {
        super(region, level, world);
        this.cinder = region;
    }

    /**
     * Single helper that turns a block into the state each placement writes.
     */
    private static BlockState stateOf(Block b) { return b.m_49966_(); }

    // ---------- ground

    @Override
    protected void column(int x, int z) {
        // Worked column for h = 70: y 51–52 get one block, y 53–66 a one-in-three mix, y 67–69 the
        // sub layer, y 70 the top, and no lava because h + 1 is already above 65. For h = 60, y
        // 61–65 are filled by the lava plane.
        int h = CinderLayout.groundY(x, z);
        CinderLayout.Zone zone = CinderLayout.zoneAt(x, z);
        // Seeded with y = 0, while barrels use y = 1, so a barrel's rolls differ from those of the
        // column it stands in.
        RandomSource r = rand(x, 0, z);

        // Deep floor beneath the top layers.
        for (int y = 51; y <= h - 4; y++)
            set(x, y, z, y <= 52
                    ? stateOf(Blocks.f_50752_)
                    : (r.m_188503_(3) == 0 ? stateOf(Blocks.f_152550_)
                                           : stateOf(Blocks.f_50730_)));
        // The sub layer is the three blocks under the top; Math.max keeps it at 51 or above, so
        // for h = 53 the deep-floor loop is empty and only y 51–52 get the sub layer.
        for (int y = Math.max(51, h - 3); y < h; y++)
            set(x, y, z, sub(zone, r));
        set(x, h, z, top(zone, x, z, r));

        // The lava plane up to y 65.
        for (int y = h + 1; y <= 65; y++)
            set(x, y, z, stateOf(Blocks.f_49991_));
    }

    /**
     * Basalt mixes two blocks one in three, road and camp use a single block, and every other zone
     * mixes one in four.
     */
    private static BlockState sub(CinderLayout.Zone zone, RandomSource r) {
        return switch (zone) {
            case BASALT      -> r.m_188503_(3) == 0 ? stateOf(Blocks.f_152597_)
                                                    : stateOf(Blocks.f_50137_);
            case ROAD, CAMP  -> stateOf(Blocks.f_50730_);
            default          -> r.m_188503_(4) == 0 ? stateOf(Blocks.f_50137_)
                                                    : stateOf(Blocks.f_50730_);
        };
    }

    /**
     * The top block depends on the zone. The sanctum and default cases use weighted rolls on the
     * column's shared random source, so they consume values after those taken by the deep floor
     * and sub layer.
     */
    private static BlockState top(CinderLayout.Zone zone, int x, int z, RandomSource r) {
        return switch (zone) {
            case BASALT -> r.m_188503_(4) == 0 ? stateOf(Blocks.f_152597_)
                                               : stateOf(Blocks.f_50137_);
            case ROAD, CAMP -> {
                int roll = r.m_188503_(5);
                yield roll == 0 ? stateOf(Blocks.f_50736_)
                                : stateOf(Blocks.f_50735_);
            }
            case SANCTUM -> {
                // Sanctum rings by distance: within 5 is the core block, within 24 a checkerboard,
                // beyond that a 50/30/20 roll.
                double rr = CinderLayout.arenaDist(x + 0.5, z + 0.5);
                if (rr <= 5)   yield stateOf(Blocks.f_50737_);
                // + binds tighter than &, so this tests the parity of x + z. For example, x + z =
                // 7 gives the second block, and negative sums still alternate.
                if (rr <= 24)  yield (x + z & 1) == 0
                            ? stateOf(Blocks.f_152555_)
                            : stateOf(Blocks.f_152559_);
                int roll = r.m_188503_(10);
                if (roll < 5)  yield stateOf(Blocks.f_50730_);
                if (roll < 8)  yield stateOf(Blocks.f_50137_);
                yield stateOf(Blocks.f_152551_);
            }
            // Lava-zone tops take the first block on rolls 0–2, which is 30 percent.
            case LAVA -> r.m_188503_(10) < 3 ? stateOf(Blocks.f_50450_)
                                             : stateOf(Blocks.f_50730_);
            default -> {
                // Default weights in percent are 50, 20, 12, 8, 6 and 4.
                int roll = r.m_188503_(100);
                if (roll < 50) yield stateOf(Blocks.f_50730_);
                if (roll < 70) yield stateOf(Blocks.f_50137_);
                if (roll < 82) yield stateOf(Blocks.f_152496_);
                if (roll < 90) yield stateOf(Blocks.f_152550_);
                if (roll < 96) yield stateOf(Blocks.f_50134_);
                yield stateOf(Blocks.f_50450_);
            }
        };
    }

    // ---------- landmarks

    @Override
    protected void decorate(Clip clip) {
        // All four passes run on every clip; each one returns early or skips cells outside the
        // clip. A later pass overwrites an earlier one wherever they share a block.
        camp(clip);
        road(clip);
        sanctum(clip);
        shrines(clip);
    }

    /** The camp: a ring of fence posts around the waygate. */
    private void camp(Clip clip) {
        // The box is the camp centre ±20, which covers the fence ring at up to 15 blocks out.
        if (!clip.overlaps(60172, 130, 60212, 170)) return;

        // The first waygate of the region is placed at the camp.
        Waygate gate = cinder.waygates().get(0);
        waygate(clip, gate);

        int cx = 60192, cz = 150;

        // The fence ring: posts with a gap facing the road.
        for (int x = cx - 15; x <= cx + 15; x++) {
            for (int z = cz - 15; z <= cz + 15; z++) {
                if (!clip.contains(x, z)) continue;
                double rr = CinderLayout.dist(x, z, cx, cz);
                // Only cells 13 to 14 blocks from the centre form the fence band.
                if (rr < 13 || rr > 14) continue;
                // Negative z is north, the side the road leaves from toward the sanctum, so a gap
                // 9 blocks wide is left there.
                if (Math.abs(x - cx) <= 4 && z < cz) continue;       // gate gap north
                int base = 75;
                // About one ring cell in eight is a post: posts fill y 75–78 and take a cap at 79,
                // while other cells fill only y 75–76.
                boolean post = ((x * 7 + z * 13) & 7) == 0;
                clip.fill(x, base, z, x, base + (post ? 3 : 1), z,
                        stateOf(Blocks.f_50735_));
                if (post) clip.set(x, base + 4, z,
                        stateOf(Blocks.f_50682_));
            }
        }

        // Markers at the camp's mouth, a post inside and the supply barrel.
        for (int dx : new int[]{-7, 7}) {
            if (clip.contains(cx + dx, cz - 6))
                clip.set(cx + dx, 75, cz - 6,
                        stateOf(Blocks.f_50684_));
        }
        if (clip.contains(cx + 4, cz + 3)) {
            clip.fill(cx + 4, 75, cz + 3,
                    cx + 4, 78, cz + 3,
                    stateOf(Blocks.f_50737_));
            clip.set(cx + 4, 79, cz + 3,
                    stateOf(Blocks.f_50682_));
        }
        // y = 1 in the seed keeps the barrel's roll apart from the column roll at the same x and
        // z.
        if (clip.contains(cx - 9, cz + 6))
            clip.barrel(cx - 9, 75, cz + 6, CAMP_LOOT,
                    rand(cx - 9, 1, cz + 6));
    }

    /** The road: posts on both sides every dozen blocks. */
    private void road(Clip clip) {
        int cx = 60192;
        // z runs 134, 122, … down to −10, which is 13 rows, with a post pair 5 blocks either side
        // of the road axis.
        for (int z = 134; z >= -16; z -= 12)
            for (int side : new int[]{-1, 1}) {
                int x = cx + side * 5;
                if (!clip.contains(x, z)) continue;
                // Unlike the camp's fixed y 75, road posts follow the ground height.
                int g = CinderLayout.groundY(x, z);
                clip.fill(x, g + 1, z, x, g + 3, z,
                        stateOf(Blocks.f_50735_));
                clip.set(x, g + 4, z, stateOf(Blocks.f_50682_));
            }
    }

    /** The arena floor, its pillar ring, the encircling shell and its loot. */
    private void sanctum(Clip clip) {
        int cx = 60192, cz = -40;
        // The ±44 box encloses everything below, the shell reaching 38 blocks out being the
        // farthest.
        if (!clip.overlaps(cx - 44, cz - 44, cx + 44, cz + 44)) return;
        // A fixed seed gives every clip the same pillar heights and shell segments.
        long seed = 0xC1DE12L;

        // A floor disc five blocks out, with a marked core.
        for (int x = cx - 5; x <= cx + 5; x++)
            for (int z = cz - 5; z <= cz + 5; z++) {
                if (!clip.contains(x, z)) continue;
                // Floor disc of radius 5 at y 79; the 3×3 core gets its own block.
                if (CinderLayout.arenaDist(x + 0.5, z + 0.5) > 5) continue;
                clip.set(x, 79, z,
                        Math.abs(x - cx) <= 1 && Math.abs(z - cz) <= 1
                                ? stateOf(Blocks.f_50723_)
                                : stateOf(Blocks.f_50734_));
            }
        for (int[] col : new int[][]{{-4, -4}, {4, -4}, {-4, 4}, {4, 4}}) {
            if (clip.contains(cx + col[0], cz + col[1]))
                clip.set(cx + col[0], 80, cz + col[1],
                        stateOf(Blocks.f_50682_));
        }

        // A ring of twelve pillars 21 blocks out; the taller ones are capped.
        for (int k = 0; k < 12; k++) {
            // Pillars are spaced every 30 degrees; the +0.5 measures from the centre of the middle
            // block before rounding.
            double a = k * Math.PI / 6.0;
            int px = (int) Math.round(cx + 0.5 + Math.cos(a) * 21);
            int pz = (int) Math.round(cz + 0.5 + Math.sin(a) * 21);
            if (!clip.contains(px, pz)) continue;
            double hv = Noise.hash(seed, k, 3);
            // For hv = 0.8 the height is 3 + 3 = 6 with no cap; for hv = 0.5 it is 7 + 3 = 10,
            // filling y 79–88 with a cap at 89.
            int height = hv > 0.7 ? 3 + (int) (hv * 4) : 7 + (int) (hv * 6);
            clip.fill(px, 79, pz, px, 78 + height, pz,
                    stateOf(Blocks.f_50735_));
            // Pillars 0, 3, 6 and 9 take one cap block and the rest take the other.
            if (hv <= 0.7)
                clip.set(px, 78 + height + 1, pz,
                        k % 3 == 0 ? stateOf(Blocks.f_50682_)
                                   : stateOf(Blocks.f_50450_));
        }

        // The encircling shell at 33..35.5: ten segments, some missing,
        // each with a low gap in its middle.
        for (int x = cx - 38; x <= cx + 38; x++)
            for (int z = cz - 38; z <= cz + 38; z++) {
                if (!clip.contains(x, z)) continue;
                double rr = CinderLayout.arenaDist(x + 0.5, z + 0.5);
                if (rr < 33 || rr > 35.5) continue;
                // Adding π shifts atan2's range to 0..2π. A point due east gives ang = π, so seg =
                // 5, k = 5 and frac = 0; a point due west on the z = cz row gives seg = 10, so k =
                // 10.
                double ang = Math.atan2(z - cz, x - cx) + Math.PI;   // 0..TAU
                double seg = ang / (Math.PI * 2) * 10;               // ten segments
                int k = (int) Math.floor(seg);
                double frac = seg - k;
                if (Noise.hash(seed, k, 9) > 0.7) continue;          // missing segment
                // k also picks the segment's height, 7 plus up to 4, measured from the local
                // ground.
                int height = 7 + (int) (Noise.hash(seed, k, 5) * 5);
                int g = CinderLayout.groundY(x, z);
                for (int y = g + 1; y <= g + height; y++) {
                    // The middle 24 percent of each segment is left open from g + 1 to g + 5,
                    // forming a passage under the wall.
                    if (frac > 0.38 && frac < 0.62 && y < g + 6) continue;  // the gate-span
                    // The top three layers are thinned by a per-block hash, giving a broken crest.
                    if (y > g + height - 3 && Noise.hash(seed + y, x, z) < 0.4) continue;
                    double v = Noise.hash(seed + 77, x, z + y);
                    clip.set(x, y, z, v < 0.7 ? stateOf(Blocks.f_152589_)
                                              : stateOf(Blocks.f_152594_));
                }
            }

        // Two loot barrels on the arena floor.
        int[][] barrels = {{-15, -10}, {15, 10}};
        for (int[] b : barrels) {
            // Barrels stand at (−15, −10) and (+15, +10) from the centre, inside the 21-block
            // pillar ring, at floor height 79.
            int bx = cx + b[0], bz = cz + b[1];
            if (clip.contains(bx, bz))
                clip.barrel(bx, 79, bz, SANCTUM_LOOT,
                        rand(bx, 1, bz));
        }
    }

    /** The ruin shrines: a hearth pad ringed in broken walls. */
    private void shrines(Clip clip) {
        long seed = 0x5421CEL;
        for (int i = 0; i < 6; i++) for (int j = 0; j < 6; j++) {
            // A 6×6 grid with 56-block spacing; each centre is jittered by hash·24 − 12 on each
            // axis.
            int cx0 = 60032 + i * 56 + (int) (Noise.hash(seed, i, j) * 24 - 12);
            int cz0 = -160 + j * 56 + (int) (Noise.hash(seed + 1, i, j) * 24 - 12);
            // The cheap clip test comes first, so shrines away from this clip cost no further
            // work.
            if (!clip.overlaps(cx0 - 4, cz0 - 4, cx0 + 4, cz0 + 4)) continue;
            // Hash values above 0.6 drop a grid cell, so only some cells get a shrine.
            if (Noise.hash(seed + 2, i, j) > 0.6) continue;
            if (CinderLayout.zoneAt(cx0, cz0) != CinderLayout.Zone.ASHFIELD)
                continue;
            // Shrines must stay 40 blocks from the camp, 60 from the sanctum, and 14 from the road
            // axis.
            if (CinderLayout.dist(cx0, cz0, 60192,
                    150) < 40) continue;
            if (CinderLayout.dist(cx0, cz0, 60192,
                    -40) < 60) continue;
            if (Math.abs(cx0 - 60192) < 14) continue;

            int cy = CinderLayout.groundY(cx0, cz0);
            // Skip ruins perched over the lava plane or a cliff face.
            int lo = cy, hi = cy;
            boolean lavaNear = false;
            for (int dx : new int[]{-3, 3}) for (int dz : new int[]{-3, 3}) {
                int g = CinderLayout.groundY(cx0 + dx, cz0 + dz);
                lo = Math.min(lo, g);
                hi = Math.max(hi, g);
                // Ground at 65 or below is under the lava plane, so any low corner rejects the
                // site.
                if (g <= 65) lavaNear = true;
            }
            // The four corners at ±3 must also lie within 3 blocks of each other in height.
            if (lavaNear || hi - lo > 3) continue;

            // Level the pad, clear the space above and lay the hearth floor.
            clip.fill(cx0 - 3, cy - 3, cz0 - 3, cx0 + 3, cy, cz0 + 3,
                    stateOf(Blocks.f_50730_));
            // The air fill clears seven blocks above the pad so terrain can't bury the ruin.
            clip.fill(cx0 - 3, cy + 1, cz0 - 3, cx0 + 3, cy + 7, cz0 + 3,
                    stateOf(Blocks.f_50016_));            // open to the sky
            // The hearth floor replaces the top row of the pad in the inner 5×5.
            clip.fill(cx0 - 2, cy, cz0 - 2, cx0 + 2, cy, cz0 + 2,
                    stateOf(Blocks.f_152594_));
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                // Keeps the 16 cells on the square ring of radius 2; removing the south centre
                // leaves 15 wall columns.
                if (Math.max(Math.abs(dx), Math.abs(dz)) != 2) continue;
                if (dz == 2 && dx == 0) continue;         // south-center opening
                int x = cx0 + dx, z = cz0 + dz;
                // Column height is 1 + (int)(hash·3), and only the four corners take a cap above
                // it.
                int wh = 1 + (int) (Noise.hash(seed + 3, x, z) * 3);
                clip.fill(x, cy + 1, z, x, cy + wh, z,
                        stateOf(Blocks.f_152589_));
                if (Math.abs(dx) == 2 && Math.abs(dz) == 2)
                    clip.set(x, cy + wh + 1, z,
                            stateOf(Blocks.f_50682_));
            }
            if (clip.contains(cx0, cz0))
                clip.barrel(cx0, cy + 1, cz0, RUIN_LOOT, rand(cx0, 1, cz0));
        }
    }
}
