/*
 * Keeps a client-side table of looks keyed by the entity id each packet carries. onPacket adds or
 * replaces an entry when the packet is shown and drops it otherwise. lookFor reads the table
 * during rendering, and a logout empties it so no entries carry over to the next connection.
 */
package com.talnolix.client.godincarnate;

import com.talnolix.network.GodIncarnateLookPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side store of each player's look state from GodIncarnateLookPacket. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class GodIncarnateLookClient {

    public record Look(int form, int glow) {}

    private static final Map<Integer, Look> LOOKS = new HashMap<>();

    private GodIncarnateLookClient() {
    }

    public static void onPacket(GodIncarnateLookPacket packet) {
        if (packet.shown()) {
            LOOKS.put(packet.entityId(), new Look(packet.form(), packet.glow()));
        } else {
            LOOKS.remove(packet.entityId());
        }
    }

    static Look lookFor(Player player) {
        // Returns null when no shown packet has arrived for the value m_19879_ gives; the layer
        // then draws nothing.
        return LOOKS.get(player.m_19879_());
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        LOOKS.clear();
    }
}
