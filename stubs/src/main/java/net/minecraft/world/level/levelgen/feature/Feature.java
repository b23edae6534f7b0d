// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.levelgen.feature;

public abstract class Feature<FC extends net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration> {
}
