// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

/** A storage's upgrade slots (upgrade items only, one each); the owner hears every change (to save it). */
public class UpgradeHandler extends net.minecraftforge.items.ItemStackHandler {
    private final Runnable onChange;
    public UpgradeHandler(int size, Runnable onChange) { super(size); this.onChange = onChange; }
    @Override protected void onContentsChanged(int slot) { onChange.run(); }
    /** A slot holds one upgrade item. */
    @Override public boolean isItemValid(int slot, net.minecraft.world.item.ItemStack stack) { return stack.m_41720_() instanceof IUpgradeItem<?>; }
    @Override public int getSlotLimit(int slot) { return 1; }
}
