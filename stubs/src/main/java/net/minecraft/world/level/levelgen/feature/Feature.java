// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

// A world-generation step that places blocks around an origin.
public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> configCodec;
    public Feature(Codec<FC> configCodec) { this.configCodec = configCodec; }
    public abstract boolean m_142674_(FeaturePlaceContext<FC> context); // place
}
