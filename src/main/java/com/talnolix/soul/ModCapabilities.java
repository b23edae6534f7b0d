/*
 * Declares the capability handle for SoulData and registers the SoulData type when Forge fires the
 * capability registration event on the mod event bus.
 */
package com.talnolix.soul;

import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Capability registration on the mod bus. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModCapabilities {

    /**
     * The handle comes from a type token, so it is keyed by SoulData and is only usable once the
     * register method below has run.
     */
    public static final Capability<SoulData> SOUL_DATA = CapabilityManager.get(new CapabilityToken<>() {
    });

    @SubscribeEvent
    public static void register(RegisterCapabilitiesEvent event) {
        event.register(SoulData.class);
    }

    private ModCapabilities() {
    }
}
