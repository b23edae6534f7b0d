// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.world;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/** Changes biomes as they load, one phase after another. */
public interface BiomeModifier {
    enum Phase { BEFORE_EVERYTHING, ADD, REMOVE, MODIFY, AFTER_EVERYTHING }

    void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder);
    Codec<? extends BiomeModifier> codec();
}
