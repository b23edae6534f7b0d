package com.talnolix.rift.dream.front;

import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Waygate;
import com.talnolix.rift.Riftbound;
import com.talnolix.rift.dream.Noise;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The shared build pass of a front: terrain columns, the camp,
 * the road and the central arena of pillars and broken walls.
 *
 * <p>Each concrete builder supplies the front's material palette
 * (walls, pillars, lamps) and any front-specific structures
 * ({@link #extras}).
 */
public abstract class FrontBuilder extends RegionBuilder {

    /** Loot table for the camp barrel. */
    protected static final ResourceLocation CAMP_LOOT =
            Riftbound.id("chests/front_camp");

    protected final FrontRegion owner;
    protected final FrontLayout L;

    protected FrontBuilder(FrontRegion region, ServerLevel level, RegionWorld world) {
        super(region, level, world);
        this.owner = region;
        this.L = region.layout;
    }

    protected static BlockState s(Block block) {
        return block.m_49966_();
    }

    // ---- The per-theater palette (the hooks a front must define) -------

    /** A battlefield wall block of this front. */
    protected abstract BlockState wall(RandomSource r);

    /** A pillar block of this front. */
    protected abstract BlockState pillar();

    /** A lamp block of this front. */
    protected abstract BlockState lamp();

    /** One pillar crown; {@code i} is the pillar's index. */
    protected abstract BlockState crown(int i);

    /** An arena altar block; {@code centre} is true for the core. */
    protected abstract BlockState altar(boolean centre);

    /** Loot table for the arena barrels. */
    protected abstract ResourceLocation arenaLoot();

    // ---- The terrain passes shared by every front ----------------------

    @Override
    protected void column(int x, int z) {
        // One random source per column, seeded by position, so a column rebuilds identically in
        // every clip.
        int h = L.groundY(x, z);
        String zone = L.zone(x, z);
        RandomSource r = rand(x, 0, z);

        // Bedrock floor, then the deep fill.
        for (int y = 49; y <= h - 4; y++) {
            set(x, y, z, y <= 50 ? s(Blocks.f_50752_) : L.deep(r));
        }
        // The buried tier of the surface.
        for (int y = Math.max(49, h - 3); y < h; y++) {
            set(x, y, z, L.sub(zone, r));
        }
        set(x, h, z, L.top(zone, x, z, r));

        // Liquid up to the zone's liquid level.
        int lt = L.liquidTop(zone);
        // Zones whose liquid top is at or below the surface get no liquid.
        for (int y = h + 1; y <= lt; y++) {
            set(x, y, z, L.liquid());
        }
    }

    @Override
    protected void decorate(Clip clip) {
        // Order matters: later structures overwrite earlier ones where they overlap.
        camp(clip);
        road(clip);
        arena(clip);
        extras(clip);
    }

    /** This front's own structures. */
    protected abstract void extras(Clip clip);

    /** The camp: its waygate, a walled ring, furnishings and a supply barrel. */
    private void camp(Clip clip) {
        int cx = L.cx;
        // Camp footprint spans z 130..170 around centre z 150; the ring uses z 135..165.
        if (!clip.overlaps(cx - 20, 130, cx + 20, 170)) {
            return;
        }
        // The camp's waygate is the region's first one.
        Waygate gate = owner.waygates().get(0);
        waygate(clip, gate);

        for (int x = cx - 14 - 1; x <= cx + 14 + 1; x++) {
            for (int z = 135; z <= 165; z++) {
                if (!clip.contains(x, z)) {
                    continue;
                }
                double d = FrontLayout.dist(x, z, cx, 150);
                // A one-block band at radius 13..14 forms the ring.
                if (d >= 13 && d <= 14) {
                    // The ring is a standing wall with an opening on the road side.
                    if (Math.abs(x - cx) <= 4 && z < 150) {
                        continue;
                    }
                    // Roughly one ring block in eight becomes a post, chosen by a fixed position
                    // hash.
                    boolean post = (x * 7 + z * 13 & 7) == 0;
                    int base = L.campY + 1;
                    // Posts rise 4 blocks and carry a lamp; plain wall stands 2.
                    clip.fill(x, base, z, post ? x : x, base + (post ? 3 : 1), z,
                            wall(rand(x, 3, z)));
                    if (post) {
                        clip.set(x, base + 4, z, lamp());
                    }
                }
            }
        }
        // Two blocks at either side, a lit post and a supply barrel.
        for (int dx : new int[] {-7, 7}) {
            if (clip.contains(cx + dx, 144)) {
                clip.set(cx + dx, L.campY + 1, 144, s(Blocks.f_50683_));
            }
        }
        if (clip.contains(cx + 4, 153)) {
            clip.fill(cx + 4, L.campY + 1, 153, cx + 4, L.campY + 4, 153, pillar());
            clip.set(cx + 4, L.campY + 5, 153, lamp());
        }
        if (clip.contains(cx - 9, 156)) {
            clip.barrel(cx - 9, L.campY + 1, 156, CAMP_LOOT, rand(cx - 9, 1, 156));
        }
    }

    /** The road: lit posts on both sides every twelve blocks, from the camp toward the arena. */
    private void road(Clip clip) {
        // Posts run from z 134 down to 24 blocks short of the arena centre, 5 blocks either side
        // of the centre column.
        for (int z = 134; z >= L.arenaZ + 24; z -= 12) {
            for (int side : new int[] {-1, 1}) {
                int x = L.cx + side * 5;
                if (!clip.contains(x, z)) {
                    continue;
                }
                // Road posts sit on each column's own ground, not the camp height.
                int g = L.groundY(x, z);
                clip.fill(x, g + 1, z, x, g + 3, z, pillar());
                clip.set(x, g + 4, z, lamp());
            }
        }
    }

    /** The arena: altar core, lamps, a ring of pillars, broken rim walls and loot barrels. */
    private void arena(Clip clip) {
        int cx = L.cx;
        int az = L.arenaZ;
        int ay = L.arenaY;
        if (!clip.overlaps(cx - 44, az - 44, cx + 44, az + 44)) {
            return;
        }
        // Mixing the layout seed gives the arena its own hash stream, separate from terrain.
        long seed = L.seed ^ 0xa7e0aL;

        // The altar disc; its centre 3x3 is the core.
        for (int x = cx - 5; x <= cx + 5; x++) {
            for (int z = az - 5; z <= az + 5; z++) {
                if (clip.contains(x, z) && L.arenaDist(x + 0.5, z + 0.5) <= 5) {
                    clip.set(x, ay + 1, z,
                            Math.abs(x - cx) <= 1 && Math.abs(z - az) <= 1 ? altar(true) : altar(false));
                }
            }
        }
        // Lamps at the altar's four corners.
        for (int[] c : new int[][] {{-4, -4}, {4, -4}, {-4, 4}, {4, 4}}) {
            if (clip.contains(cx + c[0], az + c[1])) {
                clip.set(cx + c[0], ay + 2, az + c[1], lamp());
            }
        }
        // Twelve pillars on a radius-21 ring; the snapped-short ones get no crown.
        for (int k = 0; k < 12; k++) {
            // Twelve steps of π/6 cover the full circle.
            double a = k * Math.PI / 6;
            int px = (int) Math.round(cx + 0.5 + Math.cos(a) * 21);
            int pz = (int) Math.round(az + 0.5 + Math.sin(a) * 21);
            if (!clip.contains(px, pz)) {
                continue;
            }
            double hv = Noise.hash(seed, k, 3);
            // A hash above 0.7 gives a snapped pillar of 5 or 6; otherwise 7..11, capped with a
            // crown.
            int height = hv > 0.7 ? 3 + (int) (hv * 4) : 7 + (int) (hv * 6);
            clip.fill(px, ay + 1, pz, px, ay + height, pz, pillar());
            if (hv <= 0.7) {
                clip.set(px, ay + height + 1, pz, crown(k));
            }
        }
        // The arena's walls: a broken ring of ten sections, jagged at the top,
        // each with a low gap in its middle.
        for (int x = cx - 38; x <= cx + 38; x++) {
            for (int z = az - 38; z <= az + 38; z++) {
                if (!clip.contains(x, z)) {
                    continue;
                }
                double d = L.arenaDist(x + 0.5, z + 0.5);
                // The rim is a 2.5-block band between radius 33 and 35.5.
                if (d < 33 || d > 35.5) {
                    continue;
                }
                // Atan2 (-π..π) shifted +π gives a 0..2π angle about the rim.
                double ang = Math.atan2(z - az, x - cx) + Math.PI;
                // Splits the rim into ten equal arcs; frac is the position within its arc.
                double seg = ang / (Math.PI * 2) * 10;
                int k = (int) Math.floor(seg);
                double frac = seg - k;
                // About 30% of sections are dropped entirely.
                if (Noise.hash(seed, k, 9) > 0.7) {
                    continue; // a fallen section
                }
                // Section heights run 7..11.
                int height = 7 + (int) (Noise.hash(seed, k, 5) * 5);
                int g = L.groundY(x, z);
                for (int y = g + 1; y <= g + height; y++) {
                    // The middle quarter of each section is left open below g + 6.
                    if (frac > 0.38 && frac < 0.62 && y < g + 6) {
                        continue; // the gap
                    }
                    // Only the top three layers get chipped, about 40% of blocks each.
                    if (y > g + height - 3 && Noise.hash(seed + y, x, z) < 0.4) {
                        continue; // shattered top
                    }
                    clip.set(x, y, z, wall(rand(x, y, z)));
                }
            }
        }
        // Two loot barrels inside the arena.
        for (int[] b : new int[][] {{-15, -10}, {15, 10}}) {
            int bx = cx + b[0];
            int bz = az + b[1];
            if (clip.contains(bx, bz)) {
                clip.barrel(bx, ay + 1, bz, arenaLoot(), rand(bx, 1, bz));
            }
        }
    }
}
