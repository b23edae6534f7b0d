// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockTags {
    private static TagKey<Block> tag(String id) { return TagKey.m_203882_(Registries.BLOCK, new ResourceLocation(id)); }

    public static final TagKey<Block> f_13029_ = tag("sand");
    public static final TagKey<Block> f_13032_ = tag("walls");
    public static final TagKey<Block> f_13035_ = tag("leaves");
    public static final TagKey<Block> f_13041_ = tag("flowers");
    public static final TagKey<Block> f_13047_ = tag("ice");
    public static final TagKey<Block> f_13061_ = tag("base_stone_overworld");
    public static final TagKey<Block> f_13073_ = tag("crops");
    public static final TagKey<Block> f_13076_ = tag("fire");
    public static final TagKey<Block> f_13078_ = tag("wart_blocks");
    public static final TagKey<Block> f_13087_ = tag("campfires");
    public static final TagKey<Block> f_13089_ = tag("wool");
    public static final TagKey<Block> f_13104_ = tag("saplings");
    public static final TagKey<Block> f_13106_ = tag("logs");
    public static final TagKey<Block> f_144266_ = tag("stone_ore_replaceables");
    public static final TagKey<Block> f_144267_ = tag("deepslate_ore_replaceables");
    public static final TagKey<Block> f_144284_ = tag("needs_diamond_tool");
    public static final TagKey<Block> NEEDS_DIAMOND_TOOL = f_144284_;
    public static final TagKey<Block> f_144285_ = tag("needs_iron_tool");
    public static final TagKey<Block> NEEDS_IRON_TOOL = f_144285_;
    public static final TagKey<Block> NEEDS_STONE_TOOL = tag("needs_stone_tool");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = tag("mineable/pickaxe");
    public static final TagKey<Block> MINEABLE_WITH_AXE = tag("mineable/axe");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = tag("mineable/shovel");
    public static final TagKey<Block> MINEABLE_WITH_HOE = tag("mineable/hoe");
    public static final TagKey<Block> f_215838_ = tag("wool_carpets");
}
