// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.levelgen.feature;

public class FeaturePlaceContext<FC extends net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration> {
}
