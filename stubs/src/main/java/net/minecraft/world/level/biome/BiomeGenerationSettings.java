// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Minecraft's PlainBuilder keeps no getFeatures, only this stub's lookup; an unused step gives an
 * empty list.
 */
public class BiomeGenerationSettings {
    /** The placed features of a biome, by generation step. */
    public static class PlainBuilder {
        protected final Map<GenerationStep.Decoration, List<Holder<PlacedFeature>>> features = new EnumMap<>(GenerationStep.Decoration.class);
        public PlainBuilder m_255419_(GenerationStep.Decoration step, Holder<PlacedFeature> feature) { // addFeature
            features.computeIfAbsent(step, s -> new ArrayList<>()).add(feature);
            return this;
        }
        public List<Holder<PlacedFeature>> getFeatures(GenerationStep.Decoration step) { return features.getOrDefault(step, List.of()); }
    }
}
