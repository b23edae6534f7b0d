// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public class BiomeTags {
    private static TagKey<Biome> tag(String id) { return TagKey.m_203882_(Registries.BIOME, new ResourceLocation(id)); }
    public static final TagKey<Biome> f_207602_ = tag("is_deep_ocean");
    public static final TagKey<Biome> f_207603_ = tag("is_ocean");
    public static final TagKey<Biome> f_207604_ = tag("is_beach");
    public static final TagKey<Biome> f_207605_ = tag("is_river");
}
