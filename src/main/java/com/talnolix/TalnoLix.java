/*
 * Bootstraps the mod: the constructor runs once when the loader builds the mod instance and
 * attaches each deferred registry and feature initializer to the mod event bus. It also wires the
 * backpack upgrades when their conditions hold, registers a server and a client config, and
 * subscribes commonSetup. commonSetup later queues network registration and two compat setups. The
 * static id helper builds resource locations namespaced under MOD_ID for the rest of the code.
 */
package com.talnolix;

import com.mojang.logging.LogUtils;
import com.talnolix.backpacks.BackpackUpgrades;
import com.talnolix.compat.CuriosCompat;
import com.talnolix.compat.ToughAsNailsCompat;
import com.talnolix.dream.DreamRegistry;
import com.talnolix.lore.LoreEvents;
import com.talnolix.network.ModNetwork;
import com.talnolix.registry.ModAttributes;
import com.talnolix.registry.ModBlockEntities;
import com.talnolix.registry.ModBlocks;
import com.talnolix.registry.ModCreativeTabs;
import com.talnolix.registry.ModEffects;
import com.talnolix.registry.ModEnchantments;
import com.talnolix.registry.ModEntities;
import com.talnolix.registry.ModItems;
import com.talnolix.registry.ModMenus;
import com.talnolix.registry.ModRecipes;
import com.talnolix.registry.ModSounds;
import com.talnolix.registry.ModWorldgen;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(TalnoLix.MOD_ID)
public class TalnoLix {

    public static final String MOD_ID = "shadowslave";

    public static final Logger LOGGER = LogUtils.getLogger();

    public TalnoLix() {
        // Deferred registers only hand over their entries when this bus posts its registry events,
        // so every register call below has to happen here in the constructor, before registration
        // runs.
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Registry
        ModItems.ITEMS.register(modEventBus);
        ModBlocks.BLOCKS.register(modEventBus);
        ModWorldgen.FEATURES.register(modEventBus);
        ModWorldgen.BIOME_MODIFIERS.register(modEventBus);
        ModEntities.ENTITIES.register(modEventBus);
        ModSounds.SOUNDS.register(modEventBus);
        ModEffects.EFFECTS.register(modEventBus);
        ModEnchantments.ENCHANTMENTS.register(modEventBus);
        ModAttributes.ATTRIBUTES.register(modEventBus);
        ModCreativeTabs.TABS.register(modEventBus);
        // Both backpack mods must be loaded; if either is missing, nothing is registered for
        // backpacks and no warning is logged.
        if (ModList.get().isLoaded("sophisticatedbackpacks")
                && ModList.get().isLoaded("sophisticatedcore")) {
            // The standalone ssbackpackupgrades jar provides the same upgrades, so skip ours when it is present.
            if (ModList.get().isLoaded("ssbackpackupgrades")) {
                LOGGER.warn("Shadow Slave: the old ssbackpackupgrades jar is installed. Its upgrades are" +
                        " part of Shadow Slave since 4.0.9: remove that jar.");
            } else {
                BackpackUpgrades.init(modEventBus);
            }
        }
        ModMenus.MENUS.register(modEventBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modEventBus);
        ModRecipes.TYPES.register(modEventBus);
        ModRecipes.SERIALIZERS.register(modEventBus);
        DreamRegistry.register(modEventBus);
        LoreEvents.register(modEventBus);
        com.talnolix.rift.Riftbound.init(modEventBus);

        // Config
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.SERVER,
                com.talnolix.config.ConfigMigration.SERVER_SPEC);
        // The client config gets an explicit file name, while the server config above takes the
        // default name Forge derives from the mod id and config type.
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.CLIENT,
                com.talnolix.config.ClientConfig.SPEC,
                "shadowslave-client.toml");

        // Only commonSetup is subscribed here; everything else was registered directly in the
        // constructor.
        modEventBus.addListener(this::commonSetup);
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork defers each task to the main thread instead of the parallel setup phase, so
        // network registration and the compat setups do not run alongside other mods' setup code.
        event.enqueueWork(ModNetwork::register);
        event.enqueueWork(CuriosCompat::setup);
        event.enqueueWork(ToughAsNailsCompat::setup);
        LOGGER.info("Shadow Slave: the Nightmare Spell stirs.");
    }

    /**
     * Example: id("divine_soul_shard") yields shadowslave:divine_soul_shard; an invalid path makes
     * the ResourceLocation constructor throw.
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation(MOD_ID, path);
    }
}
