/*
 * Places soul crystal veins in one 16×16 chunk column when the feature is switched on. The Y range
 * comes from config and is clamped against bounds read from the level. Each column in that range
 * is sampled against a cached VeinShape built from the world seed and SALT. Blocks the shape marks
 * as ore or filler are written only where replaceable() accepts the block already there. The
 * return value reports whether any block was set.
 */
package com.talnolix.compat;

import com.talnolix.config.SoulConfig;
import com.talnolix.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Soul-crystal veins: fills each chunk within the configured Y range with the vein shape,
 * placing soul crystal ore (or its deepslate variant) and filler stone in replaceable blocks.
 */
public class SoulVeinFeature extends Feature<NoneFeatureConfiguration> {

    /** A fixed per-feature salt, so this feature's veins differ from other vein shapes
     *  at the same world seed. */
    private static final long SALT = 345028449093L;

    public SoulVeinFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // When soul veins are switched off, the feature does nothing and reports no placement.
        if (!OreVeinsCompat.soulVeinsOn()) return false;
        WorldGenLevel level = ctx.m_159774_();

        // Each configured bound is pulled inside the level's limits, one block in from each end.
        int minY = Math.max(level.m_141937_() + 1, SoulConfig.OREVEINS_SOUL_MIN_Y.get());
        int maxY = Math.min(level.m_151558_() - 1, SoulConfig.OREVEINS_SOUL_MAX_Y.get());
        // An empty or inverted range, such as config min 10 and max 5, places nothing.
        if (maxY <= minY) return false;
        double threshold = SoulConfig.OREVEINS_SOUL_RARITY.get();

        // Shapes are cached by seed, salt and scales, so each call reuses the same noise objects.
        VeinShape shape = VeinShape.of(level.m_7328_(), SALT, 1.0, 1.0);
        BlockState ore = ModBlocks.SOUL_CRYSTAL_ORE.get().m_49966_();
        BlockState deepOre = ModBlocks.DEEPSLATE_SOUL_CRYSTAL_ORE.get().m_49966_();
        BlockState filler = net.minecraft.world.level.block.Blocks.f_50730_.m_49966_();

        // Clearing the low four bits gives the chunk's corner, for example 37 becomes 32 and -5
        // becomes -16, so all 256 columns of that chunk are visited whatever the origin.
        int x0 = ctx.m_159777_().m_123341_() & ~15;
        int z0 = ctx.m_159777_().m_123343_() & ~15;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean placed = false;

        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = x0 + dx;
                int z = z0 + dz;
                for (int y = minY; y <= maxY; y++) {
                    // A fade of 20 raises the required strength by up to 0.2 near either end of
                    // the range, and ore chance runs from 0.06 at the threshold to 0.18 at
                    // threshold plus 0.2.
                    VeinShape.Part part = shape.at(x, y, z, minY, maxY, 20, threshold, 0.06, 0.18);
                    if (part == VeinShape.Part.NONE) continue;
                    pos.m_122178_(x, y, z);
                    BlockState here = level.m_8055_(pos);
                    // Non-replaceable blocks are skipped, so the vein wraps around them rather
                    // than overwriting them.
                    if (!replaceable(here)) continue;
                    // Ore placed over Blocks.f_152550_ uses the deepslate variant, and any other
                    // replaceable block gets the plain ore.
                    BlockState put = (part == VeinShape.Part.ORE)
                            ? (here.m_60713_(net.minecraft.world.level.block.Blocks.f_152550_) ? deepOre : ore)
                            : filler;
                    level.m_7731_(pos, put, 2);
                    placed = true;
                }
            }
        }
        return placed;
    }

    /**
     * Accepts any block in BlockTags.f_144266_, and blocks in BlockTags.f_144267_ except
     * Blocks.f_152496_.
     */
    private static boolean replaceable(BlockState s) {
        return s.m_204336_(BlockTags.f_144266_)
                || (s.m_204336_(BlockTags.f_144267_)
                && !s.m_60713_(net.minecraft.world.level.block.Blocks.f_152496_));
    }
}
