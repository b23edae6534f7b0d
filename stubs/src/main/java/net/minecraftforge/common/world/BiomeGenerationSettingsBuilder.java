// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.world;

/** The generation settings of a biome being modified. */
public class BiomeGenerationSettingsBuilder extends net.minecraft.world.level.biome.BiomeGenerationSettings.PlainBuilder {
    /**
     * This stub starts empty, while Forge's builder takes existing settings and copies them.
     */
    public BiomeGenerationSettingsBuilder() {}
}
