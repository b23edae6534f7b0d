/*
 * Registers client-side tinting and Curios rendering for the backpack tiers listed by
 * BackpackTiers. init hooks three listeners onto the mod bus: item tints read per-stack colors
 * with defaults, block tints reuse the netherite backpack's block color handler, and client setup
 * queues CuriosClient.register only when curios is loaded.
 */
package com.talnolix.backpacks.client;

import com.talnolix.backpacks.tier.BackpackTiers;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.p3pp3rf1y.sophisticatedbackpacks.init.ModBlocks;

/** Client-side wiring: item colors, block colors and Curios render registration. */
public final class ClientSetup {

    /**
     * RGB defaults used when a stack carries no color of its own, cloth for tint layer 0 and
     * border for layer 1.
     */
    private static final int DEFAULT_CLOTH = 0xCC613A;
    private static final int DEFAULT_BORDER = 0x622E1A;

    private ClientSetup() {}

    public static void init(IEventBus modBus) {
        modBus.addListener(ClientSetup::itemColors);
        modBus.addListener(ClientSetup::blockColors);
        modBus.addListener(ClientSetup::clientSetup);
    }

    /** Items are dyeable: layer 0 uses "clothColor", layer 1 uses "borderColor". */
    private static void itemColors(RegisterColorHandlersEvent.Item event) {
        // The suppliers are resolved here, inside the event, so BackpackTiers.registerItems must
        // already have assigned its item fields; otherwise items() throws, because List.of rejects
        // null elements.
        ItemLike[] items = BackpackTiers.items().stream().map(Supplier::get).toArray(ItemLike[]::new);
        event.register((stack, tintIndex) -> {
            if (tintIndex == 0) {
                return color(stack, "clothColor", DEFAULT_CLOTH);
            }
            if (tintIndex == 1) {
                return color(stack, "borderColor", DEFAULT_BORDER);
            }
            // All bits set, so any other tint layer keeps its texture color.
            return 0xFFFFFFFF;
        }, items);
    }

    /**
     * Returns fallback when the stack's tag is null or m_128441_(key) is false; otherwise returns
     * the int from m_128451_(key).
     */
    private static int color(ItemStack stack, String key, int fallback) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(key) ? tag.m_128451_(key) : fallback;
    }

    private static void blockColors(RegisterColorHandlersEvent.Block event) {
        Block[] blocks = BackpackTiers.blocks().stream().map(Supplier::get).toArray(Block[]::new);
        // Each new block is tinted by the handler for NETHERITE_BACKPACK's m_49966_ state at the
        // same level, pos and tint index.
        event.register(
                (state, level, pos, tintIndex) -> Minecraft.m_91087_().m_91298_().m_92577_(
                        ModBlocks.NETHERITE_BACKPACK.get().m_49966_(), level, pos, tintIndex),
                blocks);
    }

    private static void clientSetup(FMLClientSetupEvent event) {
        if (ModList.get().isLoaded("curios")) {
            // enqueueWork defers the call to the main thread, and the isLoaded check keeps the
            // Curios-only class from being loaded without that mod.
            event.enqueueWork(CuriosClient::register);
        }
    }
}
