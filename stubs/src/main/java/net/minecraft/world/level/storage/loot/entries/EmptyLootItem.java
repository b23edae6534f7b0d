// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

// An entry that gives nothing (a weighted blank draw).
public class EmptyLootItem extends LootPoolSingletonContainer {
    EmptyLootItem(int weight, List<LootItemFunction> functions) { super(weight, functions); }
    public static LootPoolSingletonContainer.Builder<?> m_79533_() { return new LootItem.Simple(b -> new EmptyLootItem(b.weight, b.functions)); } // emptyItem
}
