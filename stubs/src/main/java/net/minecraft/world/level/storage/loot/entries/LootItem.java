// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

// An entry giving one of an item.
public class LootItem extends LootPoolSingletonContainer {
    private final Item item;
    LootItem(Item item, int weight, List<LootItemFunction> functions) { super(weight, functions); this.item = item; }

    /**
     * Functions run in order with no condition checks on them or on the entry, unlike Minecraft,
     * which skips either when its conditions fail.
     */
    @Override public void createItemStack(java.util.function.Consumer<ItemStack> out, LootContext context) {
        ItemStack stack = new ItemStack(item);
        for (LootItemFunction f : functions) stack = f.apply(stack, context);
        if (!stack.m_41619_()) out.accept(stack);
    }

    public static LootPoolSingletonContainer.Builder<?> m_79579_(ItemLike item) { // lootTableItem
        return new Simple(b -> new LootItem(item.m_5456_(), b.weight, b.functions));
    }

    static final class Simple extends LootPoolSingletonContainer.Builder<Simple> {
        private final java.util.function.Function<Simple, LootPoolEntryContainer> factory;
        Simple(java.util.function.Function<Simple, LootPoolEntryContainer> factory) { this.factory = factory; }
        @Override protected Simple self() { return this; }
        @Override public LootPoolEntryContainer m_7512_() { return factory.apply(this); }
    }
}
