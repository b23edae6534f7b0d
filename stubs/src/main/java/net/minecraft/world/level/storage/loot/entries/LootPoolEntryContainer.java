// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage.loot.entries;


// One choice of a loot pool.
public abstract class LootPoolEntryContainer {
    protected final int weight;
    protected LootPoolEntryContainer(int weight) { this.weight = weight; }
    public int weight() { return weight; }
    /** What this entry gives when a roll picks it (nothing by default). */
    public void createItemStack(java.util.function.Consumer<net.minecraft.world.item.ItemStack> out, net.minecraft.world.level.storage.loot.LootContext context) { }

    public abstract static class Builder<T extends Builder<T>> {
        public abstract LootPoolEntryContainer m_7512_(); // build
    }
}
