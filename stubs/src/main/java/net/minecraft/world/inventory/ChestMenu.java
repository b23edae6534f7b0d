// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public static ChestMenu m_39234_(int id, Inventory inv) { return new ChestMenu(MenuType.f_39957_, id, inv, 1); } // one row
    public static ChestMenu m_39236_(int id, Inventory inv) { return new ChestMenu(MenuType.f_39959_, id, inv, 3); } // three rows
    public static ChestMenu m_39237_(int id, Inventory inv, Container c) { return new ChestMenu(MenuType.f_39959_, id, inv, c, 3); }
    private ChestMenu(MenuType<?> type, int id, Inventory inv, int rows) { this(type, id, inv, new SimpleContainer(9 * rows), rows); }
    public ChestMenu(MenuType<?> type, int id, Inventory inv, Container container, int rows) {
        super(type, id);
        if (container.m_6643_() < rows * 9) throw new IllegalArgumentException("Container size " + container.m_6643_() + " is smaller than expected " + rows * 9);
        this.container = container; this.containerRows = rows;
        container.m_5856_(inv.f_35978_);
        int k = (rows - 4) * 18;
        for (int r = 0; r < rows; r++) for (int c = 0; c < 9; c++) m_38897_(new Slot(container, c + r * 9, 8 + c * 18, 18 + r * 18));
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) m_38897_(new Slot(inv, c + r * 9 + 9, 8 + c * 18, 103 + r * 18 + k));
        for (int c = 0; c < 9; c++) m_38897_(new Slot(inv, c, 8 + c * 18, 161 + k));
    }
    @Override public boolean m_6875_(Player player) { return container.m_6542_(player); }
    @Override public ItemStack m_7648_(Player player, int index) {
        ItemStack out = ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (slot.m_6657_()) {
            ItemStack stack = slot.m_7993_();
            out = stack.m_41777_();
            int n = containerRows * 9;
            if (index < n) { if (!m_38903_(stack, n, f_38839_.size(), true)) return ItemStack.f_41583_; }
            else if (!m_38903_(stack, 0, n, false)) return ItemStack.f_41583_;
            if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        }
        return out;
    }
    @Override public void m_6877_(Player player) { super.m_6877_(player); container.m_5785_(player); }
    public Container m_39261_() { return container; }
    public int m_39265_() { return containerRows; }
}
