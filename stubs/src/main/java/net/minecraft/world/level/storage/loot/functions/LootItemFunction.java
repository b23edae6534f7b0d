// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage.loot.functions;

import java.util.function.BiFunction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

// A change a loot entry applies to the stack it gives.
public interface LootItemFunction extends BiFunction<ItemStack, LootContext, ItemStack> {
    interface Builder {
        LootItemFunction m_7453_(); // build
    }
}
