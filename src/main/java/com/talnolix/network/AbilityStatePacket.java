/*
 * Sends a player's essence, its maximum and per-slot ability rows to the client, where
 * ClientPacketHandler.handleAbilityState takes them. The three lists are parallel: row i holds the
 * cooldown, cooldown maximum and cost of slot i. encode writes a count, then the rows interleaved.
 * present is a bitmask kept apart from the rows and tested through has.
 */
package com.talnolix.network;

import com.talnolix.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: essence, the essence maximum, and per-slot cooldowns, cooldown
 * maximums and costs, plus a bitmask of which slots are present.
 */
public record AbilityStatePacket(int essence, int maxEssence, List<Integer> cooldowns, List<Integer> cooldownMax,
                                 List<Integer> costs, int present) {
    /** Upper bound on the slot rows read from the wire. */
    private static final int MAX_SLOTS = 8;

    /**
     * Bit slot of present marks that slot. With present 5 (binary 101), has(0) and has(2) are true
     * and has(1) is false. Slots of 32 or more wrap, because Java masks int shift counts to five
     * bits.
     */
    public boolean has(int slot) {   return (present & (1 << slot)) != 0; }

    public static void encode(AbilityStatePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.essence);
        buf.m_130130_(msg.maxEssence);
        // The count comes from cooldowns alone, so cooldownMax and costs must be at least as long,
        // or get throws.
        buf.m_130130_(msg.cooldowns.size());
        for (int i = 0; i < msg.cooldowns.size(); i++) {
            buf.m_130130_(msg.cooldowns.get(i));
            buf.m_130130_(msg.cooldownMax.get(i));
            buf.m_130130_(msg.costs.get(i));
        }
        buf.m_130130_(msg.present);
    }

    public static AbilityStatePacket decode(FriendlyByteBuf buf) {
        int essence = buf.m_130242_(), max = buf.m_130242_();
        // A count above 8 reads only 8 rows, and a negative count reads none.
        int n = Math.min(MAX_SLOTS, buf.m_130242_());
        List<Integer> cd = new ArrayList<>(), cdMax = new ArrayList<>(), costs = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            cd.add(buf.m_130242_());
            cdMax.add(buf.m_130242_());
            costs.add(buf.m_130242_());
        }
        return new AbilityStatePacket(essence, max, cd, cdMax, costs, buf.m_130242_());
    }

    public static void handle(AbilityStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleAbilityState(msg));
    }
}
