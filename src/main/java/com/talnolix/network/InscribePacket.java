/*
 * Carries an inscribing-table action from client to server and answers with a refreshed table. The
 * factory methods build each action with unused fields filled by empty strings and zeros. encode
 * and decode move every field in the same order and with the same length limits. handle needs soul
 * data for the sender, turns the action into a message key, and sends OpenInscribePacket with the
 * rank-based limits and that key. When a request is rejected, it sends nothing.
 */
package com.talnolix.network;

import com.talnolix.artisan.Inscription;
import com.talnolix.artisan.Inscriptions;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: act on the inscribing table — scribe one of the patterns, engrave a
 * custom inscription (trigger + effect + level + name), or erase one.
 *
 * <p>The server checks the pattern index and the trigger and effect ids, then answers with a
 * refreshed table and a result message.
 */
public record InscribePacket(Action action, int index, String trigger, String effect,
                             int level, String name) {

    public enum Action { PATTERN, CUSTOM, ERASE }

    /**
     * Only the index matters for PATTERN. The other fields are placeholders that handle ignores.
     */
    public static InscribePacket pattern(int index) {
        return new InscribePacket(Action.PATTERN, index, "", "", 0, "");
    }

    public static InscribePacket custom(Inscription.Trigger t,
                                        Inscription.Effect e,
                                        int level, String name) {
        // Trigger and effect travel as their id strings, and the server turns them back into
        // values with byId.
        return new InscribePacket(Action.CUSTOM, 0, t.id(), e.id(), level, name);
    }

    public static InscribePacket erase(int index) {
        return new InscribePacket(Action.ERASE, index, "", "", 0, "");
    }

    public static void encode(InscribePacket m, FriendlyByteBuf buf) {
        buf.m_130068_(m.action);
        buf.m_130130_(m.index);
        // These limits, 32, 32 and 64, must match decode's reads one for one.
        buf.m_130072_(m.trigger, 32);
        buf.m_130072_(m.effect, 32);
        buf.m_130130_(m.level);
        buf.m_130072_(m.name, 64);
    }

    public static InscribePacket decode(FriendlyByteBuf buf) {
        return new InscribePacket(buf.m_130066_(Action.class), buf.m_130242_(),
                buf.m_130136_(32), buf.m_130136_(32), buf.m_130242_(), buf.m_130136_(64));
    }

    public static void handle(InscribePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sp = ctx.get().getSender();
        if (!PacketGuard.allow(sp, PacketGuard.Kind.INSCRIBE)) return;
        // A sender with no soul data gets no reply at all.
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return;

        String message = switch (msg.action) {
            // ERASE always produces a key, so its outcome is always reported back.
            case ERASE -> Inscriptions.erase(sp, msg.index)
                    ? "inscribe.shadowslave.erased" : "inscribe.shadowslave.result.invalid";
            case PATTERN -> {
                // An out-of-range pattern index yields null, and the handler returns without
                // refreshing the table.
                if (msg.index < 0 || msg.index >= Inscriptions.PATTERNS.size()) {
                    yield null;
                }
                // Patterns are inscribed with the flag false, while custom inscriptions below pass
                // true.
                yield result(sp, Inscriptions.inscribe(
                        sp, Inscriptions.PATTERNS.get(msg.index), false));
            }
            case CUSTOM -> {
                var t = Inscription.Trigger.byId(msg.trigger);
                var e = Inscription.Effect.byId(msg.effect);
                // An unknown trigger or effect id yields null, so the request is dropped silently.
                if (t == null || e == null) yield null;
                // The custom inscription uses the client-sent name and level as they arrive, with
                // an empty string as its last argument.
                yield result(sp, Inscriptions.inscribe(sp,
                        new Inscription(msg.name, t, e, msg.level, ""), true));
            }
        };
        // A null message marks a rejected request, so nothing is sent back.
        if (message == null) return;

        // Refresh the table with where things now stand.
        ModNetwork.sendToPlayer(new OpenInscribePacket(
                Inscriptions.maxLevel(data.getRank()),
                Inscriptions.maxSlots(data.getRank()),
                Inscriptions.canCraftOwn(data.getRank()),
                message), sp);
    }

    /**
     * On OK, a sound plays at the player's position and the written key is returned. Any other
     * result becomes the result prefix plus the constant's lowercase name, so each such constant
     * needs a matching translation key. Locale.ROOT keeps that lowercasing the same under every
     * default locale.
     */
    private static String result(ServerPlayer sp, Inscriptions.Result r) {
        if (r == Inscriptions.Result.OK) {
            sp.m_284548_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_11887_,
                    SoundSource.PLAYERS, 1.0F, 1.1F);
            return "inscribe.shadowslave.written";
        }
        return "inscribe.shadowslave.result." + r.name().toLowerCase(Locale.ROOT);
    }
}
