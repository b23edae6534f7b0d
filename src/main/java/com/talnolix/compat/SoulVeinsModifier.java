/*
 * Biome modifier, built from data through CODEC, that adds one placed feature to a set of biomes.
 * It acts only in the ADD phase and only when the ore veins compat is loaded. Matching biomes get
 * the feature in the underground-ores step.
 */
package com.talnolix.compat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraftforge.common.world.BiomeModifier;
import net.minecraftforge.common.world.ModifiableBiomeInfo;

/** Adds the soul-vein feature to the listed biomes, in the underground-ores step, when the ore veins compat is loaded. */
public record SoulVeinsModifier(HolderSet<Biome> biomes, Holder<PlacedFeature> feature)
        implements BiomeModifier {

    /**
     * The JSON fields "biomes" and "feature" map onto the two record components.
     */
    public static final Codec<SoulVeinsModifier> CODEC = RecordCodecBuilder.create(i -> i.group(
            Biome.f_47432_.fieldOf("biomes").forGetter(SoulVeinsModifier::biomes),
            PlacedFeature.f_191773_.fieldOf("feature").forGetter(SoulVeinsModifier::feature)
    ).apply(i, SoulVeinsModifier::new));

    @Override
    public void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder) {
        // Any other phase, or an unloaded compat, leaves the biome untouched.
        if (phase != Phase.ADD || !OreVeinsCompat.isLoaded()) return;
        // Biomes outside the configured set are skipped.
        if (!biomes.m_203333_(biome)) return;
        builder.getGenerationSettings().m_255419_(GenerationStep.Decoration.UNDERGROUND_ORES, feature);
    }

    @Override
    public Codec<? extends BiomeModifier> codec() {
        return CODEC;
    }
}
