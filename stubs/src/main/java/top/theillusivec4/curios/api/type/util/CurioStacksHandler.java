// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.api.type.util;

import java.util.function.BiPredicate;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/** A slot type's stacks for one wearer; a stack goes in a place only when the slot type's validators accept it. */
public class CurioStacksHandler implements ICurioStacksHandler {
    private final String identifier;
    private final IDynamicStackHandler stacks;

    public CurioStacksHandler(String identifier, int size, BiPredicate<Integer, ItemStack> valid) {
        this.identifier = identifier;
        this.stacks = new DynamicStackHandler(size, valid);
    }
    @Override public IDynamicStackHandler getStacks() { return stacks; }
    @Override public String getIdentifier() { return identifier; }
    @Override public int getSlots() { return stacks.getSlots(); }

    static class DynamicStackHandler extends ItemStackHandler implements IDynamicStackHandler {
        private final BiPredicate<Integer, ItemStack> valid;
        /**
         * The size stays fixed in this stub; Curios' dynamic stack handler can grow and shrink.
         */
        DynamicStackHandler(int size, BiPredicate<Integer, ItemStack> valid) { super(size); this.valid = valid; }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return valid.test(slot, stack); }
    }
}
