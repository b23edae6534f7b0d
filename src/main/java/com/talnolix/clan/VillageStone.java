/*
 * Restyles a box of the world from wood and wool to stone: swap maps one block state to its stone
 * twin, or to null to keep it, and steps turns a box into one deferred task per chunk. Each task
 * calls swap on every non-empty cell in its chunk and then refreshes the walls it placed. The wood
 * type picks one of three stone families through family, and the block's shape picks the member.
 * Stair and slab properties and a pillar axis are copied across where the source block carries
 * them. All tasks increment the same caller-supplied counter array.
 */
package com.talnolix.clan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Material restyle: vanilla wooden blocks in a box are swapped to a stone analogue chosen by
 * wood type and block shape (planks, logs, stairs, slabs, fences), and wool to same-colour
 * concrete. Other blocks are left as they are. Work is split into one step per chunk.
 */
public final class VillageStone {

    private VillageStone() {}

    /**
     * Groups the four shapes one wood family maps to: full blocks for planks, then stairs, slabs,
     * and the wall block used for fences.
     */
    private record Family(Block full, Block stairs, Block slab, Block wall) {}

    /** Stone families; stone bricks are the fallback for woods without a dedicated family. */
    private static final Family STONE = new Family(Blocks.f_50222_, Blocks.f_50194_,
            Blocks.f_50411_, Blocks.f_50609_);
    private static final Family DEEPSLATE = new Family(Blocks.f_152589_, Blocks.f_152590_,
            Blocks.f_152591_, Blocks.f_152592_);
    private static final Family BLACKSTONE = new Family(Blocks.f_50735_,
            Blocks.f_50739_, Blocks.f_50738_,
            Blocks.f_50740_);
    // "dark_oak" precedes "oak" so the longer prefix matches first.
    private static final List<String> WOODS = List.of("dark_oak", "oak", "spruce", "birch", "jungle",
            "acacia", "mangrove", "cherry", "bamboo");

    /**
     * Only spruce and dark oak have dedicated families; every other wood in WOODS, and any other
     * string, falls back to STONE.
     */
    private static Family family(String wood) {
        return switch (wood) {
            case "spruce" -> DEEPSLATE;
            case "dark_oak" -> BLACKSTONE;
            default -> STONE;
        };
    }

    /** The stone shape-twin of {@code state}, or null to leave the block untouched. */
    @Nullable
    public static BlockState swap(BlockState state) {
        // Only blocks in the minecraft namespace are restyled; unregistered or other-namespace
        // blocks return null and stay as they are.
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (key == null || !key.m_135827_().equals("minecraft")) return null;
        String path = key.m_135815_();
        if (path.endsWith("_wool")) {
            // The one-argument location takes the default minecraft namespace, so white_wool
            // becomes minecraft:white_concrete; if no such block resolves, the wool stays.
            Block concrete = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(
                    path.replace("_wool", "_concrete")));
            return concrete == null || concrete == Blocks.f_50016_ ? null : concrete.m_49966_();
        }
        // A wood counts only at the very start of the path, bare or after stripped_, so a wood
        // name in the middle of a path does not match; the first match in list order wins.
        String wood = WOODS.stream()
                .filter(w -> path.startsWith(w + "_") || path.startsWith("stripped_" + w + "_"))
                .findFirst().orElse(null);
        if (wood == null) return null;
        // Drops everything up to and including the wood name and its underscore: stripped_oak_log
        // gives 9 + 3 + 1 = 13, leaving log, and dark_oak_planks gives 0 + 8 + 1 = 9, leaving
        // planks.
        String rest = path.substring(path.indexOf(wood) + wood.length() + 1);
        Family fam = family(wood);
        switch (rest) {
            case "planks":
                return fam.full.m_49966_();
            // Every pillar-like shape maps to the same single block, whatever the wood, instead of
            // to the family's full block.
            case "log", "wood", "stem", "hyphae", "block":
                BlockState pillar = Blocks.f_50138_.m_49966_();
                // The axis is copied only from rotated pillars; any other source keeps the default
                // orientation.
                if (state.m_60734_() instanceof RotatedPillarBlock) {
                    pillar = pillar.m_61124_(BlockStateProperties.f_61365_, state.m_61143_(BlockStateProperties.f_61365_));
                }
                return pillar;
            case "stairs":
                // Guards the property reads below, which would throw for a block lacking the stair
                // properties.
                if (!(state.m_60734_() instanceof StairBlock)) return null;
                return fam.stairs.m_49966_()
                        .m_61124_(StairBlock.f_56841_, state.m_61143_(StairBlock.f_56841_))
                        .m_61124_(StairBlock.f_56842_, state.m_61143_(StairBlock.f_56842_))
                        .m_61124_(StairBlock.f_56843_, state.m_61143_(StairBlock.f_56843_))
                        .m_61124_(StairBlock.f_56844_, state.m_61143_(StairBlock.f_56844_));
            case "slab":
                if (!(state.m_60734_() instanceof SlabBlock)) return null;
                return fam.slab.m_49966_()
                        .m_61124_(SlabBlock.f_56353_, state.m_61143_(SlabBlock.f_56353_))
                        .m_61124_(SlabBlock.f_56354_, state.m_61143_(SlabBlock.f_56354_));
            // Fences become the family wall in its default state; its connections are fixed later
            // by the second pass in steps.
            case "fence":
                return fam.wall.m_49966_();
            // Other wooden shapes, such as oak_door giving the rest door, are left untouched.
            default:
                return null;
        }
    }

    /**
     * One step per chunk touched by {@code box}: each step scans and swaps that chunk's part
     * of the box, then re-derives the shapes of the walls it placed. {@code counter[0]} is
     * incremented for every swapped block.
     */
    public static List<Runnable> steps(ServerLevel level, AABB box, int[] counter) {
        List<Runnable> out = new ArrayList<>();
        // Box maxima are floored and treated as inclusive, so a box ending at 10.0 still scans x =
        // 10.
        int x0 = (int) Math.floor(box.f_82288_), x1 = (int) Math.floor(box.f_82291_);
        int z0 = (int) Math.floor(box.f_82290_), z1 = (int) Math.floor(box.f_82293_);
        // Y is clamped to the bounds the level reports, and the top bound is made inclusive by
        // subtracting one.
        int y0 = Math.max(level.m_141937_(), (int) Math.floor(box.f_82289_));
        int y1 = Math.min(level.m_151558_() - 1, (int) Math.floor(box.f_82292_));
        // The arithmetic shift floors negative values, so x = -1 lands in chunk -1, which covers
        // -16 to -1.
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                // Per-iteration copies give the lambda effectively final chunk coordinates.
                int fcx = cx, fcz = cz;
                out.add(() -> {
                    LevelChunk chunk = level.m_6325_(fcx, fcz);
                    List<BlockPos> walls = new ArrayList<>();
                    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                    // Clips the box to this chunk's 16 columns; for example, chunk 1 with a box
                    // from x 10 to 40 scans x 16 to 31.
                    for (int x = Math.max(x0, fcx << 4); x <= Math.min(x1, (fcx << 4) + 15); x++) {
                        for (int z = Math.max(z0, fcz << 4); z <= Math.min(z1, (fcz << 4) + 15); z++) {
                            for (int y = y0; y <= y1; y++) {
                                pos.m_122178_(x, y, z);
                                BlockState s = chunk.m_8055_(pos);
                                if (s.m_60795_()) continue;
                                BlockState replacement = swap(s);
                                if (replacement != null) {
                                    level.m_7731_(pos, replacement, 2);
                                    counter[0]++;
                                    // pos is reused for every cell, so a separate copy is stored
                                    // for the second pass.
                                    if (replacement.m_204336_(BlockTags.f_13032_)) walls.add(pos.m_7949_());
                                }
                            }
                        }
                    }
                    // Second pass: re-derive walls (north/east/south/west connections) now
                    // that this chunk is fully stone.
                    for (BlockPos w : walls) {
                        // Reads each wall's state back from the level so its shape is recomputed
                        // against the neighbours as they are after the whole chunk was swapped.
                        BlockState s = level.m_8055_(w);
                        level.m_7731_(w, Block.m_49931_(s, level, w), 2);
                    }
                });
            }
        }
        // Nothing in the world changes until the caller runs the returned tasks.
        return out;
    }

    /** Sample source → replacement block pairs. */
    public static Map<String, String> examples() {
        // Fixed sample pairs, written out by hand rather than produced by calling swap.
        return Map.of(
                "oak_planks", "stone_bricks",
                "spruce_planks", "deepslate_bricks",
                "dark_oak_planks", "polished_blackstone_bricks",
                "oak_log", "polished_basalt",
                "white_wool", "white_concrete",
                "oak_fence", "stone_brick_wall");
    }
}
