/*
 * Generates the isles region in two passes taken from RegionBuilder. column fills one world column
 * with isle terrain, and decorate places structures into a clip. Each world position becomes a
 * layout coordinate by subtracting the CX,CZ origin, and IslesLayout then says which isle lies
 * there and at what heights. decorate calls the rift hook, then sweeps every chain, then sends
 * each isle by kind to its structure method, then builds every region waygate. Each structure
 * method tests its bounding box against the clip and returns early when they do not meet.
 */
package com.talnolix.dream.isles;

import com.talnolix.dream.DreamRegistry;
import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Waygate;
import com.talnolix.rift.RiftHooks;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds the Chained Isles: terrain per column from the layout, then the
 * chains, the ivory tower, the anchor mast, the landing, the temple, trees
 * and the waygates.
 */
public final class IslesBuilder extends RegionBuilder {

    // Layout origin in world coordinates.
    private static final int CX = 8192;
    private static final int CZ = 0;

    IslesBuilder(ChainedIslesRegion region, ServerLevel level, RegionWorld world) {
        super(region, level, world);
    }

    @Override
    protected void column(int x, int z) {
        // Layout functions take coordinates relative to the origin, so world 8200,-5 becomes
        // layout 8,-5.
        int lx = x - CX, lz = z - CZ;
        IslesLayout.Isle isle = IslesLayout.isleAt(lx, lz);
        if (isle == null) return; // open sky here
        int top = IslesLayout.top(isle, lx, lz);
        int bottom = IslesLayout.bottom(isle, lx, lz);
        RandomSource r = rand(x, z, 1);

        // Layers run rock from bottom up to top-4, a three-block sub layer, then one surface
        // block. For example, bottom 100 and top 110 give rock 100 to 106, sub 107 to 109 and
        // surface 110. With top 102 the rock loop is empty, and Math.max keeps the sub layer from
        // starting below bottom, so it covers 100 to 101.
        for (int y = bottom; y < top - 3; y++) set(x, y, z, rock(isle.kind(), r));
        for (int y = Math.max(bottom, top - 3); y < top; y++) set(x, y, z, sub(isle.kind()));
        set(x, top, z, surface(isle.kind(), r));

        // An occasional block hanging under the isle.
        if (r.m_188501_() < 0.06f) set(x, bottom - 1, z, Blocks.f_152548_.m_49966_());
        // One draw per column on plain and landing isles: below 0.20 places one block above the
        // surface, from 0.20 to 0.21 another, so 20 and 1 percent.
        if (isle.kind() == IslesLayout.Kind.PLAIN || isle.kind() == IslesLayout.Kind.LANDING) {
            float v = r.m_188501_();
            if (v < 0.20f) set(x, top + 1, z, Blocks.f_50034_.m_49966_());
            else if (v < 0.21f) set(x, top + 1, z, Blocks.f_50115_.m_49966_());
        }
    }

    /**
     * Split by kind: ivory 70 to 30, anchor 60 to 40, everything else 75 to 25 between two blocks,
     * with one draw per block.
     */
    private static BlockState rock(IslesLayout.Kind kind, RandomSource r) {
        return switch (kind) {
            case IVORY -> r.m_188501_() < 0.7f ? Blocks.f_152497_.m_49966_() : Blocks.f_50228_.m_49966_();
            case ANCHOR -> r.m_188501_() < 0.6f ? Blocks.f_152550_.m_49966_()
                    : Blocks.f_50730_.m_49966_();
            default -> r.m_188501_() < 0.75f ? Blocks.f_50069_.m_49966_() : Blocks.f_50334_.m_49966_();
        };
    }

    private static BlockState sub(IslesLayout.Kind kind) {
        return switch (kind) {
            case IVORY -> Blocks.f_152497_.m_49966_();
            case ANCHOR -> Blocks.f_50730_.m_49966_();
            default -> Blocks.f_50493_.m_49966_();
        };
    }

    /**
     * One draw picks the top block: ivory splits 60, 25 and 15 percent, anchor 50, 30 and 20, and
     * other kinds 85 and 15.
     */
    private static BlockState surface(IslesLayout.Kind kind, RandomSource r) {
        float v = r.m_188501_();
        return switch (kind) {
            case IVORY -> v < 0.6f ? Blocks.f_50472_.m_49966_()
                    : v < 0.85f ? Blocks.f_152497_.m_49966_() : Blocks.f_50714_.m_49966_();
            case ANCHOR -> v < 0.5f ? Blocks.f_50734_.m_49966_()
                    : v < 0.8f ? Blocks.f_50730_.m_49966_() : Blocks.f_50736_.m_49966_();
            default -> v < 0.85f ? Blocks.f_50440_.m_49966_() : Blocks.f_50546_.m_49966_();
        };
    }

    @Override
    protected void decorate(Clip c) {
        RiftHooks.islesDecorate(c);
        // Chains are laid before any isle structure, and waygates after all of them.
        for (IslesLayout.Chain chain : IslesLayout.CHAINS) chain(c, chain);
        for (IslesLayout.Isle isle : IslesLayout.ISLES) {
            switch (isle.kind()) {
                case IVORY -> ivoryTower(c, isle);
                case ANCHOR -> anchor(c, isle);
                case LANDING -> landing(c, isle);
                case TEMPLE -> {
                    trees(c, isle);
                    TempleOfNoctis.build(c, rand(isle.x(), isle.z(), 81));
                }
                default -> trees(c, isle);
            }
        }
        for (Waygate g : region.waygates()) waygate(c, g);
    }

    /** Runs the chain sweep for a single chain. */
    void chainInto(Clip c, IslesLayout.Chain chain) { chain(c, chain); }

    /**
     * Lays one chain over the drop as a row of six-block links: even links
     * are open rings, odd links a flat bar with a rail two blocks below.
     */
    private void chain(Clip c, IslesLayout.Chain ch) {
        // The box pads the chain's end points by 3, which covers the 1.7 half-width plus rounding
        // to whole blocks.
        int x0 = (int) Math.floor(Math.min(ch.ax(), ch.bx())) - 3;
        int x1 = (int) Math.ceil(Math.max(ch.ax(), ch.bx())) + 3;
        int z0 = (int) Math.floor(Math.min(ch.az(), ch.bz())) - 3;
        int z1 = (int) Math.ceil(Math.max(ch.az(), ch.bz())) + 3;
        if (!c.overlaps(x0, z0, x1, z1)) return;
        var iron = DreamRegistry.SKY_CHAIN.get().m_49966_();
        // Loops run only over the part of the chain box that lies inside the clip.
        for (int x = Math.max(x0, c.x0); x <= Math.min(x1, c.x1); x++)
            for (int z = Math.max(z0, c.z0); z <= Math.min(z1, c.z1); z++) {
                // u is the distance along the chain from its start and v the distance off its
                // centre line, both measured at block centres.
                double u = ch.along(x + 0.5, z + 0.5);
                double v = Math.abs(ch.across(x + 0.5, z + 0.5));
                // Cells before the start, past the end or wider than 1.7 from the line are
                // skipped.
                if (u < 0 || u > ch.length() || v > 1.7) continue;
                int k = (int) Math.floor(u / 6.0); // which link
                // For example, u = 14 gives link 2 and local 2.0, which is not an end, so only
                // cells with v at least 0.55 are set as the ring's sides. u = 7 gives link 1 and
                // local 1.0, an end, so the bar sets y, y-2 and y-1. Since u is never negative, k
                // is never negative and k % 2 is safe for the parity test.
                double local = u - k * 6;
                boolean end = local < 1.1 || local >= 4.9;
                int y = ch.linkY(k);
                if (k % 2 == 0) {
                    if (v >= 0.55 || end) c.set(x, y, z, iron); // sides, plus the link ends
                } else if (v <= 0.6) {
                    c.set(x, y, z, iron); // iron footing
                    c.set(x, y - 2, z, iron);
                    if (end) c.set(x, y - 1, z, iron); // close the link at its ends
                }
            }
    }

    /** The landing isle: a centrepiece, a ring of eight lit posts, two markers and a camp chest. */
    private void landing(Clip c, IslesLayout.Isle is) {
        int x = is.x(), z = is.z(), y = is.top() + 1;
        // A margin of 9 covers the radius-7 post ring and the markers at 3 off centre.
        if (!c.overlaps(x - 9, z - 9, x + 9, z + 9)) return;
        c.set(x, y, z, Blocks.f_50683_.m_49966_());
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4;
            // Posts step 45 degrees at radius 7, rounded: k = 0 lands at x+7,z, and k = 1 at
            // x+5,z+5 because 7·cos 45° is 4.95.
            int px = x + (int) Math.round(Math.cos(a) * 7), pz = z + (int) Math.round(Math.sin(a) * 7);
            c.set(px, y, pz, Blocks.f_50479_.m_49966_());
            c.set(px, y + 1, pz, Blocks.f_50681_.m_49966_());
        }
        c.set(x - 3, y, z - 2, Blocks.f_50005_.m_49966_());
        c.set(x + 3, y, z - 2, Blocks.f_50005_.m_49966_());
        c.chest(x - 2, y, z + 3, Direction.NORTH, IslesLoot.loot(IslesLoot.Kind.CAMP), rand(x, z, 51));
    }

    private void ivoryTower(Clip c, IslesLayout.Isle is) {
        int x = is.x(), z = is.z(), y0 = is.top();
        // Fallen pillars start 15 blocks before to 14 blocks after the centre and extend three
        // more blocks in x, giving the box -15 to +17 in x and -15 to +14 in z.
        if (!c.overlaps(x - 15, z - 15, x + 17, z + 14)) return;
        int r = 6;
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                // Cells within 6.5 of the centre form the disc; those farther than 5 form the wall
                // ring and the rest are cleared inside.
                if (d > r + 0.5) continue;
                boolean wall = d > r - 1;
                // Irregular silhouette: wall height varies with bearing.
                double angle = Math.atan2(dz, dx);
                // The sine term runs from 0 to 1 with bearing. If unit returns a value from 0 to
                // 1, the height runs from 14 up to 40, always below the 44 layers written, so
                // every wall column is cleared above its height.
                int height = 14 + (int) Math.round(26 * (0.5 + 0.5 * Math.sin(angle * 2 + 1))
                        * (0.6 + 0.4 * unit(seed, dx, dz, 61)));
                for (int y = y0 + 1; y <= y0 + 44; y++) {
                    if (!wall) {
                        c.set(x + dx, y, z + dz, Blocks.f_50016_.m_49966_());
                        continue;
                    }
                    // The door is a three-wide, three-high gap on the positive-z side of the wall.
                    boolean door = dz > 0 && Math.abs(dx) <= 1 && y <= y0 + 3;
                    // Windows fall on every seventh layer above the base (7, 14, up to 42), in
                    // wall cells whose dx+dz is a multiple of 3.
                    boolean window = ((y - y0) % 7 == 0) && (Math.floorMod(dx + dz, 3) == 0);
                    BlockState s = (door || window || y > y0 + height) ? Blocks.f_50016_.m_49966_()
                            : unit(seed, x + dx, z + dz * 31 + y, 62) < 0.15
                            ? Blocks.f_50282_.m_49966_() : Blocks.f_50714_.m_49966_();
                    c.set(x + dx, y, z + dz, s);
                }
            }
        // Spiral stair inside the wall, rising one block every four steps.
        for (int step = 0; step < 56; step++) {
            // Sixteen steps make a full turn at radius 4, inside the wall ring that starts past 5.
            // The 56 steps climb 14 blocks, from y0+1 to y0+14, over three and a half turns.
            double a = step * Math.PI / 8;
            int sx = x + (int) Math.round(Math.cos(a) * 4), sz = z + (int) Math.round(Math.sin(a) * 4);
            c.set(sx, y0 + 1 + step / 4, sz, Blocks.f_50472_.m_49966_());
        }
        // Tower chest on the ground floor.
        c.chest(x, y0 + 1, z - 3, Direction.SOUTH, IslesLoot.loot(IslesLoot.Kind.TOWER),
                rand(x, z, 63));
        // Fallen pillars scattered around the tower, outside its footprint.
        for (int k = 0; k < 6; k++) {
            // The offsets run from -15 to 14, and positions within 8 of the centre on both axes
            // are skipped so pillars land outside the radius-6 tower.
            int px = x + Math.floorMod(hash(k, 1, 64), 30) - 15;
            int pz = z + Math.floorMod(hash(k, 2, 64), 30) - 15;
            if (Math.abs(px - x) < 9 && Math.abs(pz - z) < 9) continue;
            // Each pillar lies on the ground height of this isle's shape at its first block, as a
            // four-block log along x.
            int g = IslesLayout.top(is, px - CX, pz - CZ);
            for (int d = 0; d < 4; d++) c.set(px + d, g + 1, pz, Blocks.f_50283_.m_49966_()
                    .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X));
        }
    }

    private void anchor(Clip c, IslesLayout.Isle is) {
        int x = is.x(), z = is.z(), y0 = is.top();
        // The box reaches out to the isle radius, so it covers the rim posts as well as the mast.
        int m = Math.max(4, is.r());
        if (!c.overlaps(x - m, z - m, x + m, z + m)) return;
        var iron = DreamRegistry.SKY_CHAIN.get().m_49966_();
        // The mast: a 3x3 iron column, 24 high.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            for (int y = y0 + 1; y <= y0 + 24; y++) c.set(x + dx, y, z + dz, iron);
        for (int k = 0; k < 16; k++) { // iron ring atop the mast
            double a = k * Math.PI / 8;
            // The ring stands upright in the x-y plane with radius 3 around y0+27, so its lowest
            // point at y0+24 meets the mast top.
            c.set(x + (int) Math.round(Math.cos(a) * 3), y0 + 27 + (int) Math.round(Math.sin(a) * 3), z, iron);
        }
        for (int k = 0; k < 6; k++) { // six posts round the platform rim
            double a = k * Math.PI / 3;
            // Rim posts step 60 degrees at five blocks inside the isle radius.
            int px = x + (int) Math.round(Math.cos(a) * (is.r() - 5)), pz = z + (int) Math.round(Math.sin(a) * (is.r() - 5));
            c.set(px, y0 + 1, pz, Blocks.f_50735_.m_49966_());
            c.set(px, y0 + 2, pz, Blocks.f_50684_.m_49966_());
        }
        // The chest at +3,+3 sits just outside the 3x3 mast, which spans -1 to +1.
        c.chest(x + 3, y0 + 1, z + 3, Direction.SOUTH, IslesLoot.loot(IslesLoot.Kind.ANCHOR), rand(x, z, 71));
    }

    /** A few trees per isle and one lantern post near its centre. */
    private void trees(Clip c, IslesLayout.Isle is) {
        if (!c.overlaps(is.x() - is.r(), is.z() - is.r(), is.x() + is.r(), is.z() + is.r())) return;
        // One to three trees per isle, chosen by a hash of the isle's layout position.
        int n = 1 + Math.floorMod(hash(is.lx(), is.lz(), 81), 3);
        BlockState log = Blocks.f_50001_.m_49966_();
        BlockState leaves = Blocks.f_50052_.m_49966_()
                .m_61124_(LeavesBlock.f_54419_, true);
        for (int k = 0; k < n; k++) {
            // Offsets span about r either side of the centre, minus r/2; for r = 10 that is -5 to
            // 4.
            int lx = is.lx() + Math.floorMod(hash(is.lx(), k, 82), is.r()) - is.r() / 2;
            int lz = is.lz() + Math.floorMod(hash(is.lz(), k, 83), is.r()) - is.r() / 2;
            // A spot that falls on another isle or on open sky gets no tree.
            if (IslesLayout.isleAt(lx, lz) != is) continue;
            int x = CX + lx, z = CZ + lz, g = IslesLayout.top(is, lx, lz);
            for (int y = g + 1; y <= g + 6; y++) c.set(x, y, z, log);
            // Leaves fill four layers from g+4 to g+7: 5x5 for the lower three and 3x3 for the
            // top.
            for (int dy = -2; dy <= 1; dy++) {
                int rad = dy == 1 ? 1 : 2;
                for (int dx = -rad; dx <= rad; dx++) for (int dz = -rad; dz <= rad; dz++) {
                    // The centre of the lower three layers is the trunk, so it is left as log.
                    if (dx == 0 && dz == 0 && dy < 1) continue;
                    c.set(x + dx, g + 6 + dy, z + dz, leaves);
                }
            }
        }
        // Lantern post beside the isle centre.
        int px = is.x() + 2, pz = is.z() - 2, g = IslesLayout.top(is, px - CX, pz - CZ);
        // The post stands two blocks off the centre in each horizontal axis, with the lantern set
        // on top of it.
        c.set(px, g + 1, pz, Blocks.f_50079_.m_49966_());
        c.set(px, g + 2, pz, Blocks.f_50681_.m_49966_()
                .m_61124_(LanternBlock.f_153459_, false));
    }
}
