package com.talnolix.client.moth;

import com.talnolix.network.MothLookPacket;
import com.talnolix.network.MothStatePacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side cache of replicated moth state: the look of each entity, and our own HUD snapshot. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class MothClient {
    private MothClient() {}

    /** entityId → look bits (kind packed above the flags byte). */
    private static final Map<Integer, Integer> LOOKS = new HashMap<>();

    /** Our own snapshot; zeroed on logout so a stale one never paints the HUD. */
    public static MothStatePacket state = new MothStatePacket(0, 0, 0, 0, 0, 0);

    public static void onLook(MothLookPacket packet) {
        // Kind 0 means the entity no longer wears anything.
        if (packet.kind() == 0) {
            // Removal rather than storing a zero keeps lookFor returning null for anything that
            // wears nothing.
            LOOKS.remove(packet.entityId());
        } else {
            // Kind is shifted above the low byte, so flags must fit in 8 bits; a flags value of
            // 0x1FF keeps only 0xFF. Kind 2 with flags 0x05 stores 0x205.
            LOOKS.put(packet.entityId(), packet.kind() << 8 | (packet.flags() & 0xFF));
        }
    }

    /**
     * The packet is kept whole and replaces the previous snapshot; the HUD reads it every frame.
     */
    public static void onState(MothStatePacket packet) {
        state = packet;
    }

    /** The cached look for a player entity, or null when it isn't wearing anything. */
    static Integer lookFor(Player player) {
        // A null result means either kind 0 was received or no look packet has arrived for this
        // entity id.
        return LOOKS.get(player.m_19879_());
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids from the old world would otherwise map to looks on unrelated entities after
        // reconnecting.
        LOOKS.clear();
        state = new MothStatePacket(0, 0, 0, 0, 0, 0);
    }
}
