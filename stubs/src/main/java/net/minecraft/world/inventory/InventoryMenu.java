// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

// The player's own menu: 2x2 crafting grid and result, armor, main inventory, hotbar, offhand.
public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation f_39692_ = new ResourceLocation("textures/atlas/blocks.png"); // block atlas
    public static final int RESULT_SLOT = 0, CRAFT_SLOT_START = 1, ARMOR_SLOT_START = 5, INV_SLOT_START = 9, USE_ROW_SLOT_START = 36, SHIELD_SLOT = 45;
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    /**
     * No slot-change handler turns this 2x2 grid into a recipe result, unlike Minecraft's player
     * menu, which fills the result slot as the grid changes.
     */
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final ResultContainer resultSlots = new ResultContainer();
    public final boolean f_39698_; // active
    private final Player owner;

    public InventoryMenu(Inventory inv, boolean active, Player owner) {
        super(null, 0);
        this.f_39698_ = active; this.owner = owner;
        m_38897_(new Slot(resultSlots, 0, 154, 28) { @Override public boolean m_5857_(ItemStack s) { return false; } });
        for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++) m_38897_(new Slot(craftSlots, x + y * 2, 98 + x * 18, 18 + y * 18));
        for (int k = 0; k < 4; k++) {
            EquipmentSlot slot = ARMOR[k];
            m_38897_(new Slot(inv, 39 - k, 8, 8 + k * 18) {
                @Override public int m_6641_() { return 1; }
                @Override public boolean m_5857_(ItemStack s) { return net.minecraft.world.entity.Mob.m_147233_(s) == slot; }
            });
        }
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) m_38897_(new Slot(inv, c + (r + 1) * 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++) m_38897_(new Slot(inv, c, 8 + c * 18, 142));
        m_38897_(new Slot(inv, 40, 77, 62));
    }
    public CraftingContainer m_39730_() { return craftSlots; } // craft slots
    @Override public boolean m_6875_(Player player) { return true; }
    @Override public void m_6877_(Player player) {
        super.m_6877_(player);
        resultSlots.m_6211_();
        if (!player.m_9236_().f_46443_) m_150411_(player, craftSlots);
    }
    @Override public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_(), copy = stack.m_41777_();
        boolean moved;
        // Inventory stacks only move between main rows and hotbar here; Minecraft also sends armor
        // to an empty armor slot and offhand items to the offhand, and moves the result in reverse
        // with crafting handling.
        if (index < INV_SLOT_START) moved = m_38903_(stack, INV_SLOT_START, SHIELD_SLOT, false);
        else if (index < USE_ROW_SLOT_START) moved = m_38903_(stack, USE_ROW_SLOT_START, SHIELD_SLOT, false);
        else if (index < SHIELD_SLOT) moved = m_38903_(stack, INV_SLOT_START, USE_ROW_SLOT_START, false);
        else moved = m_38903_(stack, INV_SLOT_START, SHIELD_SLOT, false);
        if (!moved) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        return copy;
    }
}
