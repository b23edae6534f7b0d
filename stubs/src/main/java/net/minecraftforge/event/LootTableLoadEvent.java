// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;

/** A loot table was loaded; listeners may change or replace it. Cancelling empties it. */
@net.minecraftforge.eventbus.api.Cancelable
public class LootTableLoadEvent extends net.minecraftforge.eventbus.api.Event {
    private final ResourceLocation name;
    private LootTable table;
    public LootTableLoadEvent(ResourceLocation name, LootTable table) { this.name = name; this.table = table; }
    public ResourceLocation getName() { return name; }
    public LootTable getTable() { return table; }
    public void setTable(LootTable table) { this.table = table; }
}
