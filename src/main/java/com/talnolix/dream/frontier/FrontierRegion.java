/*
 * Lays out a square plot of HALF blocks each way around (cx, cz), with a flat camp circle toward
 * positive z and a flat arena circle toward negative z. Subclasses supply raw heights and block
 * choices. top() reshapes the heights so that every builder, zone test and landmark agrees on one
 * surface. The nested Builder fills each column from top() and then stamps the subclass landmarks
 * before every waygate. Zone, safety and protection checks reuse the same camp and arena circles.
 * The gate and boss lists are built on first request and then kept.
 */
package com.talnolix.dream.frontier;

import com.talnolix.TalnoLix;
import com.talnolix.compat.ToughAsNailsCompat;
import com.talnolix.dream.DreamState;
import com.talnolix.dream.isles.IslesLoot;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionBoss;
import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Waygate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Shared shape for frontier regions: a square plot around a center with a
 * safe camp plateau at one end and a boss arena plateau at the other.
 */
public abstract class FrontierRegion extends Region {

    /**
     * The plot runs from cx - 192 to cx + 192 and from cz - 192 to cz + 192; top() and zone()
     * measure the edge rim from this same value.
     */
    public static final int HALF = 192;
    /** Camp offset from center z. */
    public static final int CAMP_Z = 120;
    /** Boss arena offset from center z. */
    public static final int BOSS_Z = -130;

    /**
     * World coordinates of the plot center; most hooks take lx, lz as offsets from these.
     */
    protected final int cx, cz;
    private final ResourceKey<Biome> biome;
    /**
     * Both lists stay null until waygates() or bosses() first asks for them.
     */
    private List<Waygate> gates;
    private List<RegionBoss> bosses;

    protected FrontierRegion(String id, int cx, int cz) {
        super(TalnoLix.id(id));
        this.cx = cx;
        this.cz = cz;
        // The biome key reuses the region id, so each subclass id also names its biome.
        this.biome = ResourceKey.m_135785_(Registries.f_256952_, TalnoLix.id(id));
    }

    public int centerX() {
        return cx;
    }

    public int centerZ() {
        return cz;
    }

    @Override public int minX() { return cx - HALF; }
    @Override public int minZ() { return cz - HALF; }
    @Override public int maxX() { return cx + HALF; }
    @Override public int maxZ() { return cz + HALF; }

    /**
     * column() starts filling at y 41, one above this lower bound.
     */
    @Override public int clearFromY() { return 40; }
    @Override public int clearToY() { return 200; }

    @Override public ResourceKey<Biome> biome() { return biome; }

    @Override
    public RegionBuilder builder(ServerLevel level, RegionWorld world) {
        return new Builder(this, level, world);
    }

    /** y of the campfire plateau. */
    public abstract int campY();

    /** Radius of the plateau at campY, measured from (cx, cz + CAMP_Z). */
    public abstract int campRadius();

    /** y of the boss arena floor. */
    public abstract int arenaY();

    /**
     * Used by inArena and by top(), which keeps the floor flat out to this radius plus 2.
     */
    public int arenaRadius() {
        return 24;
    }

    /** Unmodified wild height at a coordinate relative to the center. */
    protected abstract int wildHeight(int lx, int lz);

    protected abstract BlockState surface(int lx, int lz, int y, RandomSource random);

    protected abstract BlockState subsurface(int lx, int lz, RandomSource random);

    protected abstract BlockState rock(RandomSource random);

    /** Landmarks stamped after terrain and water, before waygates. */
    protected abstract void landmarks(Builder builder, RegionBuilder.Clip clip);

    protected abstract List<Waygate> makeGates();

    protected abstract List<RegionBoss> makeBosses();

    /** Water level at a coordinate relative to the center, or Integer.MIN_VALUE for none. */
    protected int water(int lx, int lz) {
        // Integer.MIN_VALUE is the sentinel column() checks to skip water entirely.
        return Integer.MIN_VALUE;
    }

    protected abstract String wildZone(int lx, int lz);

    // ---- terrain sculpting --------------------------------------------------

    public final boolean inCamp(double x, double z) {
        // Comparing squared distances avoids a square root; the test is strict, so a point exactly
        // campRadius away is outside the camp.
        double dx = x - cx, dz = z - (cz + CAMP_Z);
        return dx * dx + dz * dz < campRadius() * campRadius();
    }

    public final boolean inArena(double x, double z) {
        double dx = x - cx, dz = z - (cz + BOSS_Z);
        return dx * dx + dz * dz < arenaRadius() * arenaRadius();
    }

    /**
     * The height every stamp and score must agree with. Wild terrain blends
     * smoothly into the flat camp and arena plateaus and rises steeply near
     * the edge of the plot.
     */
    public final int top(int lx, int lz) {
        // The camp plateau extends campRadius + 2 blocks, then blends over 16 more blocks, and the
        // arena does the same; the arena pass runs second, so it would win where both blends
        // overlap.
        double h = wildHeight(lx, lz);
        double dCamp = Math.sqrt(lx * lx + (lz - CAMP_Z) * (lz - CAMP_Z));
        double dArena = Math.sqrt(lx * lx + (lz - BOSS_Z) * (lz - BOSS_Z));
        h = flatten(h, campY(), dCamp, campRadius() + 2, 16);
        h = flatten(h, arenaY(), dArena, arenaRadius() + 2, 16);
        // edge is the distance to the nearer plot side, e.g. lx = 190 gives edge 2 and adds 12 *
        // 12 * 0.4 = 57.6, and lx = 192 adds 78.4, walling the plot in.
        int edge = HALF - Math.max(Math.abs(lx), Math.abs(lz));
        if (edge < 14) {
            h += (14 - edge) * (14 - edge) * 0.4;
        }
        return (int) Math.round(h);
    }

    /**
     * Smoothstep blend: with radius 26 and blend 16, dist 34 gives t = 0.5 and weight 0.5, exactly
     * halfway between the plateau height and the wild height.
     */
    private static double flatten(double h, double to, double dist, double radius, double blend) {
        if (dist <= radius) return to;
        if (dist >= radius + blend) return h;
        double t = (dist - radius) / blend;
        return to + (h - to) * t * t * (3 - 2 * t);
    }

    @Override
    public final String zone(int x, int z) {
        // Order sets precedence: camp, then arena, then the 14-block edge rim that top() also
        // raises, and only then the subclass zone.
        int lx = x - cx, lz = z - cz;
        if (inCamp(x, z)) return "camp";
        if (inArena(x, z)) return "arena";
        if (HALF - Math.max(Math.abs(lx), Math.abs(lz)) < 14) return "edge";
        return wildZone(lx, lz);
    }

    @Override
    public final boolean isSafe(double x, double y, double z) {
        // The y bound keeps anything more than 3 blocks under the camp plateau from counting as
        // safe.
        return inCamp(x, z) && y >= campY() - 3;
    }

    @Override
    public boolean isProtected(BlockPos pos) {
        // Block centers (+0.5) are tested against the camp circle, and camp blocks from one below
        // the plateau upward are protected; around each gate portal a 9 by 9 box from 1 below to 5
        // above is protected too.
        if (inCamp(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5) && pos.m_123342_() >= campY() - 1) return true;
        for (Waygate gate : waygates()) {
            if (Math.abs(pos.m_123341_() - gate.portal().m_123341_()) <= 4
                    && Math.abs(pos.m_123343_() - gate.portal().m_123343_()) <= 4
                    && pos.m_123342_() >= gate.portal().m_123342_() - 1
                    && pos.m_123342_() <= gate.portal().m_123342_() + 5) return true;
        }
        return false;
    }

    @Override
    public boolean blocksPlacement(BlockPos pos) {
        for (Waygate gate : waygates()) {
            // Placement is refused only inside a gate's own contains test, which is narrower than
            // the protected box above.
            if (gate.contains(pos)) return true;
        }
        return false;
    }

    // ---- content ------------------------------------------------------------

    @Override
    public final List<Waygate> waygates() {
        // Later calls return the cached list rather than calling makeGates again.
        if (gates == null) gates = makeGates();
        return gates;
    }

    @Override
    public final List<RegionBoss> bosses() {
        if (bosses == null) bosses = makeBosses();
        return bosses;
    }

    @Override
    public Vec3 arrival() {
        // The first gate's exit is the arrival point, so each subclass must list at least one
        // gate.
        return waygates().get(0).exit();
    }

    @Override
    public int cacheCount() {
        return 20;
    }

    @Override
    public List<ResourceLocation> cacheTables() {
        ResourceLocation camp = IslesLoot.table(IslesLoot.Kind.CAMP);
        // The camp table appears three times and the tower table once.
        return List.of(camp, camp, camp, IslesLoot.table(IslesLoot.Kind.TOWER));
    }

    @Override
    public boolean cacheColumn(int x, int z) {
        String zone = zone(x, z);
        // Caches stay out of the camp, the arena, the edge rim and any wild zone a subclass calls
        // road.
        return !zone.equals("camp") && !zone.equals("arena") && !zone.equals("edge")
                && !zone.equals("road");
    }

    @Override
    public List<GuardPost> guardPosts() {
        List<GuardPost> posts = new ArrayList<>();
        posts.add(new GuardPost(new BlockPos(cx + 3, campY() + 1, cz + CAMP_Z), 2, 1, 14));
        for (Waygate gate : waygates()) {
            // Each gate gets a post 3 blocks to one side of its portal: toward negative z when the
            // gate runs along x, toward positive x otherwise.
            posts.add(new GuardPost(gate.portal().m_7918_(gate.alongX() ? 0 : 3, 0,
                    gate.alongX() ? -3 : 0), 2, 0, 8));
        }
        return posts;
    }

    @Override
    public void secondTick(ServerPlayer player, DreamState state) {
        // Unlike isSafe, this test ignores height, so any column inside the camp circle counts.
        if (!inCamp(player.m_20185_(), player.m_20189_())) return;
        ToughAsNailsCompat.restInSafePlace(player);
        // The 60-tick effect is added only when the two compared values differ and the effect is
        // absent, so calls made every second do not stack new instances on a running one.
        if (player.m_21223_() < player.m_21233_()
                && !player.m_21023_(MobEffects.f_19605_)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, true, false, true));
        }
    }

    // ---- the shared builder --------------------------------------------------

    public static final class Builder extends RegionBuilder {

        final FrontierRegion region;

        Builder(FrontierRegion region, ServerLevel level, RegionWorld world) {
            super(region, level, world);
            this.region = region;
        }

        @Override
        protected void column(int x, int z) {
            // With top = 80, rock fills 41 to 76, subsurface fills 77 to 79 and the surface block
            // sits at 80; Math.max keeps subsurface from starting below 41 on low columns.
            int lx = x - region.cx, lz = z - region.cz;
            int top = region.top(lx, lz);
            // Salt 1 seeds a per-column random source, so rebuilding the same column picks the
            // same blocks.
            RandomSource random = rand(x, z, 1);
            for (int y = 41; y < top - 3; y++) {
                set(x, y, z, region.rock(random));
            }
            for (int y = Math.max(41, top - 3); y < top; y++) {
                set(x, y, z, region.subsurface(lx, lz, random));
            }
            set(x, top, z, region.surface(lx, lz, top, random));
            int water = region.water(lx, lz);
            if (water != Integer.MIN_VALUE) {
                water(x, z, water);
            }
        }

        @Override
        protected int waterFrom(int x, int z) {
            // Converts world to local coordinates, matching the call in column(), so both ask the
            // region the same question.
            return region.water(x - region.cx, z - region.cz);
        }

        @Override
        protected void decorate(Clip clip) {
            // Every waygate is placed after all landmarks.
            region.landmarks(this, clip);
            for (Waygate gate : region.waygates()) {
                waygate(clip, gate);
            }
        }

        // ---- primitives for landmark code ----

        RandomSource random(int x, int z, int salt) {
            // These wrappers expose the base builder's seeded random and hash to landmark code in
            // this package.
            return rand(x, z, salt);
        }

        long hashed(int x, int z, int salt) {
            return hash(x, z, salt);
        }

        /** The camp: a central fire ringed by eight posts with lights on top, plus a supply chest. */
        void camp(Clip clip, int radius) {
            int x = region.cx, z = region.cz + CAMP_Z;
            int y = region.campY() + 1;
            // The whole camp is skipped unless the clip touches the square of half-width radius
            // around its center.
            if (!clip.overlaps(x - radius, z - radius, x + radius, z + radius)) return;
            clip.set(x, y, z, Blocks.f_50683_.m_49966_());
            for (int k = 0; k < 8; k++) {
                // Posts step 45 degrees around a radius of 7: k = 0 lands at (x + 7, z), and k = 1
                // lands at (x + 5, z + 5) after rounding 4.95.
                double a = k * Math.PI / 4;
                int px = x + (int) Math.round(Math.cos(a) * 7), pz = z + (int) Math.round(Math.sin(a) * 7);
                clip.set(px, y, pz, Blocks.f_50479_.m_49966_());
                clip.set(px, y + 1, pz, Blocks.f_50681_.m_49966_());
            }
            clip.chest(x + 3, y, z + 4, Direction.NORTH,
                    IslesLoot.loot(IslesLoot.Kind.CAMP), rand(x, z, 51));
        }
    }

    /** The far chest at the boss arena rim. */
    protected final void chestOfTheBoss(Builder builder, RegionBuilder.Clip clip) {
        // The chest sits 16 blocks toward the camp and 4 blocks sideways from the arena center,
        // about 16.5 blocks out, inside the default 24-block arena circle.
        int x = cx + 4, z = cz + BOSS_Z + 16;
        int y = arenaY() + 1;
        clip.chest(x, y, z, Direction.SOUTH,
                IslesLoot.loot(IslesLoot.Kind.ANCHOR), builder.random(x, z, 71));
    }
}
