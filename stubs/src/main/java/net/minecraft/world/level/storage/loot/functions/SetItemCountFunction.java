// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class SetItemCountFunction implements LootItemFunction {
    private final NumberProvider count;
    SetItemCountFunction(NumberProvider count) { this.count = count; }
    public static LootItemFunction.Builder m_165412_(NumberProvider count) { return () -> new SetItemCountFunction(count); } // setCount
    /**
     * Count is set unclamped; Minecraft clamps it to 0..max stack size.
     */
    @Override public ItemStack apply(ItemStack stack, LootContext context) { stack.m_41764_(count.m_142683_(context)); return stack; }
}
