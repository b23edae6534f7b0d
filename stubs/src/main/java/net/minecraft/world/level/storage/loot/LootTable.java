// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage.loot;

public class LootTable {
    private final java.util.List<LootPool> pools = new java.util.ArrayList<>();
    /** Forge: adds a pool to the table. */
    public void addPool(LootPool pool) { pools.add(pool); }
}
