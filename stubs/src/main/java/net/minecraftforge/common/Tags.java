// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Forge's common tags ("forge" namespace); members come from the tag data on the classpath. */
public class Tags {
    public static class Blocks {
        public static final TagKey<net.minecraft.world.level.block.Block> ORES = tag("ores");
        public static final TagKey<net.minecraft.world.level.block.Block> NEEDS_WOOD_TOOL = tag("needs_wood_tool");
        public static final TagKey<net.minecraft.world.level.block.Block> NEEDS_GOLD_TOOL = tag("needs_gold_tool");
        public static final TagKey<net.minecraft.world.level.block.Block> NEEDS_NETHERITE_TOOL = tag("needs_netherite_tool");
        private static TagKey<net.minecraft.world.level.block.Block> tag(String name) { return TagKey.m_203882_(Registries.BLOCK, new ResourceLocation("forge", name)); }
    }
    public static class EntityTypes {
        public static final TagKey<net.minecraft.world.entity.EntityType<?>> BOSSES = TagKey.m_203882_(Registries.ENTITY_TYPE, new ResourceLocation("forge", "bosses"));
    }
}
