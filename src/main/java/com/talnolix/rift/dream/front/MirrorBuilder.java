/*
 * Builds the mirror front: it picks wall, pillar, lamp, crown and altar blocks for the inherited
 * builder and adds four decorations through extras, all mirrored across L.cx. Each decoration
 * walks a grid or ring, jitters positions with Noise.hash, and skips sites that miss the clip or
 * lie in zones that open rejects. Writes go through put, which keeps only columns inside the clip,
 * and twin, which also writes the reflected column. Zone lookups come from the shared
 * MirrorLayout.I instance.
 */
package com.talnolix.rift.dream.front;

import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.rift.Riftbound;
import com.talnolix.rift.dream.Noise;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** «Зеркальный фронт»: постройки, симметричные относительно центральной оси. */
public final class MirrorBuilder extends FrontBuilder {

    private static final ResourceLocation ARENA_LOOT =
            Riftbound.id("chests/front_bastion");
    private static final ResourceLocation ROOM_LOOT =
            Riftbound.id("chests/front_ruin");

    private final MirrorLayout layout = MirrorLayout.I;

    public MirrorBuilder(FrontRegion region, ServerLevel level, RegionWorld world) {
        super(region, level, world);
    }

    /**
     * The ten values of p from 0 to 9 split 4/3/2/1: 0-3 give the first block, 4-6 the second, 7-8
     * the third and 9 the last.
     */
    @Override protected BlockState wall(RandomSource r) {
        int p = r.m_188503_(10);
        if (p < 4) return s(Blocks.f_50714_);
        if (p < 7) return s(Blocks.f_50472_);
        if (p < 9) return s(Blocks.f_50281_);
        return s(Blocks.f_50282_);
    }

    @Override protected BlockState pillar() {
        return s(Blocks.f_50283_);
    }

    @Override protected BlockState lamp() {
        return s(Blocks.f_50386_);
    }

    @Override protected BlockState crown(int y) {
        // Even y gives one block and odd y the other, so the crown alternates band by band;
        // negative odd y also gives a nonzero remainder and takes the second block.
        return (y % 2 == 0) ? s(Blocks.f_50386_) : s(Blocks.f_152490_);
    }

    @Override protected BlockState altar(boolean core) {
        return core ? s(Blocks.f_152490_) : s(Blocks.f_50333_);
    }

    @Override protected ResourceLocation arenaLoot() { return ARENA_LOOT; }

    /** Поставить блок, если колонка попадает в клип. */
    private void put(RegionBuilder.Clip clip, int x, int y, int z, BlockState st) {
        // Structures that straddle the clip edge are written only in part, column by column, so
        // each clip can be filled on its own.
        if (!clip.contains(x, z)) return;
        clip.set(x, y, z, st);
    }

    /** Двойник: X и зеркальный X. */
    private void twin(RegionBuilder.Clip clip, int x, int y, int z, BlockState st) {
        put(clip, x, y, z, st);
        // The reflection is 2·cx − x; with cx = 100, x = 110 maps to 90, and x = cx writes the
        // same cell twice.
        put(clip, 2 * L.cx - x, y, z, st);
    }

    /** Открытое место без инфраструктуры. */
    private boolean open(int x, int z) {
        String zone = layout.zone(x, z);
        // Any zone other than these four counts as open, including shatter and glass.
        return !zone.equals("camp") && !zone.equals("road")
                && !zone.equals("arena") && !zone.equals("pool");
    }

    @Override protected void extras(RegionBuilder.Clip clip) {
        spires(clip);
        mirrors(clip);
        colonnades(clip);
        ringMirrors(clip);
    }

    /** Обелиски, отражённые относительно центральной оси; в зоне осколков — чаще и выше. */
    private void spires(RegionBuilder.Clip clip) {
        int cx = L.cx;
        for (int ax = 6; ax < 186; ax += 7) {
            for (int z = -184; z < 184; z += 7) {
                // Each hash call uses its own first argument (131 to 135), so jitter, chance,
                // height and crystals draw separate values for the same grid cell.
                int x = cx + ax + (int) (Noise.hash(131L, ax, z) * 5.0);
                int zz = z + (int) (Noise.hash(132L, ax, z) * 5.0);
                // A 9×9 square around the spire or around its reflection must touch the clip;
                // otherwise neither copy can land in it.
                if (!clip.overlaps(x - 4, zz - 4, x + 4, zz + 4)
                        && !clip.overlaps(2 * cx - x - 4, zz - 4, 2 * cx - x + 4, zz + 4)) continue;
                if (!open(x, zz)) continue;
                boolean shatter = layout.zone(x, zz).equals("shatter");
                // Spires are kept when the hash is at most 0.50 in shatter and 0.16 elsewhere, so
                // shatter is denser.
                if (Noise.hash(133L, ax, z) > (shatter ? 0.50 : 0.16)) continue;
                int g = L.groundY(x, zz);
                // Shatter spires start at 5 and add up to the hash times 9, others start at 3 and
                // add the hash times 5; a hash of 0.5 in shatter gives 5 + 4 = 9.
                int h = (shatter ? 5 : 3) + (int) (Noise.hash(134L, ax, z) * (shatter ? 9 : 5));
                for (int y = 1; y <= h; y++) {
                    // Below a third of the height the spire is a plus shape, because the diagonal
                    // corners are skipped; for h = 9, levels 1 and 2 are the plus.
                    int r = y < h / 3 ? 1 : 0;
                    for (int dx = -r; dx <= r; dx++) {
                        for (int dz = -r; dz <= r; dz++) {
                            if (r == 1 && Math.abs(dx) + Math.abs(dz) == 2) continue;
                            twin(clip, x + dx, g + y, zz + dz,
                                    s(y == h ? Blocks.f_152492_
                                            : y % 5 == 0 ? Blocks.f_152491_ : Blocks.f_152490_));
                        }
                    }
                }
                // Кристаллы у подножия.
                if (Noise.hash(135L, ax, z) < 0.5) {
                    // When h is 6 or more, these two cells are arms of the level-1 plus and are
                    // written again here.
                    twin(clip, x + 1, g + 1, zz, s(Blocks.f_152495_));
                    twin(clip, x, g + 1, zz + 1, s(Blocks.f_152494_));
                }
            }
        }
    }

    /** Зеркала: рамка и поверхность, сверху лампа. */
    private void mirrors(RegionBuilder.Clip clip) {
        int cx = L.cx;
        for (int ax = 12; ax < 180; ax += 17) {
            for (int z = -178; z < 178; z += 17) {
                int x = cx + ax + (int) (Noise.hash(141L, ax, z) * 6.0);
                int zz = z + (int) (Noise.hash(142L, ax, z) * 6.0);
                if (!open(x, zz)) continue;
                if (Noise.hash(143L, ax, z) > 0.45) continue;
                // A 7×3 box around the panel or its reflection must touch the clip.
                if (!clip.overlaps(x - 3, zz - 1, x + 3, zz + 1)
                        && !clip.overlaps(2 * cx - x - 3, zz - 1, 2 * cx - x + 3, zz + 1)) continue;
                int g = L.groundY(x, zz);
                // ширина 2*2+1 = 5, высота 6 + лампа
                for (int dx = -2; dx <= 2; dx++) {
                    for (int y = 1; y <= 6; y++) {
                        // The frame is the outer columns plus the bottom and top rows, leaving an
                        // inner surface 3 wide and 4 high in a single z row.
                        boolean frame = Math.abs(dx) == 2 || y == 1 || y == 6;
                        twin(clip, x + dx, g + y,
                                zz, frame ? s(Blocks.f_50283_) : s(Blocks.f_152498_));
                    }
                }
                twin(clip, x, g + 7, zz, s(Blocks.f_50386_));
            }
        }
    }

    /** Колоннады и бочки с добычей. */
    private void colonnades(RegionBuilder.Clip clip) {
        int cx = L.cx;
        // The rows are z = 52, 58 … 88, seven rows, with pillars at cx ± 16 and cx ± 28.
        for (int z = 52; z <= 90; z += 6) {
            for (int ax : new int[]{16, 28}) {
                int x = cx + ax;
                if (!clip.overlaps(x - 1, z - 1, x + 1, z + 1)
                        && !clip.overlaps(2 * cx - x - 1, z - 1, 2 * cx - x + 1, z + 1)) continue;
                int g = L.groundY(x, z);
                // The height is 4 plus up to five times the hash, and the top level uses a
                // different block.
                int h = 4 + (int) (Noise.hash(151L, ax, z) * 5.0);
                for (int y = 1; y <= h; y++) {
                    twin(clip, x, g + y,
                            z, s(y == h ? Blocks.f_50282_ : Blocks.f_50283_));
                }
                twin(clip, x, g + 1, z + 1, s(Blocks.f_50413_));
            }
        }
        // Бочки по обе стороны от оси.
        if (clip.contains(cx + 22, 70)) {
            clip.barrel(cx + 22, L.groundY(cx + 22, 70) + 1, 70, ROOM_LOOT, rand(cx, 9, 70));
        }
        if (clip.contains(cx - 22, 70)) {
            clip.barrel(cx - 22, L.groundY(cx - 22, 70) + 1, 70, ROOM_LOOT, rand(cx, 11, 70));
        }
    }

    /** Кольцо из восьми зеркал вокруг арены, радиус 22. */
    private void ringMirrors(RegionBuilder.Clip clip) {
        int cx = L.cx;
        int az = L.arenaZ;
        int n = 8;
        for (int i = 0; i < n; i++) {
            // The π/8 offset puts the points at 22.5°, 67.5° and so on; the set of angles maps to
            // itself under x → 2·cx − x, so the ring is symmetric without twin. For i = 0, cos·22
            // rounds to 20 and sin·22 to 8.
            double ang = Math.PI * i / (n / 2.0) + Math.PI / n;
            int x = cx + (int) Math.round(Math.cos(ang) * 22);
            int z = az + (int) Math.round(Math.sin(ang) * 22);
            if (!clip.overlaps(x - 2, z - 2, x + 2, z + 2)) continue;
            int g = L.groundY(x, z);
            // Зеркало ставится поперёк радиуса: рамка 3×7, поверхность внутри.
            boolean alongX = Math.abs(Math.sin(ang)) > Math.abs(Math.cos(ang));
            for (int d = -1; d <= 1; d++) {
                for (int y = 1; y <= 7; y++) {
                    int px = x + (alongX ? d : 0);
                    int pz = z + (alongX ? 0 : d);
                    // The 3-wide, 7-high frame leaves a single inner column of five surface
                    // blocks, with a lamp set at level 8 above.
                    boolean frame = Math.abs(d) == 1 || y == 1 || y == 7;
                    put(clip, px, g + y, pz, frame ? s(Blocks.f_50283_) : s(Blocks.f_152498_));
                }
            }
            put(clip, x, g + 8, z, s(Blocks.f_50386_));
        }
    }
}
