// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

// An entry giving at most one stack, changed by its functions in order.
public abstract class LootPoolSingletonContainer extends LootPoolEntryContainer {
    protected final List<LootItemFunction> functions;
    protected LootPoolSingletonContainer(int weight, List<LootItemFunction> functions) { super(weight); this.functions = List.copyOf(functions); }

    public abstract static class Builder<T extends Builder<T>> extends LootPoolEntryContainer.Builder<T> {
        protected int weight = 1;
        protected final List<LootItemFunction> functions = new ArrayList<>();
        protected abstract T self();
        public T m_79707_(int weight) { this.weight = weight; return self(); } // setWeight
        public T m_79078_(LootItemFunction.Builder function) { functions.add(function.m_7453_()); return self(); } // apply
    }
}
