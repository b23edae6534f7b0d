/*
 * Builds the terrain features of a realm-type front region, one clip at a time, choosing blocks
 * and set dressing by the realm kind stored in its RealmLayout. The overridden palette hooks
 * (wall, pillar, lamp, crown, altar) each switch on kind, and column adds a raised water layer for
 * kind 4. extras draws the kind's own features, then a ruin, a buried vault, banners and props,
 * and finally set pieces. Most features go through scatter, which walks a jittered grid over the
 * layout and hands each kept site to a Painter lambda. All placement ends in put or a guarded
 * barrel call, which drop any cell outside the current clip, so a feature may be drawn with
 * coordinates beyond the clip.
 */
package com.talnolix.rift.dream.front;

import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.rift.Riftbound;
import com.talnolix.rift.block.DecorBlock;
import com.talnolix.rift.block.RiftBlocks;
import com.talnolix.rift.dream.Noise;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.RegistryObject;

/** Front-region builder for a realm, with blocks and features chosen by the layout's realm kind. */
public final class RealmBuilder extends FrontBuilder {

    /**
     * Loot table for arena barrels: returned by arenaLoot, passed to set-piece barrels flagged as
     * arena, and used for the vault's second barrel.
     */
    private static final ResourceLocation ARENA_LOOT = Riftbound.id("chests/front_bastion");
    /**
     * Loot table for the ruin barrel, the vault's first barrel and set-piece barrels not flagged
     * as arena.
     */
    private static final ResourceLocation ROOM_LOOT = Riftbound.id("chests/front_ruin");

    /**
     * Source of zones, x bounds, the nave centre cx and ground heights; read by every feature but
     * never changed here.
     */
    private final RealmLayout layout;
    /**
     * Copied once from the layout; every switch and ternary chain below keys on it, and a value
     * with no case of its own falls to the default branch.
     */
    private final int kind;

    /**
     * The cast throws ClassCastException when the region's layout is not a RealmLayout, so this
     * builder only serves realm regions.
     */
    public RealmBuilder(FrontRegion region, ServerLevel level, RegionWorld world) {
        super(region, level, world);
        layout = (RealmLayout) region.layout;
        kind = layout.kind;
    }

    /**
     * Picks one of four blocks per kind from a single draw, so each call gives an independent
     * choice for one cell; kind 3 and any unlisted kind use the default palette.
     */
    @Override
    protected BlockState wall(RandomSource g) {
        // r is sorted into bands by the thresholds: below 4 gives the first block, 4 to 6 the
        // second, 7 and 8 the third, and anything from 9 up the fourth.
        int r = g.m_188503_(10);
        return switch (kind) {
            case 0 -> r < 4 ? s(Blocks.f_50064_)
                    : r < 7 ? s(Blocks.f_50714_) : r < 9 ? s(Blocks.f_50471_) : s(Blocks.f_50074_);
            case 1 -> r < 4 ? s(Blocks.f_152589_)
                    : r < 7 ? s(Blocks.f_152555_) : r < 9 ? s(Blocks.f_152594_) : s(Blocks.f_50080_);
            case 2 -> r < 4 ? s(Blocks.f_50714_)
                    : r < 7 ? s(Blocks.f_50472_) : r < 9 ? s(Blocks.f_50281_) : s(Blocks.f_50282_);
            case 4 -> r < 4 ? s(Blocks.f_50378_)
                    : r < 7 ? s(Blocks.f_50377_) : r < 9 ? s(Blocks.f_50379_) : s(Blocks.f_50074_);
            case 5 -> r < 4 ? s(Blocks.f_50222_)
                    : r < 7 ? s(Blocks.f_50224_) : r < 9 ? s(Blocks.f_50223_) : s(Blocks.f_50735_);
            case 6 -> r < 4 ? s(Blocks.f_50735_)
                    : r < 7 ? s(Blocks.f_152589_) : r < 9 ? s(Blocks.f_152594_) : s(Blocks.f_50723_);
            case 7 -> r < 4 ? s(Blocks.f_50354_)
                    : r < 7 ? s(Blocks.f_50127_) : r < 9 ? s(Blocks.f_50568_) : s(Blocks.f_152555_);
            case 8 -> r < 4 ? s(Blocks.f_50735_)
                    : r < 7 ? s(Blocks.f_50730_) : r < 9 ? s(Blocks.f_50736_) : s(Blocks.f_50706_);
            case 9 -> r < 4 ? s(Blocks.f_50223_)
                    : r < 7 ? s(Blocks.f_50010_) : r < 9 ? s(Blocks.f_50079_) : s(Blocks.f_152544_);
            case 10 -> r < 4 ? s(Blocks.f_152497_)
                    : r < 7 ? s(Blocks.f_152490_) : r < 9 ? s(Blocks.f_152597_) : s(Blocks.f_152496_);
            case 11 -> r < 4 ? s(Blocks.f_152589_)
                    : r < 7 ? s(Blocks.f_152555_) : r < 9 ? s(Blocks.f_152594_) : s(Blocks.f_50730_);
            case 12 -> r < 4 ? s(Blocks.f_50443_)
                    : r < 7 ? s(Blocks.f_50492_) : r < 9 ? s(Blocks.f_50735_) : s(Blocks.f_50080_);
            case 13 -> r < 4 ? s(Blocks.f_50064_)
                    : r < 7 ? s(Blocks.f_50473_) : r < 9 ? s(Blocks.f_50062_) : s(Blocks.f_50074_);
            case 14 -> r < 4 ? s(Blocks.f_50453_)
                    : r < 7 ? s(Blocks.f_50735_) : r < 9 ? s(Blocks.f_152589_) : s(Blocks.f_50451_);
            default -> r < 4 ? s(Blocks.f_50452_)
                    : r < 7 ? s(Blocks.f_50735_) : r < 9 ? s(Blocks.f_50713_) : s(Blocks.f_50723_);
        };
    }

    /**
     * The chain is tested top to bottom and ends in one fallback block, which serves kinds 0 and 2
     * and any kind not named; kinds 6, 8 and 5 share the same block.
     */
    @Override
    protected BlockState pillar() {
        return s(kind == 13 ? Blocks.f_50063_
                : kind == 14 ? Blocks.f_50453_
                : kind == 10 ? Blocks.f_152490_
                : kind == 11 ? Blocks.f_152589_
                : kind == 12 ? Blocks.f_50441_
                : kind == 7 ? Blocks.f_50354_
                : kind == 9 ? Blocks.f_49999_
                : kind == 8 ? Blocks.f_50735_
                : kind == 6 ? Blocks.f_50735_
                : kind == 1 ? Blocks.f_50138_
                : kind == 3 ? Blocks.f_50137_
                : kind == 4 ? Blocks.f_50378_ : kind == 5 ? Blocks.f_50735_ : Blocks.f_50283_);
    }

    /**
     * Same ordered chain as pillar but with its own mapping; kinds 2 and 4, and any unnamed kind,
     * reach the final block, which kinds 10 and 7 also use.
     */
    @Override
    protected BlockState lamp() {
        return s(kind == 13 ? Blocks.f_50681_
                : kind == 14 ? Blocks.f_220860_
                : kind == 10 ? Blocks.f_50386_
                : kind == 11 ? Blocks.f_50681_
                : kind == 12 ? Blocks.f_50682_
                : kind == 7 ? Blocks.f_50386_
                : kind == 9 ? Blocks.f_50701_
                : kind == 8 ? Blocks.f_50681_
                : kind == 6 ? Blocks.f_50682_
                : kind == 1 ? Blocks.f_50682_
                : kind == 3 ? Blocks.f_50701_
                : kind == 0 ? Blocks.f_50141_ : kind == 5 ? Blocks.f_50681_ : Blocks.f_50386_);
    }

    /**
     * Alternates two blocks by the parity of i. In Java a negative odd i gives -1 from i % 2,
     * which is not 0, so negative odd indexes still take the second block; kind 3 uses the default
     * pair.
     */
    @Override
    protected BlockState crown(int i) {
        return switch (kind) {
            case 0 -> i % 2 == 0 ? s(Blocks.f_50141_) : s(Blocks.f_50074_);
            case 1 -> i % 2 == 0 ? s(Blocks.f_50723_) : s(Blocks.f_50080_);
            case 2 -> i % 2 == 0 ? s(Blocks.f_50074_) : s(Blocks.f_50386_);
            case 4 -> i % 2 == 0 ? s(Blocks.f_50386_) : s(Blocks.f_50074_);
            case 5 -> i % 2 == 0 ? s(Blocks.f_50723_) : s(Blocks.f_50452_);
            case 6 -> i % 2 == 0 ? s(Blocks.f_50723_) : s(Blocks.f_152490_);
            case 7 -> i % 2 == 0 ? s(Blocks.f_50568_) : s(Blocks.f_50386_);
            case 8 -> i % 2 == 0 ? s(Blocks.f_50074_) : s(Blocks.f_50450_);
            case 9 -> i % 2 == 0 ? s(Blocks.f_50701_) : s(Blocks.f_152544_);
            case 10 -> i % 2 == 0 ? s(Blocks.f_152490_) : s(Blocks.f_50386_);
            case 11 -> i % 2 == 0 ? s(Blocks.f_50450_) : s(Blocks.f_50074_);
            case 12 -> i % 2 == 0 ? s(Blocks.f_50723_) : s(Blocks.f_50492_);
            case 13 -> i % 2 == 0 ? s(Blocks.f_50074_) : s(Blocks.f_50064_);
            case 14 -> i % 2 == 0 ? s(Blocks.f_220860_) : s(Blocks.f_50451_);
            default -> i % 2 == 0 ? s(Blocks.f_50450_) : s(Blocks.f_50723_);
        };
    }

    /**
     * Gives each kind one block for arena altars and another for the rest; kind 3 and unlisted
     * kinds use the default pair.
     */
    @Override
    protected BlockState altar(boolean arena) {
        return switch (kind) {
            case 0 -> arena ? s(Blocks.f_50141_) : s(Blocks.f_50074_);
            case 1 -> arena ? s(Blocks.f_50723_) : s(Blocks.f_50080_);
            case 2 -> arena ? s(Blocks.f_50074_) : s(Blocks.f_50333_);
            case 4 -> arena ? s(Blocks.f_50074_) : s(Blocks.f_50379_);
            case 5 -> arena ? s(Blocks.f_50723_) : s(Blocks.f_50735_);
            case 6 -> arena ? s(Blocks.f_50723_) : s(Blocks.f_50080_);
            case 7 -> arena ? s(Blocks.f_50568_) : s(Blocks.f_50354_);
            case 8 -> arena ? s(Blocks.f_50074_) : s(Blocks.f_50706_);
            case 9 -> arena ? s(Blocks.f_152544_) : s(Blocks.f_50223_);
            case 10 -> arena ? s(Blocks.f_152490_) : s(Blocks.f_152497_);
            case 11 -> arena ? s(Blocks.f_50450_) : s(Blocks.f_152555_);
            case 12 -> arena ? s(Blocks.f_50723_) : s(Blocks.f_50492_);
            case 13 -> arena ? s(Blocks.f_50074_) : s(Blocks.f_50064_);
            case 14 -> arena ? s(Blocks.f_50451_) : s(Blocks.f_50453_);
            default -> arena ? s(Blocks.f_50450_) : s(Blocks.f_50452_);
        };
    }

    /**
     * Hands the base builder the same arena table that this class uses for its own arena barrels.
     */
    @Override
    protected ResourceLocation arenaLoot() {
        return ARENA_LOOT;
    }

    /**
     * The single write path for features: cells whose column lies outside the clip are silently
     * skipped, while y is passed on unchecked, so callers never need their own bounds test.
     */
    private void put(RegionBuilder.Clip chunk, int x, int y, int z, BlockState state) {
        if (chunk.contains(x, z)) {
            chunk.set(x, y, z, state);
        }
    }

    /**
     * A column is open unless its layout zone is camp, road, arena or pool; scatter, vault and the
     * set pieces all use this to keep features off those zones.
     */
    private boolean open(int x, int z) {
        String zone = layout.zone(x, z);
        return !zone.equals("camp") && !zone.equals("road") && !zone.equals("arena") && !zone.equals("pool");
    }

    /**
     * Walks a grid with the given spacing, jitters each node, filters it, and calls painter at
     * ground height. Every hash depends only on seed and coordinates, so each clip that overlaps a
     * site computes the same site and put keeps only that clip's own columns. clear is the
     * half-width of the box tested against the clip; pieces a painter draws further than clear
     * from the site are only placed in clips that box overlaps.
     */
    private void scatter(RegionBuilder.Clip chunk, int spacing, int seed, double keep, int clear, Painter painter) {
        // x runs from 8 inside minX to short of 8 inside maxX, so grid nodes start inside the
        // layout's x bounds.
        for (int cx = layout.minX + 8; cx < layout.maxX - 8; cx += spacing) {
            // z always covers -184 up to 183, whatever the layout's bounds, so the z extent is
            // fixed for every kind.
            for (int cz = -184; cz < 184; cz += spacing) {
                // The offset is the hash times spacing minus 2, truncated toward zero: with
                // spacing 11 and a hash of 0.5, 4.5 becomes 4, so the site lands 4 blocks past the
                // node.
                int x = cx + (int) (Noise.hash(seed, cx, cz) * (spacing - 2));
                int z = cz + (int) (Noise.hash(seed + 1, cx, cz) * (spacing - 2));
                // A site is dropped if its clear box misses the clip, its zone is closed, it lies
                // within 6 blocks of the nave centre in x, or a third hash exceeds keep; raising
                // keep therefore keeps more sites.
                if (!chunk.overlaps(x - clear, z - clear, x + clear, z + clear) || !open(x, z)
                        || Math.abs(x - layout.cx) < 7 || Noise.hash(seed + 2, x, z) > keep) {
                    continue;
                }
                // Note the argument order: x, z, then the ground height as y, then the caller's
                // seed, which painters offset (seed + 3 and up) to draw further values for the
                // same site.
                painter.paint(chunk, x, z, L.groundY(x, z), seed);
            }
        }
    }

    /**
     * Runs the base column first and only then sets the kind 4 layer, so the layer is written
     * after whatever the base wrote in those cells.
     */
    @Override
    protected void column(int x, int z) {
        super.column(x, z);
        // Over low ground, a sheet at y 126 with water stacked above it.
        if (kind == 4 && L.groundY(x, z) < 124) {
            set(x, 126, z, s(Blocks.f_50058_));
            // Worked example: with ground at 120 the sheet goes at 126 and the second block fills
            // 127 to 130, four cells; columns at 124 or higher get nothing.
            for (int y = 127; y <= 130; y++) {
                set(x, y, z, s(Blocks.f_49990_));
            }
        }
    }

    /**
     * Called with one clip; draws the kind's features first and the shared pieces after, so in a
     * cell touched by both the later put is issued last.
     */
    @Override
    protected void extras(RegionBuilder.Clip chunk) {
        // Kind 3 has no case and, like any other unlisted value, takes demonic.
        switch (kind) {
            case 0 -> light(chunk);
            case 1 -> shadow(chunk);
            case 2 -> divine(chunk);
            case 7 -> frost(chunk);
            case 10 -> crystal(chunk);
            case 11 -> stone(chunk);
            case 12 -> throne(chunk);
            case 8 -> dragon(chunk);
            case 6 -> abyss(chunk);
            case 4 -> atlantis(chunk);
            case 5 -> vesper(chunk);
            case 9 -> wild(chunk);
            case 13 -> oasis(chunk);
            case 14 -> carapace(chunk);
            default -> demonic(chunk);
        }
        // These four run for every kind, in this order, after the kind's features.
        ruin(chunk);
        vault(chunk);
        decor(chunk);
        setPiece(chunk);
    }

    /** Places the realm's set pieces through a view of this builder and the clip. */
    private void setPiece(RegionBuilder.Clip chunk) {
        // Adapts this builder to RealmSetPiece.Ctx so set pieces can read the palette, ground and
        // zones and write only through the clip-guarded paths here.
        RealmSetPiece.place(new RealmSetPiece.Ctx() {
            @Override public void put(int x, int y, int z, BlockState state) { RealmBuilder.this.put(chunk, x, y, z, state); }
            // Turns the coordinates into a RandomSource through rand before choosing, since wall
            // itself draws from a RandomSource.
            @Override public BlockState wall(int x, int y, int z) { return RealmBuilder.this.wall(rand(x, y, z)); }
            @Override public BlockState pillar() { return RealmBuilder.this.pillar(); }
            @Override public BlockState lamp() { return RealmBuilder.this.lamp(); }
            @Override public BlockState crown(int i) { return RealmBuilder.this.crown(i); }
            @Override public int ground(int x, int z) { return RealmBuilder.this.L.groundY(x, z); }
            // The barrel is placed only when its column is inside the clip; salt is passed to rand
            // in place of y so two barrels in one column can differ.
            @Override public void barrel(int x, int y, int z, boolean arena, int salt) {
                if (chunk.contains(x, z)) {
                    chunk.barrel(x, y, z, arena ? ARENA_LOOT : ROOM_LOOT, rand(x, salt, z));
                }
            }
            @Override public boolean contains(int x, int z) { return chunk.contains(x, z); }
            @Override public boolean overlaps(int x0, int z0, int x1, int z1) { return chunk.overlaps(x0, z0, x1, z1); }
            @Override public boolean open(int x, int z) { return RealmBuilder.this.open(x, z); }
            // Gives set pieces the nave centre so they can place themselves relative to it.
            @Override public int cx() { return layout.cx; }
        }, kind);
    }

    /** War banners along the nave and a per-realm set of scattered props. */
    private void decor(RegionBuilder.Clip chunk) {
        // War banners lean out from the nave walls at intervals.
        BlockState banner = baseBlock(RiftBlocks.WAR_BANNER);
        // Banner rows sit at z 34, 62, 90 and 118; the next step, 146, passes the 118 limit.
        for (int z = 34; z <= 118; z += 28) {
            // Skips the row unless a box reaching 9 blocks either side of the nave centre and 1
            // block in z touches the clip.
            if (!chunk.overlaps(layout.cx - 9, z - 1, layout.cx + 9, z + 1)) {
                continue;
            }
            // sgn -1 puts the banner 8 blocks west of the centre facing east and sgn 1 puts it 8
            // east facing west, so both face the nave; each stands on the ground of its own
            // column.
            for (int sgn : new int[]{-1, 1}) {
                int x = layout.cx + sgn * 8;
                int gy = layout.groundY(x, z);
                put(chunk, x, gy + 1, z, banner.m_61124_(DecorBlock.Facing.FACING, sgn < 0 ? Direction.EAST : Direction.WEST));
            }
        }
        // The realm's props, scattered across the open floor.
        BlockState[] props = switch (kind) {
            // Each kind gets two or three props; kinds 0, 2 and any unlisted kind share the
            // default set.
            case 1, 6 -> new BlockState[]{baseBlock(RiftBlocks.RIFT_CRYSTAL_CLUSTER), baseBlock(RiftBlocks.RUNE_PILLAR)};
            case 3, 5, 8 -> new BlockState[]{baseBlock(RiftBlocks.CINDER_BRAZIER), baseBlock(RiftBlocks.BROKEN_COLUMN), baseBlock(RiftBlocks.STANDING_STONE)};
            case 4 -> new BlockState[]{baseBlock(RiftBlocks.BROKEN_COLUMN), baseBlock(RiftBlocks.RIFTSTEEL_BRAZIER)};
            case 7 -> new BlockState[]{baseBlock(RiftBlocks.RIFT_CRYSTAL_CLUSTER), baseBlock(RiftBlocks.BROKEN_COLUMN)};
            // The tangle fills two of the three slots, so for kind 9 it gets twice the index range
            // of the standing stone.
            case 9 -> new BlockState[]{baseBlock(RiftBlocks.STANDING_STONE), baseBlock(RiftBlocks.BRIAR_TANGLE), baseBlock(RiftBlocks.BRIAR_TANGLE)};
            case 10, 12 -> new BlockState[]{baseBlock(RiftBlocks.RIFT_CRYSTAL_CLUSTER), baseBlock(RiftBlocks.BROKEN_COLUMN), baseBlock(RiftBlocks.RUNE_PILLAR)};
            case 11 -> new BlockState[]{baseBlock(RiftBlocks.CINDER_BRAZIER), baseBlock(RiftBlocks.RUNE_PILLAR), baseBlock(RiftBlocks.STANDING_STONE)};
            case 13 -> new BlockState[]{baseBlock(RiftBlocks.BROKEN_COLUMN), baseBlock(RiftBlocks.STANDING_STONE), baseBlock(RiftBlocks.CINDER_BRAZIER)};
            case 14 -> new BlockState[]{baseBlock(RiftBlocks.BRIAR_TANGLE), baseBlock(RiftBlocks.BROKEN_COLUMN), baseBlock(RiftBlocks.RUNE_PILLAR)};
            default -> new BlockState[]{baseBlock(RiftBlocks.RUNE_PILLAR), baseBlock(RiftBlocks.RIFTSTEEL_BRAZIER), baseBlock(RiftBlocks.RELIC_PEDESTAL)};
        };
        // Props use a wide spacing of 38 and keep a site only when its hash is at most 0.35, with
        // a clear of 2.
        scatter(chunk, 38, 801, 0.35, 2, (c, x, z, y, seed) -> {
            // The product is truncated, then wrapped by % length so a product equal to length
            // still gives a valid index; with three props and a hash of 0.7, 2.1 becomes index 2.
            int i = (int) (Noise.hash(seed + 7, x, z) * props.length) % props.length;
            put(c, x, y + 1, z, props[i]);
        });
    }

    /**
     * Resolves the registry object each time it is called, so decor must run after the blocks are
     * registered; the state comes from m_49966_ on the resolved block.
     */
    private static BlockState baseBlock(RegistryObject<Block> block) {
        return block.get().m_49966_();
    }

    /** A buried chamber east of the nave: lit corners, two barrels, and a shaft up to the surface. */
    private void vault(RegionBuilder.Clip chunk) {
        // The vault has a fixed spot: 70 blocks east of the nave centre at z 100.
        int vx = layout.cx + 70;
        int vz = 100;
        // Both the 11-by-11 footprint and the centre column must pass: the box must touch the clip
        // and the centre zone must be open, else nothing is built in this clip.
        if (!chunk.overlaps(vx - 5, vz - 5, vx + 5, vz + 5) || !open(vx, vz)) {
            return;
        }
        // The whole vault hangs off the ground height at its centre column; corner and edge
        // columns do not use their own ground.
        int g = L.groundY(vx, vz);
        // Stops when the centre ground is below 62, so the floor, 6 below the ground, is never
        // under 56.
        if (g < 62) {
            return;     // ground too low to dig into
        }
        // Worked example: ground at 70 gives floor 64 and ceiling 67, a four-layer room, with the
        // shell running from 63 to 68.
        int floor = g - 6;
        int ceil = g - 3;
        // The pit: dig out, then wall, floor and roof the 7x7 chamber.
        for (int x = vx - 4; x <= vx + 4; x++) {
            // The 9-by-9 square around the centre holds the hollow plus a one-block wall ring on
            // each side.
            for (int z = vz - 4; z <= vz + 4; z++) {
                // y runs one below the floor and one above the ceiling, giving the chamber its
                // floor and roof slabs.
                for (int y = floor - 1; y <= ceil + 1; y++) {
                    // Only cells within 3 of the centre in x and z and between floor and ceiling
                    // are hollow, a 7-by-7-by-4 room; every other cell gets a wall block.
                    boolean hollow = Math.abs(x - vx) <= 3 && Math.abs(z - vz) <= 3 && y >= floor && y <= ceil;
                    // Hollow cells get one fixed block and shell cells get a wall block whose
                    // RandomSource comes from rand with the cell's coordinates.
                    put(chunk, x, y, z, hollow ? s(Blocks.f_50016_) : wall(rand(x, y, z)));
                }
            }
        }
        // The shaft starts at the roof layer, overwriting that one roof cell, and stops below the
        // ground; with ground 70 and ceiling 67 it covers 68 and 69.
        for (int y = ceil + 1; y < g; y++) {
            put(chunk, vx, y, vz, s(Blocks.f_50016_));
        }
        // The four corners of the hollow each get a pillar on the floor and a lamp on top of it.
        for (int[] corner : new int[][]{{-3, -3}, {3, -3}, {-3, 3}, {3, 3}}) {
            put(chunk, vx + corner[0], floor, vz + corner[1], pillar());
            put(chunk, vx + corner[0], floor + 1, vz + corner[1], lamp());
        }
        // Barrels go through chunk.barrel directly, which put does not guard, so each needs its
        // own contains check.
        if (chunk.contains(vx, vz + 2)) {
            chunk.barrel(vx, floor, vz + 2, ROOM_LOOT, rand(vx, 3, vz));
        }
        if (chunk.contains(vx - 2, vz + 2)) {
            chunk.barrel(vx - 2, floor, vz + 2, ARENA_LOOT, rand(vx, 4, vz));
        }
        // A lamp on the surface, 2 blocks east of the shaft.
        put(chunk, vx + 2, g + 1, vz, lamp());
    }

    /**
     * An 11-by-11 walled square from 16 to 26 blocks east of the nave centre and from z 56 to 66,
     * with a floor, broken walls and a barrel.
     */
    private void ruin(RegionBuilder.Clip chunk) {
        // A ruined walled enclosure east of the nave.
        int x0 = layout.cx + 16;
        int x1 = layout.cx + 26;
        int z0 = 56;
        int z1 = 66;
        // The test box is one block wider on each side than the square, one more than its walls
        // reach.
        if (!chunk.overlaps(x0 - 1, z0 - 1, x1 + 1, z1 + 1)) {
            return;
        }
        // The per-column contains check lets this loop skip columns outside the clip before
        // reading their ground height.
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (!chunk.contains(x, z)) {
                    continue;
                }
                // Each column uses its own ground, so floor and walls follow the terrain.
                int g = L.groundY(x, z);
                boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                // The + binds before &, so the test is on the parity of x + z; the salt 0 or 1
                // passed to rand alternates by that parity.
                put(chunk, x, g, z, (x + z & 1) == 0 ? wall(rand(x, 0, z)) : wall(rand(x, 1, z)));
                if (!edge) {
                    continue;
                }
                // The doorway is the three west-wall cells within 1 of the middle z, 61, so z 60
                // to 62.
                boolean gate = x == x0 && Math.abs(z - (z0 + z1) / 2) <= 1;      // doorway in the west wall
                for (int y = 1; y <= 5; y++) {
                    // The doorway drops layers 1 to 3, giving a 3-wide, 3-high gap. Elsewhere a
                    // layer above 2 plus (x * 3 + z) % 4 is dropped when a hash falls below 0.6.
                    // Example: x 20, z 56 gives 116 % 4 = 0, so layers 3 to 5 may drop. Java's %
                    // keeps the sign, so -5 gives -1 and layers 2 to 5 may drop.
                    if ((gate && y <= 3) || (y > 2 + (x * 3 + z) % 4 && Noise.hash(110 + y, x, z) < 0.6)) {
                        continue;
                    }
                    put(chunk, x, g + y, z, wall(rand(x, y, z)));
                }
            }
        }
        // A loot barrel near the back wall, with a lamp beside it.
        int bx = (x0 + x1) / 2;
        // The barrel stands at the square's middle x, cx plus 21, two rows in from the back wall
        // at z 64.
        int bz = z1 - 2;
        // The barrel sits one above its column's ground, atop the floor block laid in that column.
        if (chunk.contains(bx, bz)) {
            chunk.barrel(bx, L.groundY(bx, bz) + 1, bz, ROOM_LOOT, rand(bx, 9, bz));
        }
        // The lamp goes one row further back, at z 65, on that column's own ground.
        put(chunk, bx, L.groundY(bx, bz + 1) + 1, bz + 1, lamp());
    }

    private void light(RegionBuilder.Clip chunk) {
        // Spires with a capstone and four lights around the top.
        scatter(chunk, 11, 201, 0.25, 4, (c, x, z, y, seed) -> {
            // Spire height starts at 6 and grows with the hash times 9, truncated: a hash of 0.5
            // gives 6 + 4 = 10.
            int h = 6 + (int) (Noise.hash(seed + 3, x, z) * 9);
            // Every fourth layer uses a second block, banding the shaft.
            for (int i = 1; i <= h; i++) {
                put(c, x, y + i, z, s(i % 4 == 0 ? Blocks.f_50074_ : Blocks.f_50283_));
            }
            // The capstone sits one above the top layer, and the four lights sit at the top layer
            // itself, one step out in each cardinal direction.
            put(c, x, y + h + 1, z, s(Blocks.f_50141_));
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                put(c, x + d[0], y + h, z + d[1], s(Blocks.f_50386_));
            }
        });
        // Frames straddling the nave: two posts and a lintel with a centre block.
        for (int z = 20; z <= 120; z += 20) {
            int cx = layout.cx;
            // Frames stand at z 20, 40, 60, 80, 100 and 120; the box test spans the posts at 5
            // blocks either side of centre plus a margin.
            if (!chunk.overlaps(cx - 6, z - 1, cx + 6, z + 1)) {
                continue;
            }
            // Each post rises 6 blocks above its own column's ground, so on a slope the two posts
            // can top out at different heights.
            for (int y = 1; y <= 6; y++) {
                put(chunk, cx - 5, layout.groundY(cx - 5, z) + y, z, s(Blocks.f_50283_));
                put(chunk, cx + 5, layout.groundY(cx + 5, z) + y, z, s(Blocks.f_50283_));
            }
            // The lintel is set 7 above the ground at the nave centre, not above either post, and
            // only its centre cell uses the second block.
            for (int x = cx - 5; x <= cx + 5; x++) {
                put(chunk, x, layout.groundY(cx, z) + 7, z, s(x == cx ? Blocks.f_50141_ : Blocks.f_50074_));
            }
        }
        // Round checkered platforms with a short post and a cap.
        scatter(chunk, 29, 211, 0.4, 5, (c, x, z, y, seed) -> {
            // The test dx² + dz² ≤ 10 keeps 37 of the 49 cells in the 7-by-7 square, dropping the
            // three cells nearest each corner, for a rounded disc.
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    if (dx * dx + dz * dz <= 10) {
                        put(c, x + dx, y, z + dz, s(((dx + dz) & 1) == 0 ? Blocks.f_50074_ : Blocks.f_50472_));
                    }
                }
            }
            // The platform replaces the ground layer itself; the post above it is 3 high with a
            // cap at 4.
            for (int i = 1; i <= 3; i++) {
                put(c, x, y + i, z, s(Blocks.f_50283_));
            }
            put(c, x, y + 4, z, s(Blocks.f_50141_));
        });
    }

    private void shadow(RegionBuilder.Clip chunk) {
        // Gnarled trunks with three short branches near the top.
        scatter(chunk, 8, 221, 0.3, 4, (c, x, z, y, seed) -> {
            // Trunks are 4 plus the hash times 5 tall, so a hash of 0.8 gives 8.
            int h = 4 + (int) (Noise.hash(seed + 3, x, z) * 5);
            for (int i = 1; i <= h; i++) {
                put(c, x, y + i, z, s(Blocks.f_50004_));
            }
            // Each branch takes its own hash (seed + 4, + 5, + 6) as an angle, and each sits one
            // layer lower than the one before, starting one below the trunk top.
            for (int i = 0; i < 3; i++) {
                double a = Noise.hash(seed + 4 + i, x, z) * Math.PI * 2;
                // The tip lies 2 blocks out, rounded: an angle of 0 gives lx = x + 2, lz = z.
                int lx = x + (int) Math.round(Math.cos(a) * 2);
                int lz = z + (int) Math.round(Math.sin(a) * 2);
                int ly = y + h - 1 - i;
                // A joint block halfway between trunk and tip, with integer division truncating
                // toward zero, sits on the branch layer and the tip sits one higher; for angle 0
                // the joint is x + 1 and the tip x + 2.
                put(c, (x + lx) / 2, ly, (z + lz) / 2, s(Blocks.f_50004_));
                put(c, lx, ly + 1, lz, s(Blocks.f_50004_));
            }
        });
        // Posts, thick at the base, topped with a lamp.
        scatter(chunk, 17, 231, 0.3, 3, (c, x, z, y, seed) -> {
            // Post height is 7 plus the hash times 6.
            int h = 7 + (int) (Noise.hash(seed + 3, x, z) * 6);
            for (int i = 1; i <= h; i++) {
                // Below half height the loops run -1 to 1, a 3-by-3 section. Above it they run -1
                // to 0, a 2-by-2 section on the -x, -z side, not centred. Example: with h 10,
                // layers 1 to 4 are 3-by-3 and 5 to 10 are 2-by-2.
                for (int dx = -1; dx <= (i < h / 2 ? 1 : 0); dx++) {
                    for (int dz = -1; dz <= (i < h / 2 ? 1 : 0); dz++) {
                        // Every fifth layer uses the second block.
                        put(c, x + dx, y + i, z + dz, s(i % 5 == 0 ? Blocks.f_50723_ : Blocks.f_50080_));
                    }
                }
            }
            // The lamp caps the post one layer above its top.
            put(c, x, y + h + 1, z, s(Blocks.f_50682_));
        });
        // Ground patches with the odd growth on top.
        scatter(chunk, 13, 241, 0.4, 3, (c, x, z, y, seed) -> {
            // dx² + dz² ≤ 5 keeps 21 of the 25 cells of the 5-by-5 square, dropping the four
            // corners.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (dx * dx + dz * dz <= 5) {
                        // The patch replaces the ground layer; each cell has its own hash, and
                        // only those under 0.08 get a growth on top.
                        put(c, x + dx, y, z + dz, s(Blocks.f_220855_));
                        if (Noise.hash(seed + 5, x + dx, z + dz) < 0.08) {
                            put(c, x + dx, y + 1, z + dz, s(Blocks.f_152500_));
                        }
                    }
                }
            }
        });
    }

    private void divine(RegionBuilder.Clip chunk) {
        // Columns with a wide capital and a light on top.
        scatter(chunk, 10, 251, 0.3, 3, (c, x, z, y, seed) -> {
            // Column height is 7 plus the hash times 4.
            int h = 7 + (int) (Noise.hash(seed + 3, x, z) * 4);
            for (int i = 1; i <= h; i++) {
                put(c, x, y + i, z, s(Blocks.f_50283_));
            }
            // The 3-by-3 capital is one layer above the shaft and the light one above that.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    put(c, x + dx, y + h + 1, z + dz, s(Blocks.f_50074_));
                }
            }
            put(c, x, y + h + 2, z, s(Blocks.f_50386_));
        });
        // A plinth with a central column and wings on either side.
        scatter(chunk, 21, 261, 0.35, 5, (c, x, z, y, seed) -> {
            // The 3-by-3 plinth sits on the ground at y + 1; the shaft fills 2 to 5, then one
            // block at 6 and another at 7.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    put(c, x + dx, y + 1, z + dz, s(Blocks.f_50281_));
                }
            }
            for (int i = 2; i <= 5; i++) {
                put(c, x, y + i, z, s(Blocks.f_50472_));
            }
            put(c, x, y + 6, z, s(Blocks.f_50282_));
            put(c, x, y + 7, z, s(Blocks.f_50074_));
            // Wings extend 1 to 3 blocks either side in x. Each wing cell fills layers 3 to 6,
            // except the outermost, where the upper bound is 5, so the wing steps down at its tip.
            for (int dir : new int[]{-1, 1}) {
                for (int i = 1; i <= 3; i++) {
                    for (int dy = 3; dy <= 6 - (i == 3 ? 1 : 0); dy++) {
                        put(c, x + dir * i, y + dy, z, s(Blocks.f_50147_));
                    }
                }
            }
        });
        // Scattered plants in the garden zone.
        scatter(chunk, 4, 271, 0.5, 1, (c, x, z, y, seed) -> {
            // The grid is dense (spacing 4), but only sites in the garden zone are painted; others
            // return without placing anything.
            if (!layout.zone(x, z).equals("garden")) {
                return;
            }
            // The hash is split at 0.25, 0.5 and 0.75 to pick one of four plants.
            double r = Noise.hash(seed + 3, x, z);
            put(c, x, y + 1, z, s(r < 0.25 ? Blocks.f_50120_ : r < 0.5 ? Blocks.f_50115_ : r < 0.75 ? Blocks.f_50118_ : Blocks.f_50071_));
        });
    }

    private void demonic(RegionBuilder.Clip chunk) {
        // Spikes, wide at the base, with a different tip block.
        scatter(chunk, 9, 281, 0.32, 4, (c, x, z, y, seed) -> {
            // Spike height is 5 plus the hash times 6.
            int h = 5 + (int) (Noise.hash(seed + 3, x, z) * 6);
            for (int i = 1; i <= h; i++) {
                // Layers below a third of the height are 3-by-3, the rest a single block; for h 9
                // that is layers 1 and 2.
                int w = i < h / 3 ? 1 : 0;
                for (int dx = -w; dx <= w; dx++) {
                    for (int dz = -w; dz <= w; dz++) {
                        // Only the top layer, i equal to h, uses the tip block.
                        put(c, x + dx, y + i, z + dz, s(i == h ? Blocks.f_50723_ : Blocks.f_50080_));
                    }
                }
            }
        });
        // Short stacked posts.
        scatter(chunk, 15, 291, 0.4, 2, (c, x, z, y, seed) -> {
            // Each post is a fixed four-block stack: two of one block, then two single different
            // blocks.
            put(c, x, y + 1, z, s(Blocks.f_50198_));
            put(c, x, y + 2, z, s(Blocks.f_50198_));
            put(c, x, y + 3, z, s(Blocks.f_50450_));
            put(c, x, y + 4, z, s(Blocks.f_50083_));
        });
        // Pairs of posts across the nave, leaning inward near the top.
        for (int z = 20; z <= 120; z += 25) {
            int cx = layout.cx;
            if (!chunk.overlaps(cx - 6, z - 1, cx + 6, z + 1)) {
                continue;
            }
            // Pairs stand at z 20, 45, 70, 95 and 120, each 5 blocks from the nave centre.
            for (int sgn : new int[]{-1, 1}) {
                for (int y = 1; y <= 8; y++) {
                    // From layer 6 up each post steps one block toward the centre, so the tops
                    // lean in; the ground height is still read from the unshifted column. Layer 8
                    // uses a tip block.
                    put(chunk, cx + sgn * 5 - sgn * (y > 5 ? 1 : 0), layout.groundY(cx + sgn * 5, z) + y, z,
                            s(y == 8 ? Blocks.f_50723_ : Blocks.f_50137_));
                }
            }
        }
    }

    private void frost(RegionBuilder.Clip chunk) {
        // Pillars, wide at the base, with a different block near the tip.
        scatter(chunk, 11, 401, 0.34, 3, (c, x, z, y, seed) -> {
            // Pillar height is 6 plus the hash times 9.
            int h = 6 + (int) (Noise.hash(seed + 3, x, z) * 9);
            for (int i = 1; i <= h; i++) {
                // As with the spikes, layers below a third of the height are 3-by-3 and the rest
                // one block wide.
                int r = i < h / 3 ? 1 : 0;
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // The top three layers, i above h - 3, use a second block.
                        put(c, x + dx, y + i, z + dz, i > h - 3 ? s(Blocks.f_50568_) : s(Blocks.f_50354_));
                    }
                }
            }
        });
        // Low mounds.
        scatter(chunk, 9, 411, 0.45, 3, (c, x, z, y, seed) -> {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // Cells with d2 ≤ 5 (21 of the 5-by-5) form the first layer, and cells with d2
                    // ≤ 1 (the centre and its four neighbours) add a second.
                    int d2 = dx * dx + dz * dz;
                    if (d2 <= 5) {
                        put(c, x + dx, y + 1, z + dz, s(Blocks.f_50127_));
                        if (d2 <= 1) {
                            put(c, x + dx, y + 2, z + dz, s(Blocks.f_50127_));
                        }
                    }
                }
            }
        });
        // Lamp posts flanking the nave.
        for (int z = 20; z <= 130; z += 14) {
            // Posts stand every 14 from z 20 through 118, eight pairs, 5 blocks either side of the
            // centre.
            int cx = layout.cx;
            if (!chunk.overlaps(cx - 6, z - 1, cx + 6, z + 1)) {
                continue;
            }
            for (int sgn : new int[]{-1, 1}) {
                int px = cx + sgn * 5;
                // Each post stands on its own column's ground: four shaft blocks and a light at
                // the fifth layer.
                int gy = layout.groundY(px, z);
                for (int y = 1; y <= 4; y++) {
                    put(chunk, px, gy + y, z, s(Blocks.f_50354_));
                }
                put(chunk, px, gy + 5, z, s(Blocks.f_50386_));
            }
        }
    }

    private void wild(RegionBuilder.Clip chunk) {
        // Broad trees: two-by-two trunks under a rounded canopy.
        scatter(chunk, 12, 601, 0.45, 5, (c, x, z, y, seed) -> {
            // Trunk height is 9 plus the hash times 6; the trunk fills x..x + 1 and z..z + 1.
            int h = 9 + (int) (Noise.hash(seed + 3, x, z) * 6);
            for (int i = 1; i <= h; i++) {
                for (int dx = 0; dx <= 1; dx++) {
                    for (int dz = 0; dz <= 1; dz++) {
                        put(c, x + dx, y + i, z + dz, s(Blocks.f_49999_));
                    }
                }
            }
            // The canopy box spans -4 to 5 so it is symmetric around the trunk's centre at x +
            // 0.5, z + 0.5.
            for (int dx = -4; dx <= 5; dx++) {
                for (int dz = -4; dz <= 5; dz++) {
                    for (int dy = 0; dy <= 3; dy++) {
                        // Each layer up adds 0.9 to the distance, so the 4.6 cutoff narrows the
                        // canopy from a radius under 4.6 at dy 0 to under 1.9 at dy 3.
                        double d = Math.hypot(dx - 0.5, dz - 0.5) + dy * 0.9;
                        // the canopy leaves the trunk's top two layers clear
                        if (d < 4.6 && (dx < 0 || dx > 1 || dz < 0 || dz > 1 || dy >= 2)) {
                            // Canopy layers run from one below the trunk top, y + h - 1, up to y +
                            // h + 2.
                            put(c, x + dx, y + h - 1 + dy, z + dz, s(Blocks.f_50050_));
                        }
                    }
                }
            }
        });
        // Banded posts with a light on top.
        scatter(chunk, 14, 611, 0.4, 3, (c, x, z, y, seed) -> {
            // This post uses seed + 5 for its height, 3 plus the hash times 3, and alternates two
            // blocks by layer.
            int h = 3 + (int) (Noise.hash(seed + 5, x, z) * 3);
            for (int i = 1; i <= h; i++) {
                put(c, x, y + i, z, i % 2 == 0 ? s(Blocks.f_50079_) : s(Blocks.f_50223_));
            }
            put(c, x, y + h + 1, z, s(Blocks.f_50701_));
        });
        // Square patches with a different centre block.
        scatter(chunk, 18, 621, 0.35, 3, (c, x, z, y, seed) -> {
            // A 3-by-3 of one block at y + 1, after which the centre cell is written again with a
            // second block.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    put(c, x + dx, y + 1, z + dz, s(Blocks.f_50685_));
                }
            }
            put(c, x, y + 1, z, s(Blocks.f_152544_));
        });
        // Lamp posts flanking the nave.
        for (int z = 20; z <= 130; z += 14) {
            // Same lamp-post rows as frost, with this kind's post and light blocks.
            int cx = layout.cx;
            if (!chunk.overlaps(cx - 6, z - 1, cx + 6, z + 1)) {
                continue;
            }
            for (int sgn : new int[]{-1, 1}) {
                int px = cx + sgn * 5;
                int gy = layout.groundY(px, z);
                for (int y = 1; y <= 4; y++) {
                    put(chunk, px, gy + y, z, s(Blocks.f_50132_));
                }
                put(chunk, px, gy + 5, z, s(Blocks.f_50681_));
            }
        }
    }

    private void crystal(RegionBuilder.Clip chunk) {
        // Columns on a square base, tipped with a cluster.
        scatter(chunk, 11, 701, 0.5, 3, (c, x, z, y, seed) -> {
            // Column height is 5 plus the hash times 8.
            int h = 5 + (int) (Noise.hash(seed + 3, x, z) * 8);
            // The 3-by-3 base is laid first at y + 1; the shaft loop below then writes its own
            // block into the base's centre cell.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    put(c, x + dx, y + 1, z + dz, s(Blocks.f_152497_));
                }
            }
            for (int i = 1; i <= h; i++) {
                put(c, x, y + i, z, s(Blocks.f_152490_));
            }
            // The cluster tops the column one above its last shaft block.
            put(c, x, y + h + 1, z, s(Blocks.f_152492_));
        });
        // Layered hollow domes with a low opening on one side and a cluster inside.
        scatter(chunk, 20, 711, 0.3, 5, (c, x, z, y, seed) -> {
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -4; dz <= 4; dz++) {
                    for (int dy = 0; dy <= 4; dy++) {
                        // Cells with a distance over 4.3 or at most 1.7 are skipped, leaving a
                        // shell around a hollow core.
                        double d = Math.sqrt(dx * dx + dz * dz + dy * dy);
                        // The extra skip clears dx 0, dz below 0, dy up to 2: a one-wide,
                        // three-high slot toward -z as the entrance.
                        if (d > 4.3 || d <= 1.7 || (dz < 0 && dx == 0 && dy <= 2)) {
                            continue;
                        }
                        // The shell is banded by distance: above 3.3 the outer block, above 2.5
                        // the middle, the rest the inner.
                        put(c, x + dx, y + 1 + dy, z + dz, d > 3.3 ? s(Blocks.f_152597_) : d > 2.5 ? s(Blocks.f_152497_) : s(Blocks.f_152490_));
                    }
                }
            }
            // The cluster stands in the hollow core at the centre of the dome floor.
            put(c, x, y + 1, z, s(Blocks.f_152492_));
        });
        // The realm's own lanterns.
        for (int z = 20; z <= 130; z += 14) {
            // Same lamp-post rows as frost, with this kind's post and light blocks.
            int cx = layout.cx;
            if (!chunk.overlaps(cx - 6, z - 1, cx + 6, z + 1)) {
                continue;
            }
            for (int sgn : new int[]{-1, 1}) {
                int px = cx + sgn * 5;
                int gy = layout.groundY(px, z);
                for (int y = 1; y <= 4; y++) {
                    put(chunk, px, gy + y, z, s(Blocks.f_152497_));
                }
                put(chunk, px, gy + 5, z, s(Blocks.f_50386_));
            }
        }
    }

    private void stone(RegionBuilder.Clip chunk) {
        // Columns on a square base with a lamp on top.
        scatter(chunk, 14, 801, 0.4, 3, (c, x, z, y, seed) -> {
            // Column height is 6 plus the hash times 5, with a 3-by-3 base at y + 1 and the shaft
            // from layer 2.
            int h = 6 + (int) (Noise.hash(seed + 3, x, z) * 5);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    put(c, x + dx, y + 1, z + dz, s(Blocks.f_152589_));
                }
            }
            for (int i = 2; i <= h; i++) {
                // Every third shaft layer uses a second block.
                put(c, x, y + i, z, s(i % 3 == 0 ? Blocks.f_152593_ : Blocks.f_152555_));
            }
            put(c, x, y + h + 1, z, s(Blocks.f_50681_));
        });
        // Round platforms with a different core and a block at either end.
        scatter(chunk, 20, 811, 0.32, 4, (c, x, z, y, seed) -> {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // d2 ≤ 6 keeps the 21 cells of the 5-by-5 square without its corners; the nine
                    // cells with d2 ≤ 2 form the 3-by-3 core.
                    int d2 = dx * dx + dz * dz;
                    if (d2 > 6) {
                        continue;
                    }
                    put(c, x + dx, y + 1, z + dz, d2 > 2 ? s(Blocks.f_152589_) : s(Blocks.f_50450_));
                }
            }
            // One block stands at each x end of the platform, on top of it.
            put(c, x + 2, y + 2, z, s(Blocks.f_50322_));
            put(c, x - 2, y + 2, z, s(Blocks.f_50183_));
        });
        // Small two-by-two ore clusters.
        scatter(chunk, 9, 821, 0.4, 2, (c, x, z, y, seed) -> {
            // One hash picks the ore block for the whole cluster: under 0.6 the first, else the
            // second.
            BlockState ore = Noise.hash(seed + 4, x, z) < 0.6 ? s(Blocks.f_152468_) : s(Blocks.f_152467_);
            for (int dx = 0; dx <= 1; dx++) {
                for (int dz = 0; dz <= 1; dz++) {
                    for (int dy = 1; dy <= 2; dy++) {
                        // The 2-by-2-by-2 cluster has dx + dz + dy from 1 to 4; only a sum of 3
                        // hits % 3 == 0, three of the eight cells, which take a third block.
                        put(c, x + dx, y + dy, z + dz, (dx + dz + dy) % 3 == 0 ? s(Blocks.f_152550_) : ore);
                    }
                }
            }
        });
        // The realm's own lanterns.
        for (int z = 20; z <= 130; z += 14) {
            // Same lamp-post rows as frost, with this kind's post and light blocks.
            int cx = layout.cx;
            if (!chunk.overlaps(cx - 6, z - 1, cx + 6, z + 1)) {
                continue;
            }
            for (int sgn : new int[]{-1, 1}) {
                int px = cx + sgn * 5;
                int gy = layout.groundY(px, z);
                for (int y = 1; y <= 4; y++) {
                    put(chunk, px, gy + y, z, s(Blocks.f_152558_));
                }
                put(chunk, px, gy + 5, z, s(Blocks.f_50681_));
            }
        }
    }

    private void throne(RegionBuilder.Clip chunk) {
        // Posts on a partial base, some with a side block at the top.
        scatter(chunk, 12, 901, 0.42, 3, (c, x, z, y, seed) -> {
            // Post height is 4 plus the hash times 6; a second hash under 0.5 adds a block beside
            // the top on the +x side.
            int h = 4 + (int) (Noise.hash(seed + 3, x, z) * 6);
            for (int i = 1; i <= h; i++) {
                put(c, x, y + i, z, s(Blocks.f_50441_));
            }
            if (Noise.hash(seed + 5, x, z) < 0.5) {
                put(c, x + 1, y + h, z, s(Blocks.f_50441_));
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Java's % keeps the sign, so odd sums give 1 or -1 and always pass: the four
                    // side cells are always set. The centre and corners have even sums and are set
                    // only when their own hash is under 0.4.
                    if ((dx + dz) % 2 != 0 || Noise.hash(seed + 6, x + dx, z + dz) < 0.4) {
                        put(c, x + dx, y + 1, z + dz, s(Blocks.f_50443_));
                    }
                }
            }
        });
        // Floating checkered platforms with a block below and a cluster on top.
        scatter(chunk, 15, 911, 0.4, 3, (c, x, z, y, seed) -> {
            // The platform floats 9 plus up to the hash times 5 above the ground, with nothing
            // joining it to the ground.
            int top = y + 9 + (int) (Noise.hash(seed + 3, x, z) * 5);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Even dx + dz (the centre and corners) take the first block and odd the
                    // second, a checker pattern.
                    put(c, x + dx, top, z + dz, (dx + dz) % 2 == 0 ? s(Blocks.f_50080_) : s(Blocks.f_50723_));
                }
            }
            // One block under the centre and a cluster on top of it.
            put(c, x, top - 1, z, s(Blocks.f_152490_));
            put(c, x, top + 1, z, s(Blocks.f_152492_));
        });
        // Stepped platforms with corner blocks.
        scatter(chunk, 24, 921, 0.3, 4, (c, x, z, y, seed) -> {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // A 5-by-5 at y + 1, a 3-by-3 at y + 2 above it, then the four outer corners
                    // at y + 2 with a third block, at the same height as the inner step.
                    put(c, x + dx, y + 1, z + dz, s(Blocks.f_50492_));
                }
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    put(c, x + dx, y + 2, z + dz, s(Blocks.f_50443_));
                }
            }
            for (int sx : new int[]{-2, 2}) {
                for (int sz : new int[]{-2, 2}) {
                    put(c, x + sx, y + 2, z + sz, s(Blocks.f_50489_));
                }
            }
        });
        // The realm's own lanterns.
        for (int z = 20; z <= 130; z += 14) {
            // Same lamp-post rows as frost, with this kind's post and light blocks.
            int cx = layout.cx;
            if (!chunk.overlaps(cx - 6, z - 1, cx + 6, z + 1)) {
                continue;
            }
            for (int sgn : new int[]{-1, 1}) {
                int px = cx + sgn * 5;
                int gy = layout.groundY(px, z);
                for (int y = 1; y <= 4; y++) {
                    put(chunk, px, gy + y, z, s(Blocks.f_50441_));
                }
                put(chunk, px, gy + 5, z, s(Blocks.f_50682_));
            }
        }
    }

    private void dragon(RegionBuilder.Clip chunk) {
        // Arches of two curved ribs meeting over the middle.
        scatter(chunk, 14, 501, 0.4, 5, (c, x, z, y, seed) -> {
            // Each rib starts 3 from the centre and moves in by i * i / 12, truncated: 0 for i 0
            // to 3, then 1, 2 and 3 for i 4, 5 and 6. At i 6 both ribs reach x at y + 7.
            for (int i = 0; i <= 6; i++) {
                int lean = i * i / 12;
                put(c, x - 3 + lean, y + 1 + i, z, s(Blocks.f_50453_));
                put(c, x + 3 - lean, y + 1 + i, z, s(Blocks.f_50453_));
            }
            // The keystone is written at the cell where both ribs meet at the top.
            put(c, x, y + 7, z, s(Blocks.f_50453_));
        });
        // Round floor discs with a ringed edge and a centre block.
        scatter(chunk, 16, 511, 0.4, 5, (c, x, z, y, seed) -> {
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    // d2 ≤ 10 keeps 37 cells of the 7-by-7; those with d2 above 5 form the edge
                    // ring, the rest the inner disc.
                    int d2 = dx * dx + dz * dz;
                    if (d2 <= 10) {
                        put(c, x + dx, y + 1, z + dz, d2 > 5 ? s(Blocks.f_50137_) : s(Blocks.f_50706_));
                    }
                }
            }
            // The centre cell of the disc is then written again with a third block.
            put(c, x, y + 1, z, s(Blocks.f_50074_));
        });
        // A sunk centre block ringed by four short posts.
        scatter(chunk, 20, 521, 0.3, 3, (c, x, z, y, seed) -> {
            // The centre block replaces the ground layer; the posts stand on the four side cells
            // only, where |dx| + |dz| is 1, each 3 high.
            put(c, x, y, z, s(Blocks.f_50450_));
            for (int i = 1; i <= 3; i++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (Math.abs(dx) + Math.abs(dz) == 1) {
                            put(c, x + dx, y + i, z + dz, s(Blocks.f_50137_));
                        }
                    }
                }
            }
        });
        // The realm's own lanterns.
        for (int z = 20; z <= 130; z += 14) {
            // Same lamp-post rows as frost, with this kind's post and light blocks.
            int cx = layout.cx;
            if (!chunk.overlaps(cx - 6, z - 1, cx + 6, z + 1)) {
                continue;
            }
            for (int sgn : new int[]{-1, 1}) {
                int px = cx + sgn * 5;
                int gy = layout.groundY(px, z);
                for (int y = 1; y <= 4; y++) {
                    put(chunk, px, gy + y, z, s(Blocks.f_50740_));
                }
                put(chunk, px, gy + 5, z, s(Blocks.f_50681_));
            }
        }
    }

    private void abyss(RegionBuilder.Clip chunk) {
        // Pillars, thicker in the lower half, tipped with a cluster.
        scatter(chunk, 10, 301, 0.34, 3, (c, x, z, y, seed) -> {
            // Pillar height is 6 plus the hash times 8.
            int h = 6 + (int) (Noise.hash(seed + 3, x, z) * 8);
            for (int i = 1; i <= h; i++) {
                // Below half height the section is 2-by-2 toward +x, +z; above it, one block.
                for (int dx = 0; dx <= (i < h / 2 ? 1 : 0); dx++) {
                    for (int dz = 0; dz <= (i < h / 2 ? 1 : 0); dz++) {
                        put(c, x + dx, y + i, z + dz, s(Blocks.f_50735_));
                    }
                }
            }
            // A cluster caps the pillar one above its top.
            put(c, x, y + h + 1, z, s(Blocks.f_152492_));
        });
        // Pits with a rim at ground level and a floor three blocks down.
        scatter(chunk, 18, 311, 0.4, 4, (c, x, z, y, seed) -> {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // d2 ≤ 5 keeps 21 cells of the 5-by-5 square.
                    int d2 = dx * dx + dz * dz;
                    if (d2 > 5) {
                        continue;
                    }
                    // Each kept column is written from the ground layer down three. At dy 0 the
                    // ring cells (d2 above 2) get the rim block while the inner 3-by-3 is
                    // hollowed; dy -3 gets the floor block; the layers between are hollowed.
                    for (int dy = 0; dy >= -3; dy--) {
                        put(c, x + dx, y + dy, z + dz, d2 > 2 && dy == 0 ? s(Blocks.f_50723_) : dy == -3 ? s(Blocks.f_152490_) : s(Blocks.f_50016_));
                    }
                }
            }
        });
        // Lamp posts flanking the nave.
        for (int z = 20; z <= 130; z += 14) {
            // Same lamp-post rows as frost, with this kind's post and light blocks.
            int cx = layout.cx;
            if (!chunk.overlaps(cx - 6, z - 1, cx + 6, z + 1)) {
                continue;
            }
            for (int sgn : new int[]{-1, 1}) {
                int px = cx + sgn * 5;
                int gy = layout.groundY(px, z);
                for (int y = 1; y <= 4; y++) {
                    put(chunk, px, gy + y, z, s(Blocks.f_50740_));
                }
                put(chunk, px, gy + 5, z, s(Blocks.f_50682_));
            }
        }
    }

    private void atlantis(RegionBuilder.Clip chunk) {
        // Banded towers with a wide cap and a light on top.
        scatter(chunk, 10, 301, 0.3, 3, (c, x, z, y, seed) -> {
            // Tower height is 6 plus the hash times 6, every fourth layer a second block.
            int h = 6 + (int) (Noise.hash(seed + 3, x, z) * 6);
            for (int i = 1; i <= h; i++) {
                put(c, x, y + i, z, s(i % 4 == 0 ? Blocks.f_50379_ : Blocks.f_50378_));
            }
            // A 3-by-3 cap at h + 1 and a light at h + 2.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    put(c, x + dx, y + h + 1, z + dz, s(Blocks.f_50384_));
                }
            }
            put(c, x, y + h + 2, z, s(Blocks.f_50386_));
        });
        // Reef growths of one block type each, kept to the reef zone.
        scatter(chunk, 7, 311, 0.35, 3, (c, x, z, y, seed) -> {
            // The spacing-7 grid is filtered to the reef zone; other sites return without placing
            // anything.
            if (!layout.zone(x, z).equals("reef")) {
                return;
            }
            // Each growth is one block type, picked by the seed + 4 hash, and grows 3 plus the
            // hash times 7 tall.
            int h = 3 + (int) (Noise.hash(seed + 3, x, z) * 7);
            Block[] mix = {Blocks.f_50293_, Blocks.f_50289_, Blocks.f_50296_, Blocks.f_50290_};
            BlockState state = s(mix[(int) (Noise.hash(seed + 4, x, z) * 4)]);
            for (int i = 1; i <= h; i++) {
                put(c, x, y + i, z, state);
                // Below half height the growth also fills the +x and +z neighbours, an L-shaped
                // thickening.
                if (i < h / 2) {
                    put(c, x + 1, y + i, z, state);
                    put(c, x, y + i, z + 1, state);
                }
            }
        });
        // Frames straddling the nave with lights set in the lintel.
        for (int z = 20; z <= 120; z += 20) {
            // Frames at z 20 to 120 every 20, with posts 7 high at 5 blocks either side of the
            // centre.
            int cx = layout.cx;
            if (!chunk.overlaps(cx - 6, z - 1, cx + 6, z + 1)) {
                continue;
            }
            for (int y = 1; y <= 7; y++) {
                put(chunk, cx - 5, layout.groundY(cx - 5, z) + y, z, s(Blocks.f_50378_));
                put(chunk, cx + 5, layout.groundY(cx + 5, z) + y, z, s(Blocks.f_50378_));
            }
            for (int x = cx - 5; x <= cx + 5; x++) {
                // The lintel sits 8 above the centre's ground. Lights go where absolute x is a
                // multiple of 3, so their spacing along the lintel shifts with cx.
                put(chunk, x, layout.groundY(cx, z) + 8, z, s(x % 3 == 0 ? Blocks.f_50386_ : Blocks.f_50074_));
            }
        }
    }

    private void vesper(RegionBuilder.Clip chunk) {
        // Trunks with three short branches, in the forest zone.
        scatter(chunk, 7, 321, 0.3, 4, (c, x, z, y, seed) -> {
            // Trunks only grow in the forest zone and use the same branch layout as shadow's
            // trunks.
            if (!layout.zone(x, z).equals("forest")) {
                return;
            }
            int h = 5 + (int) (Noise.hash(seed + 3, x, z) * 5);
            for (int i = 1; i <= h; i++) {
                put(c, x, y + i, z, s(Blocks.f_50000_));
            }
            for (int i = 0; i < 3; i++) {
                double a = Noise.hash(seed + 4 + i, x, z) * Math.PI * 2;
                int lx = x + (int) Math.round(Math.cos(a) * 2);
                int lz = z + (int) Math.round(Math.sin(a) * 2);
                int ly = y + h - 1 - i;
                put(c, (x + lx) / 2, ly, (z + lz) / 2, s(Blocks.f_50000_));
                put(c, lx, ly + 1, lz, s(Blocks.f_50000_));
            }
        });
        // Posts and low growths on the moor, in a grid between two walls.
        scatter(chunk, 19, 331, 0.4, 7, (c, x, z, y, seed) -> {
            // Only moor sites are painted; clear is 7 because the walls reach 6 from the site.
            if (!layout.zone(x, z).equals("moor")) {
                return;
            }
            // The grid runs i -5 to 5 and k -4 to 4 in steps of 2, 6 by 5, thirty spots, each on
            // its own ground.
            for (int i = -5; i <= 5; i += 2) {
                for (int k = -4; k <= 4; k += 2) {
                    double lu = Noise.hash(seed + 5, x + i, z + k);
                    int gy = L.groundY(x + i, z + k);
                    // A hash under 0.4 gives a two-high post with side blocks either side in x on
                    // its top; 0.4 up to 0.7 a single low block; otherwise nothing.
                    if (lu < 0.4) {
                        put(c, x + i, gy + 1, z + k, s(Blocks.f_50274_));
                        put(c, x + i, gy + 2, z + k, s(Blocks.f_50274_));
                        put(c, x + i + 1, gy + 2, z + k, s(Blocks.f_50411_));
                        put(c, x + i - 1, gy + 2, z + k, s(Blocks.f_50411_));
                    } else if (lu < 0.7) {
                        put(c, x + i, gy + 1, z + k, s(Blocks.f_50411_));
                    }
                }
            }
            // Two low walls bounding the patch.
            for (int i = -6; i <= 6; i++) {
                // The walls run 13 long in x at z - 6 and z + 6, each block one above its own
                // column's ground.
                put(c, x + i, L.groundY(x + i, z - 6) + 1, z - 6, s(Blocks.f_50183_));
                put(c, x + i, L.groundY(x + i, z + 6) + 1, z + 6, s(Blocks.f_50183_));
            }
        });
        // A ruined gatehouse across the nave: two towers and an arched passage.
        int cx = layout.cx;
        // The gatehouse spans 22 either side of the nave centre in x and rows z 28 to 32; the box
        // test adds 2 in x and 1 in z.
        int gz = 30;
        if (chunk.overlaps(cx - 24, gz - 3, cx + 24, gz + 3)) {
            for (int x = cx - 22; x <= cx + 22; x++) {
                for (int z = gz - 2; z <= gz + 2; z++) {
                    int gy = layout.groundY(x, z);
                    // Columns 8 to 12 from the centre in x form the towers, 16 high; the rest of
                    // the span is 9 high.
                    int adx = Math.abs(x - cx);
                    boolean tower = adx >= 8 && adx <= 12;
                    boolean arch = adx <= 3;
                    int h = tower ? 16 : 9;
                    for (int y = 1; y <= h; y++) {
                        // The arch clears the middle seven columns up to layer 6, except layer 6
                        // at 3 out, which forms the spring of the arch.
                        if (arch && y <= 6 && !(y == 6 && adx == 3)) {
                            continue;
                        }
                        // On the two outer z rows of the wall, above layer 7, alternate cells by x
                        // + z parity are skipped, giving crenels on the top layers.
                        if (!tower && Math.abs(z - gz) == 2 && y > 7 && ((x + z) & 1) == 0) {
                            continue;
                        }
                        // The inner three z rows of the wall lose their top layer, so the parapet
                        // stands one block above them.
                        if (!tower && Math.abs(z - gz) < 2 && y == h) {
                            continue;
                        }
                        // A hash under 0.04 skips about that share of cells as random gaps.
                        if (Noise.hash(340 + y, x, z) < 0.04) {
                            continue;
                        }
                        put(chunk, x, gy + y, z, wall(rand(x, y, z)));
                    }
                }
            }
            // top lanterns on the two standing towers
            for (int sgn : new int[]{-1, 1}) {
                // The lanterns sit at 10 from the centre, in the towers' middle columns, 17 above
                // the ground at the centre, one above the tower top only where that ground
                // matches.
                put(chunk, cx + sgn * 10, layout.groundY(cx, gz) + 17, gz, s(Blocks.f_50681_));
            }
        }
    }

    private void oasis(RegionBuilder.Clip chunk) {
        // Leaning palms, sparse on the dunes.
        scatter(chunk, 11, 1001, 0.5, 6, (c, x, z, y, seed) -> {
            // On dune ground a palm survives only when its seed + 7 hash is at most 0.22;
            // elsewhere every kept site gets one.
            if (layout.zone(x, z).equals("dune") && Noise.hash(seed + 7, x, z) > 0.22) {
                return;
            }
            int h = 6 + (int) (Noise.hash(seed + 3, x, z) * 5);
            // The lean is ±1 in x and -1 or 0 in z, each from its own hash.
            int lx = Noise.hash(seed + 4, x, z) < 0.5 ? -1 : 1;
            int lz = Noise.hash(seed + 5, x, z) < 0.5 ? -1 : 0;
            palm(c, x, y, z, h, lx, lz);
        });
        // Water holes cut down to the lowest nearby ground, ringed by a border, with a palm on each side.
        scatter(chunk, 24, 1011, 0.4, 11, (c, x, z, y, seed) -> {
            // flat is the lowest ground in the 11-by-11 square, so the water level never stands
            // above any ground in that square.
            int flat = Integer.MAX_VALUE;
            for (int dx = -5; dx <= 5; dx++) {
                for (int dz = -5; dz <= 5; dz++) {
                    flat = Math.min(flat, layout.groundY(x + dx, z + dz));
                }
            }
            for (int dx = -5; dx <= 5; dx++) {
                for (int dz = -5; dz <= 5; dz++) {
                    double d = Math.sqrt(dx * dx + dz * dz);
                    int gy = layout.groundY(x + dx, z + dz);
                    // Within 3.4 of the centre, from flat + 1 up to one above the column's ground
                    // is hollowed, then the flat layer gets the water block. Example: ground 70
                    // and flat 67 hollow 68 to 71.
                    if (d <= 3.4) {
                        for (int by = flat + 1; by <= gy + 1; by++) {
                            put(c, x + dx, by, z + dz, s(Blocks.f_50016_));
                        }
                        put(c, x + dx, flat, z + dz, s(Blocks.f_49990_));
                        // Within 2.2 the layer below flat gets the block too, deepening the
                        // middle.
                        if (d <= 2.2) {
                            put(c, x + dx, flat - 1, z + dz, s(Blocks.f_49990_));
                        }
                    } else if (d <= 5.2) {
                        put(c, x + dx, gy, z + dz, s(Blocks.f_50440_));
                        if (Noise.hash(seed + 6, x + dx, z + dz) < 0.35) {
                            put(c, x + dx, gy + 1, z + dz, s(Blocks.f_50034_));
                        }
                    }
                }
            }
            // Two palms stand 5 out on either side, on their own ground, leaning away from the
            // hole.
            palm(c, x + 5, layout.groundY(x + 5, z), z, 7 + (int) (Noise.hash(seed + 3, x, z) * 3), 1, 0);
            palm(c, x - 5, layout.groundY(x - 5, z + 1), z + 1, 6 + (int) (Noise.hash(seed + 4, x, z) * 3), -1, 1);
        });
        // Banded columns on a square base.
        scatter(chunk, 15, 1021, 0.3, 3, (c, x, z, y, seed) -> {
            // Column height is 6 plus the hash times 6; a 3-by-3 base at y + 1, a banded shaft
            // from layer 2, a cap at h + 1.
            int h = 6 + (int) (Noise.hash(seed + 3, x, z) * 6);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    put(c, x + dx, y + 1, z + dz, s(Blocks.f_50062_));
                }
            }
            for (int i = 2; i <= h; i++) {
                put(c, x, y + i, z, i % 3 == 0 ? s(Blocks.f_50063_) : s(Blocks.f_50064_));
            }
            put(c, x, y + h + 1, z, s(Blocks.f_50074_));
        });
        // Cacti and small plants on the dunes.
        scatter(chunk, 6, 1031, 0.25, 1, (c, x, z, y, seed) -> {
            // Only dune sites get a plant: an even split between a cactus 1 to 3 high and a single
            // small plant.
            if (!layout.zone(x, z).equals("dune")) {
                return;
            }
            if (Noise.hash(seed + 3, x, z) < 0.5) {
                int h = 1 + (int) (Noise.hash(seed + 4, x, z) * 3);
                for (int i = 1; i <= h; i++) {
                    put(c, x, y + i, z, s(Blocks.f_50128_));
                }
            } else {
                put(c, x, y + 1, z, s(Blocks.f_50036_));
            }
        });
        // Striped tents with pitched roofs.
        scatter(chunk, 30, 1041, 0.3, 5, (c, x, z, y, seed) -> {
            // Both blocks come from the same hash, so body and stripe always swap together.
            BlockState body = s(Noise.hash(seed + 3, x, z) < 0.5 ? Blocks.f_50108_ : Blocks.f_50041_);
            BlockState stripe = s(Noise.hash(seed + 3, x, z) < 0.5 ? Blocks.f_50041_ : Blocks.f_50108_);
            for (int dz = -2; dz <= 2; dz++) {
                for (int dx = -2; dx <= 2; dx++) {
                    // Roof height is 3 minus |dx|: 3 at the ridge, 2 and 1 toward the eaves.
                    int h = 3 - Math.abs(dx);
                    // dz + 2 keeps the modulo non-negative, so rows at even dz take the body block
                    // and odd rows the stripe.
                    put(c, x + dx, y + h, z + dz, (dz + 2) % 2 == 0 ? body : stripe);
                    // Only the back row, dz 2, is filled down to the ground, a closed back wall;
                    // the front is left open.
                    if (dz == 2) {
                        for (int i = 1; i < h; i++) {
                            put(c, x + dx, y + i, z + dz, body);
                        }
                    }
                }
            }
            // One block inside under the roof, one in front of the open side, and one beside that
            // front corner.
            put(c, x, y + 1, z + 1, s(Blocks.f_50336_));
            put(c, x, y + 1, z - 4, s(Blocks.f_50683_));
            put(c, x + 3, y + 1, z - 3, s(Blocks.f_50618_));
        });
        // Lamp posts flanking the nave.
        for (int z = 20; z <= 130; z += 14) {
            // Same lamp-post rows as frost, with this kind's post and light blocks.
            int cx = layout.cx;
            if (!chunk.overlaps(cx - 6, z - 1, cx + 6, z + 1)) {
                continue;
            }
            for (int sgn : new int[]{-1, 1}) {
                int px = cx + sgn * 5;
                int gy = layout.groundY(px, z);
                for (int y = 1; y <= 4; y++) {
                    put(chunk, px, gy + y, z, s(Blocks.f_50613_));
                }
                put(chunk, px, gy + 5, z, s(Blocks.f_50681_));
            }
        }
    }

    private void carapace(RegionBuilder.Clip chunk) {
        // Arched shells with a light at the crest.
        scatter(chunk, 14, 1101, 0.4, 5, (c, x, z, y, seed) -> {
            // h is 5 plus the hash times 4; each x slice rises to h + 3 minus i * i / 3, so the
            // crest is h + 3 at i 0 and ±1, h + 2 at ±2 and h at ±3.
            int h = 5 + (int) (Noise.hash(seed + 3, x, z) * 4);
            for (int i = -3; i <= 3; i++) {
                int top = h + 3 - i * i / 3;
                for (int dy = 1; dy <= top; dy++) {
                    // Only the two end slices are solid from the ground up; the rest keep just
                    // their top two layers, giving a hollow arch.
                    if (Math.abs(i) == 3 || dy >= top - 1) {
                        // Every third layer uses a second block.
                        put(c, x + i, y + dy, z, dy % 3 == 0 ? s(Blocks.f_50734_) : s(Blocks.f_50453_));
                    }
                }
            }
            // The light sits one above the crest at h + 4.
            put(c, x, y + h + 4, z, s(Blocks.f_220860_));
        });
        // Hollow egg-shaped shells with a light inside.
        scatter(chunk, 16, 1111, 0.34, 4, (c, x, z, y, seed) -> {
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    for (int dy = -1; dy <= 4; dy++) {
                        // The egg is centred 1.5 layers up from dy, and cells with a distance over
                        // 3.0 or at most 1.4 are skipped, leaving a hollow shell.
                        double d = Math.sqrt(dx * dx + dz * dz + (dy - 1.5) * (dy - 1.5));
                        if (d > 3.0 || d <= 1.4) {
                            continue;
                        }
                        // Cells beyond 2.2 take the outer block, the rest the inner.
                        put(c, x + dx, y + 1 + dy, z + dz, d > 2.2 ? s(Blocks.f_220843_) : s(Blocks.f_220844_));
                    }
                }
            }
            // The light stands in the hollow, at dy 1, where the distance is 0.5.
            put(c, x, y + 2, z, s(Blocks.f_220860_));
        });
        // Leaning stakes with a light at the tip.
        scatter(chunk, 9, 1121, 0.35, 3, (c, x, z, y, seed) -> {
            // Stake height is 5 plus the hash times 6; it drifts one block in x every three layers
            // and in z every four, in signs from two hashes.
            int h = 5 + (int) (Noise.hash(seed + 3, x, z) * 6);
            int lx = Noise.hash(seed + 4, x, z) < 0.5 ? -1 : 1;
            int lz = Noise.hash(seed + 5, x, z) < 0.5 ? -1 : 1;
            for (int i = 1; i <= h; i++) {
                // The top two layers use a second block; integer division truncates toward zero,
                // so a negative lean moves the same amounts as a positive one.
                put(c, x + lx * i / 3, y + i, z + lz * i / 4, i > h - 2 ? s(Blocks.f_50453_) : s(Blocks.f_50137_));
            }
            // The light continues the same drift to the layer above the stake.
            put(c, x + lx * (h + 1) / 3, y + h + 1, z + lz * (h + 1) / 4, s(Blocks.f_220860_));
        });
        // Lamp posts flanking the nave.
        for (int z = 20; z <= 130; z += 14) {
            int cx = layout.cx;
            if (!chunk.overlaps(cx - 6, z - 1, cx + 6, z + 1)) {
                continue;
            }
            for (int sgn : new int[]{-1, 1}) {
                int px = cx + sgn * 5;
                int gy = layout.groundY(px, z);
                for (int y = 1; y <= 4; y++) {
                    put(chunk, px, gy + y, z, s(Blocks.f_50453_));
                }
                put(chunk, px, gy + 5, z, s(Blocks.f_220860_));
            }
        }
    }

    /**
     * Draws a palm from a given ground height; lx and lz set the lean, and the trunk moves one
     * block per four layers in each leaning direction.
     */
    private void palm(RegionBuilder.Clip chunk, int x, int gy, int z, int h, int lx, int lz) {
        // Starting at the base keeps px and pz on the trunk top after the loop, and at the base if
        // h is 0.
        int px = x;
        int pz = z;
        for (int i = 1; i <= h; i++) {
            // Worked example: h 7 and lx 1 give offsets 0 for layers 1 to 3 and 1 for layers 4 to
            // 7, so the crown sits one block over.
            px = x + (lx * i) / 4;
            pz = z + (lz * i) / 4;
            put(chunk, px, gy + i, pz, s(Blocks.f_50002_));
        }
        // The frond state sets LeavesBlock's f_54419_ property to true on the leaf block.
        BlockState fronds = s(Blocks.f_50053_).m_61124_(LeavesBlock.f_54419_, true);
        put(chunk, px, gy + h + 1, pz, fronds);
        // Fronds run four blocks out in each of the eight directions around the crown.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                for (int i = 1; i <= 4; i++) {
                    // A frond is one above the trunk top at step 1, level with it at steps 2 and 3
                    // and one below at step 4, so it droops.
                    int dy = gy + h + (i == 1 ? 1 : i <= 3 ? 0 : -1);
                    put(chunk, px + dx * i, dy, pz + dz * i, fronds);
                }
            }
        }
    }

    /**
     * The callback scatter hands each kept site to, with ground height passed after x and z, not
     * between them.
     */
    private interface Painter {
        void paint(RegionBuilder.Clip chunk, int x, int z, int y, int seed);
    }
}
