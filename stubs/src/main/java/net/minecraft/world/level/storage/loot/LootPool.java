// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

// A pool: how many rolls, and the entries a roll picks from by weight.
public class LootPool {
    private final String name;
    private final NumberProvider rolls;
    private final List<LootPoolEntryContainer> entries;

    LootPool(String name, NumberProvider rolls, List<LootPoolEntryContainer> entries) { this.name = name; this.rolls = rolls; this.entries = List.copyOf(entries); }
    public String getName() { return name; } // Forge
    public static Builder m_79043_() { return new Builder(); } // lootPool

    /** Rolls the pool: each roll picks one entry by weight and gives what it makes. */
    public void addRandomItems(java.util.function.Consumer<ItemStack> out, LootContext context) {
        int total = 0;
        for (LootPoolEntryContainer e : entries) total += e.weight();
        // Pool conditions, bonus rolls and luck are ignored here, unlike Minecraft; each roll
        // picks strictly by entry weight.
        for (int n = rolls.m_142683_(context); n > 0 && total > 0; n--) {
            int pick = context.m_230907_().m_188503_(total);
            for (LootPoolEntryContainer e : entries) if ((pick -= e.weight()) < 0) { e.createItemStack(out, context); break; }
        }
    }

    public static class Builder {
        private String name;
        private NumberProvider rolls = ConstantValue.m_165692_(1f);
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();
        public Builder name(String name) { this.name = name; return this; } // Forge
        public Builder m_165133_(NumberProvider rolls) { this.rolls = rolls; return this; } // setRolls
        public Builder m_79076_(LootPoolEntryContainer.Builder<?> entry) { entries.add(entry.m_7512_()); return this; } // add
        public LootPool m_79082_() { return new LootPool(name, rolls, entries); } // build
    }
}
