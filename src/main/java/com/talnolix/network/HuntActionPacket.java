/*
 * Carries a player's hunt request for one clan from client to server. handle rejects a missing
 * sender, an index outside 0 to 64, a request the packet guard refuses, or a clan id not listed in
 * Clans.ALL. Only then does it dispatch on the action to Hunts or to a nearby Quartermaster.
 */
package com.talnolix.network;

import com.talnolix.clan.Hunts;
import com.talnolix.entity.Quartermaster;
import com.talnolix.spell.Clans;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: act on a clan's hunts — accept, claim or abandon one, trade with that
 * clan's nearby Quartermaster, or open its board.
 */
public record HuntActionPacket(Action action, ResourceLocation clan, int index) {
    public enum Action { ACCEPT, CLAIM, ABANDON, TRADE, BOARD }

    public static void encode(HuntActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.action);
        buf.m_130085_(msg.clan);
        buf.m_130130_(msg.index);
    }

    public static HuntActionPacket decode(FriendlyByteBuf buf) {
        return new HuntActionPacket(buf.m_130066_(Action.class), buf.m_130281_(), buf.m_130242_());
    }

    public static void handle(HuntActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sp = ctx.get().getSender();
        // The bounds are inclusive, so 0 and 64 both pass and 65 is dropped.
        if (sp == null || msg.index < 0 || msg.index > 64
                || !PacketGuard.allow(sp, PacketGuard.Kind.HUNT)) return;
        // This rejects any clan id the client sends that does not belong to a listed clan, before
        // any action runs.
        if (Clans.ALL.stream()
                .noneMatch(c -> c.id().equals(msg.clan))) return;

        switch (msg.action) {
            case ACCEPT -> Hunts.accept(sp, msg.clan, msg.index);
            // CLAIM uses only the clan and ignores the index.
            case CLAIM -> Hunts.claim(sp, msg.clan);
            // Abandon takes no clan, but the board that is reopened afterwards is the one for the
            // clan in the packet.
            case ABANDON -> { Hunts.abandon(sp); Hunts.openScreen(sp, msg.clan); }
            // BOARD opens the screen only when Hunts reports a Quartermaster of that clan nearby.
            // Otherwise nothing happens.
            case BOARD -> { if (Hunts.nearQuartermaster(sp, msg.clan)) Hunts.openScreen(sp, msg.clan); }
            case TRADE -> {
                // trade with the first matching Quartermaster within 8 blocks
                for (Quartermaster q : sp.m_284548_()
                        .m_6443_(Quartermaster.class,
                                sp.m_20191_().m_82400_(8.0), q -> msg.clan.equals(q.getClan()))) {
                    // Only the first match gets its trades opened. If no Quartermaster of the clan
                    // is in the box, the loop never runs and nothing is sent.
                    q.openTradesFor(sp);
                    break;
                }
            }
        }
    }
}
