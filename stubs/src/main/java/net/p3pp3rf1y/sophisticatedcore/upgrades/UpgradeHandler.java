// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

import net.minecraft.world.item.ItemStack;

/**
 * A storage's upgrade slots (upgrade items only, one each, each within its count limits for the storage's
 * item, storageName); the owner hears every change (to save it).
 */
public class UpgradeHandler extends net.minecraftforge.items.ItemStackHandler {
    private final String storageName;
    private final Runnable onChange;
    public UpgradeHandler(int size, String storageName, Runnable onChange) { super(size); this.storageName = storageName; this.onChange = onChange; }
    @Override protected void onContentsChanged(int slot) { onChange.run(); }
    /** A slot holds one upgrade item, refused when the other slots already hold as many of it (or of its group) as the storage may. */
    @Override public boolean isItemValid(int slot, ItemStack stack) {
        if (!(stack.m_41720_() instanceof IUpgradeItem<?> item)) return false;
        if (!(item instanceof UpgradeItemBase<?> limited)) return true;
        int same = 0, group = 0;
        for (int i = 0; i < getSlots(); i++) {
            if (i == slot || !(getStackInSlot(i).m_41720_() instanceof IUpgradeItem<?> other)) continue;
            if (other == item) same++;
            if (item.getUpgradeGroup() != UpgradeGroup.NONE && other.getUpgradeGroup() == item.getUpgradeGroup()) group++;
        }
        return same < limited.maxPerStorage(storageName) && (item.getUpgradeGroup() == UpgradeGroup.NONE || group < limited.maxInGroupPerStorage(storageName));
    }
    @Override public int getSlotLimit(int slot) { return 1; }
}
