// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.common.inventory.container;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import top.theillusivec4.curios.api.CuriosApi;

/** The player's curio slots: one slot per place of each slot type the player has, in the order of its slot list; a slot takes what its type's validators accept. */
public class CuriosContainer extends net.minecraft.world.inventory.AbstractContainerMenu {
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "curios");
    public static final RegistryObject<MenuType<CuriosContainer>> TYPE = MENUS.register("curios_container", () -> new MenuType<>(CuriosContainer::new));

    public CuriosContainer(int id, Inventory inventory) {
        super(TYPE.get(), id);
        Player player = inventory.f_35978_;
        CuriosApi.getCuriosInventory(player).ifPresent(curios -> curios.getCurios().values().forEach(handler -> {
            for (int i = 0; i < handler.getSlots(); i++) m_38897_(new SlotItemHandler(handler.getStacks(), i, 77, 8 + 18 * f_38839_.size()));
        }));
    }
    @Override public boolean m_6875_(Player player) { return true; }
    /**
     * Shift-click moves nothing in this stub; Curios' menu moves the stack between curio and
     * inventory slots.
     */
    @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
}
