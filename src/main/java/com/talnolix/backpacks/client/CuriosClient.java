package com.talnolix.backpacks.client;

import com.talnolix.backpacks.tier.BackpackTiers;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.p3pp3rf1y.sophisticatedbackpacks.compat.curios.BackpackCurioRenderer;

import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

/**
 * Renders the new backpack tiers in the Curios backpack slot, reusing the standard Sophisticated
 * Backpacks renderer. Only ever called when Curios is loaded (see {@link ClientSetup}).
 */
final class CuriosClient {

    private CuriosClient() {}

    static void register() {
        for (Supplier<? extends Item> s : BackpackTiers.items()) {
            // Each tier item reuses the same renderer class, with a fresh instance per item.
            CuriosRendererRegistry.register(s.get(), BackpackCurioRenderer::new);
        }
    }
}
