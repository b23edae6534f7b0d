/*
 * Implements the Curios side of the compat layer. setup registers a slot predicate that admits
 * memory items to curio slots, and a drop-rule listener that destroys memories instead of dropping
 * them. The other methods read or edit one player's curio inventory. Each one resolves the
 * inventory capability to an Optional and falls back to false, 0 or an empty list when the player
 * has none, or when the named slot type doesn't exist.
 */
package com.talnolix.compat;

import com.talnolix.TalnoLix;
import com.talnolix.memory.MemoryDef;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.event.DropRulesEvent;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Everything that touches the Curios API. Class-loaded only when Curios is
 * present (see {@link CuriosCompat}).
 */
final class CuriosImpl {

    static void setup() {
        // Memories may be worn in the slot named by their curio-slot tag,
        // and relics also in the `relic` slot.
        CuriosApi.registerCurioPredicate(TalnoLix.id("memory"), CuriosImpl::allows);
        // Memories in curio slots are destroyed rather than dropped.
        MinecraftForge.EVENT_BUS.addListener(CuriosImpl::onDropRules);
        TalnoLix.LOGGER.info("Curios found: Memories can be worn in curio slots");
    }

    /**
     * A relic whose curio-slot tag names "ring" may go in both the "ring" and "relic" slots. A
     * non-relic memory with no tag is refused everywhere.
     */
    private static boolean allows(SlotResult result) {
        String slot = MemoryDef.curioSlot(result.stack());
        // Relics may always go in the `relic` slot.
        if ("relic".equals(result.slotContext().identifier()) && MemoryDef.isRelic(result.stack())) {
            return true;
        }
        return slot != null && slot.equals(result.slotContext().identifier());
    }

    private static void onDropRules(DropRulesEvent event) {
        // Applies to every stack MemoryDef treats as a memory, in any curio slot.
        event.addOverride(MemoryDef::isMemory, ICurio.DropRule.DESTROY);
    }

    /**
     * Places the caller's stack in the first empty slot of the named type. It returns false
     * without touching the stack if there is no inventory, no such slot type, or no empty slot.
     */
    static boolean equip(ServerPlayer player, String slot, ItemStack stack) {
        return CuriosApi.getCuriosInventory(player)
                .resolve()
                .flatMap(inv -> inv.getStacksHandler(slot))
                .map(handler -> {
                    IDynamicStackHandler stacks = handler.getStacks();
                    for (int i = 0; i < stacks.getSlots(); i++) {
                        // Only empty slots are used, so an occupied slot is never overwritten.
                        if (stacks.getStackInSlot(i).m_41619_()) {
                            stacks.setStackInSlot(i, stack);
                            return true;
                        }
                    }
                    return false;
                })
                .orElse(false);
    }

    /**
     * Walks every slot type and slot. The count is of slots cleared, not of items, so one stack of
     * 16 counts as 1.
     */
    static int removeMatching(Player player, Predicate<ItemStack> test) {
        return CuriosApi.getCuriosInventory(player).resolve().map(inv -> {
            int removed = 0;
            for (Map.Entry<String, ICurioStacksHandler> e : inv.getCurios().entrySet()) {
                IDynamicStackHandler stacks = e.getValue().getStacks();
                for (int i = 0; i < stacks.getSlots(); i++) {
                    // Empty slots are passed to the predicate too, and are cleared and counted if
                    // it accepts them.
                    if (test.test(stacks.getStackInSlot(i))) {
                        stacks.setStackInSlot(i, ItemStack.f_41583_);
                        removed++;
                    }
                }
            }
            return removed;
        }).orElse(0);
    }

    /**
     * Returns every slot of the type in index order, empty ones included. The result is a new
     * mutable list when the slot exists and the immutable List.of() when it doesn't.
     */
    static List<ItemStack> stacksIn(Player player, String slot) {
        return CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(inv -> inv.getStacksHandler(slot))
                .map(handler -> {
                    IDynamicStackHandler stacks = handler.getStacks();
                    List<ItemStack> out = new ArrayList<>();
                    for (int i = 0; i < stacks.getSlots(); i++) {
                        out.add(stacks.getStackInSlot(i));
                    }
                    return out;
                })
                .orElse(List.of());
    }

    /**
     * Uses Curios' own search across all slots instead of the manual loops used above.
     */
    static boolean anyMatch(Player player, Predicate<ItemStack> test) {
        return CuriosApi.getCuriosInventory(player).resolve()
                .map(inv -> !inv.findCurios(test).isEmpty())
                .orElse(false);
    }

    private CuriosImpl() {
    }
}
