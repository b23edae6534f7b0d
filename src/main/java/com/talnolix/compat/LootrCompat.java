/*
 * Logs one info line after the server starts if Lootr is loaded, and changes no behaviour of its
 * own. Unlike the other compat checks, isLoaded asks ModList on every call instead of caching the
 * answer.
 */
package com.talnolix.compat;

import com.mojang.logging.LogUtils;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Optional Lootr support: logs on server start when Lootr is present.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class LootrCompat {

    public static final String MOD_ID = "lootr";

    private static final Logger LOGGER = LogUtils.getLogger();

    private LootrCompat() {
    }

    public static boolean isLoaded() {
        return ModList.get().isLoaded(MOD_ID);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (isLoaded()) {
            LOGGER.info("Lootr found: Shadow Slave's Dream Realm and Nightmare chests give each player their own loot");
        }
    }
}
