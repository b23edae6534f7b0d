package com.talnolix.spell;

import com.talnolix.aspect.Aspects;
import com.talnolix.nightmare.FirstGate;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.trait.TraitSlots;
import com.talnolix.trait.Traits;
import com.talnolix.util.Guide;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * General Spell utilities — the speaking voice, plus the Infection ritual.
 */
public final class Spell {
    // Set by SpellGlitches: game-tick until which the Spell is silent.
    public static volatile long silentUntil = 0;

    /**
     * Compares the player's level game time with a single server-wide deadline, so silence applies
     * to every player at once.
     */
    static boolean silent(ServerPlayer player) { return player.m_9236_().m_46467_() < silentUntil; }

    /**
     * Speaks to the player in the Spell's voice as a system chat line, unless
     * the Spell is currently silent. {@link #message(String, Object...)} is the
     * same line without delivering it.
     */
    public static void say(ServerPlayer player, String key, Object... args) {
        // While silent the line is dropped, not queued for later.
        if (silent(player)) return;
        player.m_213846_(message(key, args));
    }

    /**
     * Whispers a fleeting line to the action bar, unless the Spell is
     * currently silent.
     */
    public static void whisper(ServerPlayer player, String key, Object... args) {
        if (silent(player)) return;
        // The true flag sends it to the action bar instead of chat.
        player.m_5661_(message(key, args), true);
    }

    /** Builds the Spell's styled line without delivering it. */
    public static MutableComponent message(String key, Object... args) {
        return Component.m_237110_(key, args)
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC);
    }

    /**
     * The Infection ritual: makes the soul an Aspirant, rolls fresh traits and
     * a pending Aspect, and resets the nights slept. Idempotent.
     * Returns true if the Infection happened now.
     */
    public static boolean infect(ServerPlayer player) {
        // A one-element array lets the lambda report back whether the change happened.
        boolean[] infected = {false};
        SoulDataHelper.modify(player, data -> {
            // Already infected souls are left untouched, which is what makes repeated calls
            // harmless.
            if (data.getRank().isInfected()) return;
            data.setRank(Rank.ASPIRANT);
            // Traits are cleared before the roll so three fresh ones replace any earlier set.
            data.clearTraits();
            data.getTraits().addAll(Traits.roll(player.m_217043_(), 3));
            // The Aspect roll is given the data after the new traits are added, so it sees them.
            data.setPendingAspect(Aspects.roll(player.m_217043_(), data));
            // Nights slept resets so a later Chance count starts from zero.
            data.setNightsSlept(0);
            infected[0] = true;
        });
        // Sounds, lines and grants run only on the call that actually infected, never on repeats.
        if (infected[0]) {
            // The Infection, in the Spell's voice; the second line has a
            // variant when the gateway entry is in use.
            player.m_6330_(SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0F, 0.6F);
            Spell.say(player, "spell.shadowslave.infected.1");
            Spell.say(player, FirstGate.gatewayEntry() ? "spell.shadowslave.infected.2.gateway"
                    : "spell.shadowslave.infected.2");
            FirstGate.remind(player);
            Guide.grant(player, "infected");
            // Reports the rolled traits, if any.
            SoulDataHelper.get(player).ifPresent(d -> {
                if (!d.getTraits().isEmpty()) {
                    Spell.say(player, "soul_attribute.shadowslave.gained",
                            Traits.describe(d.getTraits()));
                }
            });
            // Fills the trait slots the soul can now hold.
            TraitSlots.fill(player);
        }
        return infected[0];
    }

    private Spell() {}
}
