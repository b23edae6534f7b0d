// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

// A container block entity with its slots and an optional loot table (id and seed) still to be rolled.
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    protected ResourceLocation f_59605_; // lootTable
    protected long f_59606_; // lootTableSeed

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    protected abstract NonNullList<ItemStack> m_7086_(); // getItems
    protected abstract void m_6520_(NonNullList<ItemStack> items); // setItems

    public void m_59626_(ResourceLocation table, long seed) { f_59605_ = table; f_59606_ = seed; } // setLootTable
    public ResourceLocation lootTable() { return f_59605_; }

    /** Rolls the loot table still to be rolled into the slots, once: the table is cleared first. */
    public void unpackLootTable(@Nullable Player player) {
        if (f_59605_ == null || !(f_58857_ instanceof ServerLevel level)) return;
        LootTable table = level.m_7654_().lootTable(f_59605_);
        f_59605_ = null;
        Map<LootContextParam<?>, Object> params = new HashMap<>(Map.of(LootContextParams.f_81460_, Vec3.m_82512_(f_58858_)));
        // Minecraft also applies the player's luck here and, for a server player, fires the
        // loot-generated trigger; this stub does neither.
        if (player != null) params.put(LootContextParams.f_81455_, player);
        table.fill(this, level, f_59606_ == 0L ? level.f_46441_ : RandomSource.m_216335_(f_59606_), params);
    }
    /** Opening by a player rolls the loot first. */
    @Override public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) { // createMenu
        // No lock check is made here; Minecraft returns null when the player fails the container's
        // lock.
        unpackLootTable(player);
        return super.m_7208_(id, inventory, player);
    }

    @Override public boolean m_7983_() { unpackLootTable(null); return m_7086_().stream().allMatch(ItemStack::m_41619_); } // isEmpty
    @Override public ItemStack m_8020_(int slot) { unpackLootTable(null); return m_7086_().get(slot); } // getItem
    @Override public ItemStack m_7407_(int slot, int count) { // removeItem
        unpackLootTable(null);
        ItemStack stack = ContainerHelper.m_18969_(m_7086_(), slot, count);
        if (!stack.m_41619_()) m_6596_();
        return stack;
    }
    @Override public ItemStack m_8016_(int slot) { unpackLootTable(null); return ContainerHelper.m_18966_(m_7086_(), slot); } // removeItemNoUpdate
    @Override public void m_6836_(int slot, ItemStack stack) { // setItem
        unpackLootTable(null);
        m_7086_().set(slot, stack);
        if (stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }
    @Override public void m_6211_() { m_7086_().clear(); } // clearContent

    @Override protected void m_183515_(CompoundTag tag) { // saveAdditional
        super.m_183515_(tag);
        if (f_59605_ != null) { tag.m_128359_("LootTable", f_59605_.toString()); if (f_59606_ != 0L) tag.m_128356_("LootTableSeed", f_59606_); }
        else ContainerHelper.m_18973_(tag, m_7086_());
    }
    @Override public void m_142466_(CompoundTag tag) { // load
        super.m_142466_(tag);
        NonNullList<ItemStack> items = NonNullList.m_122780_(m_6643_(), ItemStack.f_41583_);
        if (tag.m_128425_("LootTable", 8)) { f_59605_ = new ResourceLocation(tag.m_128461_("LootTable")); f_59606_ = tag.m_128454_("LootTableSeed"); }
        else ContainerHelper.m_18980_(tag, items);
        m_6520_(items);
    }
}
