/*
 * Sends a stake screen click from client to server as an action and an index. The handler drops it
 * when there is no sender, when the index is outside 0 to 255, or when PacketGuard refuses it
 * under the SOUL_SEA count. Otherwise it hands the click to DuelStakes.onAction.
 */
package com.talnolix.network;

import com.talnolix.duel.DuelStakes;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: what the dueling player clicked on the stake screen. */
public record StakeActionPacket(Action action, int index) {

    /**
     * Every action carries an index, and that index must pass the 0 to 255 range check even for
     * NONE, CONFIRM, CANCEL and FAIR.
     */
    public enum Action { MEMORY, ECHO, NONE, CONFIRM, CANCEL, FAIR }

    public static void encode(StakeActionPacket m, FriendlyByteBuf buf) {
        buf.m_130068_(m.action);
        buf.m_130130_(m.index);
    }

    public static StakeActionPacket decode(FriendlyByteBuf buf) {
        return new StakeActionPacket(buf.m_130066_(Action.class), buf.m_130242_());
    }

    public static void handle(StakeActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sp = ctx.get().getSender();
        if (sp == null || msg.index < 0 || msg.index > 255) return;
        if (!PacketGuard.allow(sp, PacketGuard.Kind.SOUL_SEA)) return;
        DuelStakes.onAction(sp, msg.action, msg.index);
    }
}
