package com.talnolix.client.monsterzero;

import com.talnolix.network.MonsterZeroLookPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side store of which players have the Monster Zero look active, as
 * {entityId → flags}. Fed by {@link MonsterZeroLookPacket}; the render layer reads it.
 * Cleared on logout.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class MonsterZeroLookClient {

    /**
     * Keyed by entity id, which is only meaningful within one connection; hence the clear on
     * logout.
     */
    private static final Map<Integer, Integer> LOOKS = new HashMap<>();

    private MonsterZeroLookClient() {}

    public static void onPacket(MonsterZeroLookPacket p) {
        // A repeat packet for the same id replaces the old flags instead of adding a second entry.
        if (p.shown()) LOOKS.put(p.entityId(), p.flags());
        else LOOKS.remove(p.entityId());
    }

    /** Look flags for a player entity, or null if they don't have one showing. */
    static Integer lookFor(Player player) {
        // Entities never announced, or already hidden, return null.
        return LOOKS.get(player.m_19879_());
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Stale ids from the old session could otherwise match unrelated players after
        // reconnecting.
        LOOKS.clear();
    }
}
