// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.inventory;

/** A storage's item slots; the owner hears every change (to save it). */
public class InventoryHandler extends net.minecraftforge.items.ItemStackHandler {
    private final Runnable onChange;
    public InventoryHandler(int size, Runnable onChange) { super(size); this.onChange = onChange; }
    @Override protected void onContentsChanged(int slot) { onChange.run(); }
}
