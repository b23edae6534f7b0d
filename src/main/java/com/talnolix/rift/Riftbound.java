/*
 * Sets up the Riftbound layer on the shared mod event bus. It wires the deferred registers, adds
 * listeners for entity attributes, spawn placements and creative tabs, and queues network setup
 * for common setup.
 */
package com.talnolix.rift;

import com.mojang.logging.LogUtils;
import com.talnolix.rift.block.RiftBlocks;
import com.talnolix.rift.item.RiftItems;
import com.talnolix.rift.net.RiftNet;
import com.talnolix.rift.relic.Relics;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.Logger;

/** Bootstraps the Riftbound layer. */
public final class Riftbound {
    public static final String MOD_ID = "ssriftbound";
    /** The Forge mod id of the host mod. */
    public static final String FORGE_MOD = "shadowslave";
    public static final Logger LOGGER = LogUtils.getLogger();

    public static final ResourceLocation RIFT_WALKER = id("rift_walker");
    public static final ResourceLocation RIFT_ANCHOR = id("rift_anchor");

    private Riftbound() {}

    /** Wire every Riftbound registry onto the shared bus and the Riftbound config. */
    public static void init(IEventBus bus) {
        RiftRegistry.ENTITIES.register(bus);
        // The item, block and relic init calls run before their registers are attached to the bus
        // below.
        RiftItems.init();
        RiftBlocks.init();
        Relics.init();
        RiftBlocks.BLOCKS.register(bus);
        RiftRegistry.ITEMS.register(bus);
        RiftItems.TABS.register(bus);
        bus.addListener(RiftRegistry::attributes);
        bus.addListener(RiftRegistry::spawnPlacements);
        bus.addListener(RiftRegistry::tabs);
        // enqueueWork defers RiftNet.init to the main thread during common setup.
        bus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(RiftNet::init));

        // Registers the same SPEC that RiftPresets writes to and saves.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, RiftConfig.SPEC, "ssriftbound-common.toml");
    }

    /**
     * Builds an id in the MOD_ID namespace, such as ssriftbound:rift_walker.
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation(MOD_ID, path);
    }
}
