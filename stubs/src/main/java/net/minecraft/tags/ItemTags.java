// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemTags {
    private static TagKey<Item> tag(String id) { return create(new ResourceLocation(id)); }
    public static final TagKey<Item> f_13168_ = tag("planks");
    public static final TagKey<Item> f_256938_ = tag("stone_tool_materials");

    public static TagKey<Item> create(ResourceLocation id) { return TagKey.m_203882_(Registries.ITEM, id); } // Forge's addition
}
