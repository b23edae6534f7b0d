/*
 * Carries an entity id, a shown flag and flag bits from server to client, and hands the decoded
 * record to the client-side look code.
 */
package com.talnolix.network;

import com.talnolix.client.monsterzero.MonsterZeroLookClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: whether {@code entityId} shows the Monster Zero look, and its flag bits. */
public record MonsterZeroLookPacket(int entityId, boolean shown, int flags) {

    /**
     * Entity id and flags go as varints and the boolean as one byte; decode reads the three back
     * in this same order.
     */
    public static void encode(MonsterZeroLookPacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.entityId);
        buf.writeBoolean(p.shown);
        buf.m_130130_(p.flags);
    }

    public static MonsterZeroLookPacket decode(FriendlyByteBuf buf) {
        return new MonsterZeroLookPacket(buf.m_130242_(), buf.readBoolean(), buf.m_130242_());
    }

    public static void handle(MonsterZeroLookPacket p, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor keeps the client class from loading on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MonsterZeroLookClient.onPacket(p));
    }
}
