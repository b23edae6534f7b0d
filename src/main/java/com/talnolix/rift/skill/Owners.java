package com.talnolix.rift.skill;

import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Maps each player's soul data to its server-side owner so that player's skill flags
 * can be read from the soul data. Registered on login / respawn / clone and periodically.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class Owners {
    private Owners() {
    }

    /**
     * Weak keys let soul data that is no longer referenced drop out of the map; the synchronized
     * wrapper guards access from several threads.
     */
    private static final Map<SoulData, UUID> OWNERS = Collections.synchronizedMap(new WeakHashMap<>());

    public static void register(ServerPlayer p) {
        SoulDataHelper.get(p).ifPresent(sd -> OWNERS.put(sd, p.m_20148_()));
    }

    /** The owning player (if online), or null. */
    public static ServerPlayer of(SoulData sd) {
        UUID id = sd == null ? null : OWNERS.get(sd);
        MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
        // Resolves the stored id to a player currently online; returns null when the server is not
        // running or the player is offline.
        return id == null || srv == null ? null : srv.m_6846_().m_11259_(id);
    }

    /** This soul-data owner's skill flag (0 when the owner is unknown/offline). */
    public static double flag(SoulData sd, String flag) {
        ServerPlayer p = of(sd);
        // An unknown or offline owner counts as having the flag at 0.
        return p == null ? 0 : Skills.flag(p, flag);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            register(p);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            register(p);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        // Clone and respawn can hand the player new soul data, so the mapping is added again for
        // it.
        if (e.getEntity() instanceof ServerPlayer p) {
            register(p);
        }
    }

    /** Safety net: (re)register periodically in case events were missed. */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer p
                && p.f_19797_ % 40 == 0) {
            register(p);
        }
    }
}
