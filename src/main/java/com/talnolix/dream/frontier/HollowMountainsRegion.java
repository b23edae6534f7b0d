/*
 * Builds a mountain region. wildHeight raises ridged terrain and pulls it flat onto a road that
 * falls from the camp toward the shaft mouth. wildZone, surface and cacheColumn sort and dress
 * each column using the same road and mouth limits. landmarks then carves over that terrain in a
 * fixed order: the camp, the ring wall around it, the stepped shaft, the chamber, and a chest on
 * the chamber floor. The chamber centre, SHAFT_END_Z - 22 past cz, is worked out separately in
 * chamber, in landmarks for the chest and in makeBosses, so these three must stay in step if the
 * constants change.
 */
package com.talnolix.dream.frontier;

import com.talnolix.dream.DreamRegistry;
import com.talnolix.dream.isles.IslesLoot;
import com.talnolix.dream.region.RegionBoss;
import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionHazard;
import com.talnolix.dream.region.Regions;
import com.talnolix.dream.region.Waygate;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Hollow Mountains: a road falling from a walled camp to the mouth of a
 * shaft, the shaft stepping down into the stone, and the Hollow King's
 * chamber at its foot.
 */
public final class HollowMountainsRegion extends FrontierRegion {

    /**
     * Seed for the terrain fractal; it is one more than the value seedSalt returns.
     */
    private static final long SHAPE = 70441960669185L;
    private static final int MOUTH_Z = -70;     // relative: where the road enters the shaft
    /**
     * Last relative z the shaft cuts; the chamber centre lies 22 further on, at cz - 130.
     */
    private static final int SHAFT_END_Z = -108;
    /**
     * The shaft floor never goes below this height, so the shaft's last steps meet the chamber
     * floor level.
     */
    private static final int CHAMBER_FLOOR = 62;
    private static final int CHAMBER_HEIGHT = 16;
    /**
     * The road is 11 columns wide (lx -5..5); the shaft and the hold gate use ROAD_HALF - 2,
     * giving a 7-wide cut.
     */
    private static final int ROAD_HALF = 5;
    /**
     * Width of the band beside the road over which wild height blends into road height.
     */
    private static final int ROAD_BLEND = 14;
    /**
     * Built once for each instance and returned as is by hazards().
     */
    private final List<RegionHazard> hazards = List.of(new ThinAirHazard());

    public HollowMountainsRegion() {
        super("hollow_mountains", 12288, -4096);
    }

    @Override
    public long seedSalt() {
        return 70441960669184L;
    }

    @Override
    public int campY() {
        return 118;
    }

    @Override
    public int campRadius() {
        return 22;
    }

    @Override
    public int arenaY() {
        return 124;
    }

    @Override
    public List<RegionHazard> hazards() {
        return hazards;
    }

    /**
     * Road height: 118 at the camp, falling to 96 at the mouth and level
     * beyond it; terrain blends to it within ROAD_BLEND of the road.
     */
    private static double roadY(int lz) {
        // t is clamped to 0..1, so the road is level at 118 for lz >= 120 (the camp centre) and
        // level at 96 for lz <= -70 (the mouth). For example, lz = 25 gives t = 0.5 and a height
        // of 107.
        double t = Math.max(0, Math.min(1.0, (120 - lz) / 190.0));
        return 118 + -22.0 * t;
    }

    @Override
    protected int wildHeight(int lx, int lz) {
        // The fractal value is raised to the power 1.5 before scaling, which makes high ridges
        // stand out more against low ground.
        double ridge = Math.pow(RegionBuilder.fractal(SHAPE, lx, lz, 80.0, 4, 1), 1.5);
        double h = 84 + ridge * 96;
        // Blending stops 4 blocks past the mouth, so the peaks close in over the shaft.
        if (lz > -74) {
            double d = Math.abs(lx);
            // t is 0 on the road, 1 at 19 or more blocks out, and linear in between; for example,
            // d = 12 gives (12 - 5) / 14 = 0.5, halfway between road and ridge.
            double t = d <= ROAD_HALF ? 0 : d >= ROAD_BLEND + ROAD_HALF ? 1 : (d - ROAD_HALF) / ROAD_BLEND;
            h = roadY(lz) + (h - roadY(lz)) * t;
        }
        return (int) Math.round(h);
    }

    @Override
    public boolean cacheColumn(int x, int z) {
        // Limits cached columns to a strip within 30 blocks of the road's centre line, on the camp
        // side of the mouth.
        return super.cacheColumn(x, z)
                && Math.abs(x - cx) <= 30 && z - cz > MOUTH_Z;   // nothing past the mouth
    }

    @Override
    protected String wildZone(int lx, int lz) {
        if (Math.abs(lx) <= ROAD_HALF && lz > MOUTH_Z) return "road";
        // The shaft zone is only the 7-wide cut between the mouth and the shaft end; everything
        // else off the road counts as peak.
        if (Math.abs(lx) <= ROAD_HALF - 2 && lz <= MOUTH_Z && lz > SHAFT_END_Z) return "shaft";
        return "peak";
    }

    @Override
    protected BlockState surface(int lx, int lz, int y, RandomSource random) {
        // Anything outside the camp that is off the road or past the mouth gets mountain blocks,
        // with a different 50/50 mix above y 150.
        if (!inCamp(cx + lx, cz + lz) && (Math.abs(lx) > ROAD_HALF || lz <= MOUTH_Z)) {
            if (y > 150) return random.m_188501_() < 0.5f
                    ? Blocks.f_50127_.m_49966_() : Blocks.f_50069_.m_49966_();
            return random.m_188501_() < 0.7f
                    ? Blocks.f_50069_.m_49966_() : Blocks.f_50334_.m_49966_();
        }
        // The road and the camp yard.
        return random.m_188501_() < 0.6f
                ? Blocks.f_49994_.m_49966_() : Blocks.f_50652_.m_49966_();
    }

    @Override
    protected BlockState subsurface(int lx, int lz, RandomSource random) {
        return Blocks.f_50069_.m_49966_();
    }

    @Override
    protected BlockState rock(RandomSource random) {
        // One roll splits into three bands: 70%, 28% and 2%.
        float f = random.m_188501_();
        return f < 0.7f ? Blocks.f_50069_.m_49966_()
                : f < 0.98f ? Blocks.f_152550_.m_49966_()
                : Blocks.f_152468_.m_49966_();
    }

    @Override
    protected void landmarks(Builder b, RegionBuilder.Clip clip) {
        // Order matters: any later step that sets the same block replaces what an earlier step
        // placed, so the chamber is cut after the shaft and the chest is placed last.
        b.camp(clip, campRadius());
        hold(clip);
        shaft(clip);
        chamber(clip);
        // A cache on the chamber floor.
        int ex = cx + ROAD_HALF - 1, ez = cz + SHAFT_END_Z - 22 + 14;
        clip.chest(ex, CHAMBER_FLOOR + 1, ez, Direction.SOUTH,
                IslesLoot.loot(IslesLoot.Kind.ANCHOR), b.random(ex, ez, 71));
    }

    /** The hold: a ring wall around the camp, with a 7-wide gate on the road side. */
    private void hold(RegionBuilder.Clip clip) {
        // The hold is centred on the camp at relative z 120, where the road starts at height 118.
        int x0 = cx, z0 = cz + 120, y = campY(), r = campRadius();
        if (!clip.overlaps(x0 - r - 3, z0 - r - 3, x0 + r + 3, z0 + r + 3)) return;
        for (int dx = -r - 2; dx <= r + 2; dx++) {
            for (int dz = -r - 2; dz <= r + 2; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // Keeps a ring band from r - 1 to r + 2; with r = 22 that is a wall about four
                // blocks thick, from distance 21 to 24.
                if (d < r - 1 || d > r + 2) continue;
                // dz < 0 is the side facing the road and mouth; |dx| <= 3 gives a 7-wide opening.
                if (Math.abs(dx) <= ROAD_HALF - 2 && dz < 0) {
                    // The gate span: open at road width, a lintel above.
                    for (int h = 1; h <= 5; h++) clip.set(x0 + dx, y + h, z0 + dz, Blocks.f_50016_.m_49966_());
                    clip.set(x0 + dx, y + 6, z0 + dz, Blocks.f_50004_.m_49966_());
                    continue;
                }
                // Solid wall 8 high, with a different block on the top course.
                for (int h = 1; h <= 8; h++) {
                    clip.set(x0 + dx, y + h, z0 + dz, h == 8
                            ? Blocks.f_50652_.m_49966_() : Blocks.f_50222_.m_49966_());
                }
            }
        }
        // Posts flanking the gate.
        for (int[] off : new int[][]{{-3, -r}, {3, -r}}) {
            // The posts stand at dx = ±3 on the row dz = -r, so they replace the outer gate cells
            // on that row, leaving a 5-wide gap there.
            for (int h = 1; h <= 5; h++) clip.set(x0 + off[0], y + h, z0 + off[1], Blocks.f_50004_.m_49966_());
        }
        for (int dx = 6; dx <= 16; dx++) clip.set(x0 + dx, y + 1, z0 + 12, Blocks.f_50156_.m_49966_());
    }

    /** The shaft: a cut stepping down from the mouth toward the chamber. */
    private void shaft(RegionBuilder.Clip clip) {
        int x0 = cx;
        // Walks from the mouth (-70) to the shaft end (-108), both included.
        for (int lz = MOUTH_Z; lz >= SHAFT_END_Z; lz--) {
            int z = cz + lz;
            // Each row is tested with a band one block wider than the cut on either side.
            if (!clip.overlaps(x0 - ROAD_HALF + 1, z, x0 + ROAD_HALF - 1, z)) continue;
            // Past the mouth roadY is 96, so the floor drops one block for each block of z: -80
            // gives 86 and -100 gives 66. From -104 onward the floor stays clamped at 62.
            int floor = Math.max(CHAMBER_FLOOR, (int) (roadY(lz)) + ((lz - MOUTH_Z)));  // descends as we go
            for (int dx = -ROAD_HALF + 2; dx <= ROAD_HALF - 2; dx++) {
                clip.set(x0 + dx, floor, z, Blocks.f_50652_.m_49966_());
                for (int h = 1; h <= 7; h++) clip.set(x0 + dx, floor + h, z, Blocks.f_50016_.m_49966_());
                // Only the first six rows (-70 to -75) get the 60-block clearance, which opens the
                // shaft entrance through the slope above it.
                if (lz > MOUTH_Z - 6) {
                    // Near the mouth the cut is cleared high above the floor.
                    for (int h = 8; h <= 60; h++) clip.set(x0 + dx, floor + h, z, Blocks.f_50016_.m_49966_());
                }
            }
            // One block every six rows (lz -72, -78, ... -108) on the west edge of the cut, two
            // above the floor.
            if (Math.floorMod(lz, 6) == 0) {
                clip.set(x0 - ROAD_HALF + 2, floor + 2, z, Blocks.f_50681_.m_49966_());
            }
        }
    }

    /** The chamber: a vaulted bowl carved into the deep stone, the arena. */
    private void chamber(RegionBuilder.Clip clip) {
        // r comes from arenaRadius(), so the bowl's size follows the arena that the boss uses.
        int x0 = cx, z0 = cz + SHAFT_END_Z - 22;   // centred 22 past the shaft's end
        int r = arenaRadius();
        if (!clip.overlaps(x0 - r - 2, z0 - r - 2, x0 + r + 2, z0 + r + 2)) return;
        for (int dx = -r - 1; dx <= r + 1; dx++) {
            for (int dz = -r - 1; dz <= r + 1; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > r + 1) continue;
                int x = x0 + dx, z = z0 + dz;
                // Inside the radius one floor block, on the one-block rim another.
                clip.set(x, CHAMBER_FLOOR, z, d < r ? Blocks.f_152559_.m_49966_()
                        : Blocks.f_152550_.m_49966_());
                for (int h = 1; h <= CHAMBER_HEIGHT; h++) {
                    // The threshold is 14 + (int)(2d/r): cells nearer the centre than r/2 get roof
                    // at h 15 and 16, cells from r/2 outward only at 16, and cells at d >= r are
                    // wall from floor to top.
                    boolean roof = h > CHAMBER_HEIGHT - 2 + (int) (d / r * 2.0);   // vaulted, falling to the rim
                    clip.set(x, CHAMBER_FLOOR + h, z, d >= r || roof
                            ? Blocks.f_152550_.m_49966_() : Blocks.f_50016_.m_49966_());
                }
                // A ring of lights inside the rim.
                if (Math.abs(d - (r - 3)) < 0.5 && Math.floorMod(dx * 3 + dz * 5, 19) == 0) {
                    clip.set(x, CHAMBER_FLOOR + 1, z, Blocks.f_152554_.m_49966_());
                    clip.set(x, CHAMBER_FLOOR + 2, z, Blocks.f_50682_.m_49966_());
                }
            }
        }
        // Clear the entrance on the shaft side.
        for (int dz = r - 2; dz <= r + 2; dz++) {
            for (int dx = -3; dx <= 3; dx++) {
                for (int h = 1; h <= 7; h++) clip.set(x0 + dx, CHAMBER_FLOOR + h, z0 + dz, Blocks.f_50016_.m_49966_());
            }
        }
    }

    @Override
    protected List<Waygate> makeGates() {
        // Both gates stand one above the camp height, around the camp centre at relative z 120.
        int y = campY() + 1;
        int z = cz + 120;
        // Gates are matched across regions by name: wilds_road targets Ravenheart's mountain_road,
        // which in turn targets this region's wilds_road.
        return List.of(
                new Waygate("godgrave_road", new BlockPos(cx, y, z + 14), true,
                        new Vec3(cx + 0.5, y, z + 10.5), 180f,
                        Regions.GODGRAVE.id(), "mountain_road", null),
                new Waygate("wilds_road", new BlockPos(cx - 13, y, z), false,
                        new Vec3(cx - 9.5, y, z + 0.5), 90f,
                        Regions.RAVENHEART.id(), "mountain_road", "hollow_king"));
    }

    @Override
    protected List<RegionBoss> makeBosses() {
        // The same centre that chamber uses, one block above the chamber floor; the first position
        // is 8 blocks further from the shaft.
        Vec3 arena = new Vec3(cx + 0.5, CHAMBER_FLOOR + 1, cz + SHAFT_END_Z - 22 + 0.5);
        return List.of(new RegionBoss("hollow_king", DreamRegistry.HOLLOW_KING,
                arena.m_82520_(0, 0, -8), arena, arenaRadius() - 2, 12, 56,
                BossEvent.BossBarColor.PURPLE, ChatFormatting.DARK_PURPLE, List.of(), null));
    }
}
