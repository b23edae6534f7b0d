// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;

// A named value a loot context may carry (origin, entity, killer, ...).
public class LootContextParam<T> {
    private final ResourceLocation name;
    public LootContextParam(ResourceLocation name) { this.name = name; }
    @Override public String toString() { return "<parameter " + name + ">"; }
}
