// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.api.type.capability;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** A wearer's curio slots, by slot type id. */
public interface ICuriosItemHandler {
    Map<String, ICurioStacksHandler> getCurios();
    LivingEntity getWearer();
    default Optional<ICurioStacksHandler> getStacksHandler(String identifier) { return Optional.ofNullable(getCurios().get(identifier)); }
    /** findCurios: every worn stack the filter accepts. */
    default List<SlotResult> findCurios(Predicate<ItemStack> filter) {
        List<SlotResult> out = new ArrayList<>();
        getCurios().forEach((id, handler) -> {
            for (int i = 0; i < handler.getSlots(); i++) {
                ItemStack s = handler.getStacks().getStackInSlot(i);
                // Here visible is always true, while Curios takes it from the slot's render
                // toggle, so a hidden curio is still reported as visible.
                if (!s.m_41619_() && filter.test(s)) out.add(new SlotResult(new SlotContext(id, getWearer(), i, false, true), s));
            }
        });
        return out;
    }
}
