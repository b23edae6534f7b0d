// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.api.type.util;

import net.minecraftforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/** A slot type's stacks for one wearer. */
public class CurioStacksHandler implements ICurioStacksHandler {
    private final String identifier;
    private final IDynamicStackHandler stacks;

    public CurioStacksHandler(String identifier, int size) {
        this.identifier = identifier;
        this.stacks = new DynamicStackHandler(size);
    }
    @Override public IDynamicStackHandler getStacks() { return stacks; }
    @Override public String getIdentifier() { return identifier; }
    @Override public int getSlots() { return stacks.getSlots(); }

    static class DynamicStackHandler extends ItemStackHandler implements IDynamicStackHandler {
        DynamicStackHandler(int size) { super(size); }
    }
}
