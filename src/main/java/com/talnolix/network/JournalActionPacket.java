/*
 * Carries a journal action from client to server. handle ignores a missing sender or a request the
 * packet guard refuses. For the others it runs the quest operation, then always re-sends the
 * journal through Quests.sendJournal so the screen reflects the result.
 */
package com.talnolix.network;

import com.talnolix.quest.Quests;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: act on the open journal — open it, accept / abandon / turn in a quest,
 *  or track one. Every action re-sends the journal. */
public record JournalActionPacket(Op op, String id) {

    public enum Op { OPEN, ACCEPT, ABANDON, TURN_IN, TRACK }

    public static void encode(JournalActionPacket m, FriendlyByteBuf buf) {
        buf.m_130068_(m.op);
        // The id is capped at 256 characters on both sides.
        buf.m_130072_(m.id, 256);
    }

    public static JournalActionPacket decode(FriendlyByteBuf buf) {
        return new JournalActionPacket(buf.m_130066_(Op.class), buf.m_130136_(256));
    }

    public static void handle(JournalActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sp = ctx.get().getSender();
        if (sp == null || !PacketGuard.allow(sp, PacketGuard.Kind.JOURNAL)) return;
        // Parsing can give null for a malformed string, which is why ACCEPT, ABANDON and TURN_IN
        // check it. The journal is still re-sent in that case.
        ResourceLocation id = ResourceLocation.m_135820_(msg.id);
        switch (msg.op) {
            case ACCEPT   -> { if (id != null) Quests.accept(sp, id); }
            case ABANDON  -> { if (id != null) Quests.abandon(sp, id); }
            case TURN_IN  -> { if (id != null) Quests.turnIn(sp, id); }
            // TRACK receives the raw string rather than the parsed id, so it runs even when
            // parsing failed.
            case TRACK    -> Quests.track(sp, msg.id);
            case OPEN     -> { /* just refresh below */ }
        }
        // This runs for every op, including ones skipped for a null id.
        Quests.sendJournal(sp, false);
    }
}
