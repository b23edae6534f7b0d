/*
 * Sets up one concrete frontier plot centered at x 12288, z 0, with heights taken from fractal
 * noise and surfaces mixed from weighted random rolls. landmarks() places the shared camp, five
 * ribs over it, a line of ribs down the center toward the arena, a sphere near the arena, the boss
 * chest and scattered columns. Each landmark checks the clip before writing. Three waygates sit on
 * the camp plateau, and one boss holds the arena.
 */
package com.talnolix.dream.frontier;

import com.talnolix.dream.DreamRegistry;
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
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Frontier region of bone ribs along its spine, with a heart behind the boss arena. */
public final class GodgraveRegion extends FrontierRegion {

    /**
     * Fixed noise key for wildHeight, so every build yields the same terrain.
     */
    private static final long SHAPE = 0x60D6BA7E0001L;

    private final List<RegionHazard> hazards = List.of(new DivineRotHazard());

    public GodgraveRegion() {
        // 64 * 192 = 12288 blocks along x from the origin.
        super("godgrave", 64 * HALF, 0);
    }

    @Override public long seedSalt() { return 0x60D6BA7E0000L; }
    @Override public int campY() { return 80; }
    @Override public int campRadius() { return 24; }
    @Override public int arenaY() { return 70; }
    @Override public List<RegionHazard> hazards() { return hazards; }

    @Override
    protected int wildHeight(int lx, int lz) {
        // Scales the noise by 26 around a base of 74, truncating toward zero before top() reshapes
        // it.
        return 74 + (int) (RegionBuilder.fractal(SHAPE, lx, lz, 64, 3, 1) * 26);
    }

    @Override
    protected String wildZone(int lx, int lz) {
        // A strip 59 blocks wide along the center line (|lx| below 30) is the spine.
        return Math.abs(lx) < 30 ? "spine" : "waste";
    }

    @Override
    protected BlockState surface(int lx, int lz, int y, RandomSource random) {
        if (inCamp(cx + lx, cz + lz)) {
            return random.m_188501_() < 0.7f ? Blocks.f_50546_.m_49966_() : Blocks.f_220843_.m_49966_();
        }
        // One roll splits the surface 45, 35, 15 and 5 percent across four blocks.
        float roll = random.m_188501_();
        return roll < 0.45f ? Blocks.f_50136_.m_49966_()
                : roll < 0.80f ? Blocks.f_50599_.m_49966_()
                : roll < 0.95f ? Blocks.f_220864_.m_49966_() : Blocks.f_50453_.m_49966_();
    }

    @Override
    protected BlockState subsurface(int lx, int lz, RandomSource random) {
        return Blocks.f_50136_.m_49966_();
    }

    @Override
    protected BlockState rock(RandomSource random) {
        return random.m_188501_() < 0.8f ? Blocks.f_152496_.m_49966_()
                : Blocks.f_152550_.m_49966_();
    }

    @Override
    protected void landmarks(Builder builder, RegionBuilder.Clip clip) {
        builder.camp(clip, campRadius());

        // Five ribs nine blocks apart arching over the camp, then a line of
        // ribs of varying size down the spine toward the arena.
        for (int k = -2; k <= 2; k++) {
            // k from -2 to 2 puts ribs at lz 102, 111, 120, 129 and 138, all with radius 26 and
            // based on the camp plateau.
            rib(clip, CAMP_Z + k * 9, 26, campY());
        }
        for (int k = -7; k <= 3; k++) {
            // k from -7 to 3 gives lz from -124 to 96 in steps of 22; the radius is 18 plus (7k
            // mod 11), e.g. k = -7 gives 24, k = 0 gives 18 and k = 3 gives 28.
            int lz = k * 22 + 30;
            rib(clip, lz, 18 + Math.floorMod(k * 7, 11), top(0, lz));
        }

        // The heart: a sphere with a distinct core, behind the arena.
        heart(builder, clip);
        chestOfTheBoss(builder, clip);

        // Scattered pillars on a jittered grid, outside the camp and arena.
        for (int gx = -8; gx <= 8; gx++) {
            for (int gz = -8; gz <= 8; gz++) {
                // Cells are 20 apart with jitter from 0 to 12, so points span roughly -160 to 172
                // on each axis.
                int lx = gx * 20 + Math.floorMod(builder.hashed(gx, gz, 21), 13);
                int lz = gz * 20 + Math.floorMod(builder.hashed(gx, gz, 22), 13);
                // Only cells whose hash is divisible by 3 get a column.
                if (Math.floorMod(builder.hashed(gx, gz, 23), 3) != 0) continue;
                if (inCamp(cx + lx, cz + lz) || inArena(cx + lx, cz + lz)) continue;
                int x = cx + lx, z = cz + lz, y = top(lx, lz);
                if (!clip.overlaps(x, z, x, z)) continue;
                // Columns are 2 to 6 blocks tall, stacked above the surface.
                int h = 2 + Math.floorMod(builder.hashed(gx, gz, 24), 5);
                for (int i = 1; i <= h; i++) {
                    clip.set(x, y + i, z, Blocks.f_50453_.m_49966_());
                }
            }
        }
    }

    private void rib(RegionBuilder.Clip clip, int lz, int radius, int y0) {
        int z = cz + lz;
        // The bounding box adds a 2-block margin to the arch width and to its 3-block depth.
        if (!clip.overlaps(cx - radius - 2, z - 2, cx + radius + 2, z + 2)) return;
        BlockState bone = Blocks.f_50453_.m_49966_()
                .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);
        // Steps of 3 degrees sweep a half circle from +x to -x; k = 26 lands at x offset 5 and y
        // offset 23 when the radius is 26.
        for (int k = 0; k <= 60; k++) {
            if (k > 26 && k < 34) continue; // gap at the crown
            double a = Math.PI * k / 60;
            int x = cx + (int) Math.round(Math.cos(a) * radius);
            int y = y0 + (int) Math.round(Math.sin(a) * radius * 0.9);
            for (int t = -1; t <= 1; t++) {
                clip.set(x, y, z + t, bone);
                clip.set(x, y + 1, z + t, bone);
            }
        }
    }

    private void heart(Builder builder, RegionBuilder.Clip clip) {
        int x = cx, z = cz + BOSS_Z, y0 = arenaY() + 1;
        // The sphere center is 18 blocks beyond the arena center toward negative z, inside the
        // 24-block arena circle.
        int hz = z - 18;
        if (!clip.overlaps(x - 6, hz - 6, x + 6, hz + 6)) return;
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                for (int dy = 0; dy <= 9; dy++) {
                    // The center is at dy 4, and dy stops at 0, so the bottom cap of the radius-5
                    // sphere is cut off; blocks under 2.5 away form the core.
                    double d = Math.sqrt(dx * dx + dz * dz + (dy - 4) * (dy - 4));
                    if (d > 5) continue;
                    clip.set(x + dx, y0 + dy, hz + dz,
                            d < 2.5 ? Blocks.f_50701_.m_49966_() : Blocks.f_50451_.m_49966_());
                }
            }
        }
    }

    @Override
    protected List<Waygate> makeGates() {
        // All three gates stand one above the camp plateau, at the camp center z or 16 past it.
        int y = campY() + 1, z = cz + CAMP_Z;
        return List.of(
                // Road back to the Chained Isles.
                new Waygate("isles_road", new BlockPos(cx, y, z + 16), true,
                        new Vec3(cx + 0.5, y, z + 12.5), 180f, Regions.CHAINED_ISLES.id(),
                        "godgrave_road", null),
                // Flank roads to the Hollow Mountains and The Empty.
                new Waygate("mountain_road", new BlockPos(cx - 15, y, z), false,
                        new Vec3(cx - 11.5, y, z + 0.5), 90f, Regions.HOLLOW_MOUNTAINS.id(),
                        "godgrave_road", "bone_sentinel"),
                new Waygate("empty_road", new BlockPos(cx + 15, y, z), false,
                        new Vec3(cx + 11.5, y, z + 0.5), -90f, Regions.THE_EMPTY.id(),
                        "godgrave_road", "bone_sentinel"));
    }

    @Override
    protected List<RegionBoss> makeBosses() {
        // Block center one above the arena floor; the boss radius argument is arenaRadius() - 4,
        // which is 20 here.
        Vec3 arena = new Vec3(cx + 0.5, arenaY() + 1, cz + BOSS_Z + 0.5);
        return List.of(new RegionBoss("bone_sentinel", DreamRegistry.BONE_SENTINEL,
                arena.m_82520_(0, 0, -8), arena, arenaRadius() - 4, 12, 56,
                BossEvent.BossBarColor.WHITE, ChatFormatting.WHITE, List.of(), null));
    }
}
