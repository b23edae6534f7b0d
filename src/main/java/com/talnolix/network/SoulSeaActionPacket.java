/*
 * Carries one Soul Sea screen action and a slot index from client to server and routes it to the
 * memory, echo, accretion, trading, vault or form logic. The handler drops the packet when there
 * is no sender, when the index is outside 0 to 255, or when PacketGuard refuses it under the
 * SOUL_SEA limit. Only after those checks does it dispatch on the action. The action and the index
 * are written and read in the same order.
 */
package com.talnolix.network;

import com.talnolix.memory.Accretion;
import com.talnolix.memory.EchoForms;
import com.talnolix.memory.EchoGrowth;
import com.talnolix.memory.Echoes;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryTrading;
import com.talnolix.memory.MemoryVault;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: an action from the Soul Sea screen on the memory or echo at {@code index}. */
public record SoulSeaActionPacket(Action action, int index) {

    /**
     * Both sides must share this exact list, because the action travels as one of these constants
     * and decode reads it back against this class.
     */
    public enum Action {
        SUMMON_MEMORY, DISMISS_MEMORY, REFORGE_MEMORY,
        SUMMON_ECHO, DISMISS_ECHO, RELEASE_ECHO, TOGGLE_ECHOES,
        FEED_MEMORY, FEED_MEMORY_BULK,
        SEAL_MEMORY,
        EVOLVE_ECHO,
        STORE_MEMORY,
        IMPRINT_ECHO,
        ENCHANT_EXTRACT,
        ENCHANT_TOGGLE,
        ENCHANT_DISCARD
    }

    public static void encode(SoulSeaActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.action);
        buf.m_130130_(msg.index);
    }

    public static SoulSeaActionPacket decode(FriendlyByteBuf buf) {
        return new SoulSeaActionPacket(buf.m_130066_(Action.class), buf.m_130242_());
    }

    public static void handle(SoulSeaActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sp = ctx.get().getSender();
        // The index is checked before the rate limit, so out-of-range packets return early and are
        // not counted against the player.
        if (sp == null || msg.index < 0 || msg.index > 255) return;
        if (!PacketGuard.allow(sp, PacketGuard.Kind.SOUL_SEA)) return;
        switch (msg.action) {
            case SUMMON_MEMORY -> Memories.summon(sp, msg.index);
            case DISMISS_MEMORY -> Memories.dismiss(sp, msg.index);
            case REFORGE_MEMORY -> Memories.reforge(sp, msg.index);
            case SUMMON_ECHO -> Echoes.summon(sp, msg.index);
            case DISMISS_ECHO -> Echoes.dismiss(sp, msg.index);
            case RELEASE_ECHO -> Echoes.release(sp, msg.index);
            // TOGGLE_ECHOES and ENCHANT_EXTRACT ignore the index, but it must still pass the 0 to
            // 255 check above.
            case TOGGLE_ECHOES -> Echoes.toggle(sp);
            case FEED_MEMORY -> Accretion.feed(sp, msg.index, false);
            case FEED_MEMORY_BULK -> Accretion.feed(sp, msg.index, true);
            case SEAL_MEMORY -> MemoryTrading.seal(sp, msg.index);
            case EVOLVE_ECHO -> EchoGrowth.evolve(sp, msg.index);
            case STORE_MEMORY -> MemoryVault.store(sp, msg.index);
            case IMPRINT_ECHO -> EchoForms.imprint(sp, msg.index);
            case ENCHANT_EXTRACT -> MemoryVault.extract(sp);
            case ENCHANT_TOGGLE -> MemoryVault.toggle(sp, msg.index);
            case ENCHANT_DISCARD -> MemoryVault.discard(sp, msg.index);
        }
    }
}
