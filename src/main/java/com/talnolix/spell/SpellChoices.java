package com.talnolix.spell;

import com.talnolix.clan.ClanEvents;
import com.talnolix.clan.ClanPerks;
import com.talnolix.config.SoulConfig;
import com.talnolix.memory.Memories;
import com.talnolix.soul.InfectionMode;
import com.talnolix.soul.Origin;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** Applies a choice made in the Spell's own voice. */
public final class SpellChoices {
    /**
     * The soul's choice: the mode, the origin, and — when legacy — the clan,
     * applied together in one modify. Only applies while the soul still needs
     * its choice.
     */
    public static void apply(ServerPlayer player, InfectionMode mode, Origin origin,
                             @Nullable ResourceLocation clan) {
        SoulData current = SoulDataHelper.get(player).orElse(null);
        // A missing soul or one that has already chosen ignores the call, so a repeated packet
        // does nothing.
        if (current == null || !current.needsSpellChoice()) return;
        // Honor the server policy — a crafted packet must not bypass it — and
        // re-prompt when the choice is not allowed or not valid.
        boolean modeAllowed = (mode == InfectionMode.ACCEPT && SoulConfig.ALLOW_ACCEPT.get())
                || (mode == InfectionMode.CHANCE && SoulConfig.ALLOW_CHANCE.get());
        // Legacy needs a clan on the roster; Commoner ignores the clan entirely.
        boolean originValid = origin == Origin.COMMONER
                || (origin == Origin.LEGACY && clan != null && Clans.isKnown(clan));
        if (!modeAllowed || !originValid) {
            // Rejected choices reopen the screen after the usual delay instead of applying
            // anything.
            SpellEvents.requestScreen(player);
            return;
        }
        SoulDataHelper.modify(player, data -> {
            data.setInfectionMode(mode);
            data.setOrigin(origin);
            // The clan is stored only for Legacy, so a Commoner choice clears any clan sent with
            // it.
            data.setClan(origin == Origin.LEGACY ? clan : null);
            data.setLegacyGranted(true);
        });
        // The clan's opening Memory, if it has one.
        var memory = ClanPerks.startingMemory(origin == Origin.LEGACY ? clan : null);
        if (memory != null) Memories.grant(player, memory, true);
        ClanEvents.giveCompassIfNeeded(player);
        if (origin == Origin.LEGACY) {
            Spell.say(player, "spell.shadowslave.origin.legacy",
                    Component.m_237115_(Clans.translationKey(clan)));
        } else {
            Spell.say(player, "spell.shadowslave.origin.commoner");
        }
        if (mode == InfectionMode.ACCEPT) {
            // Accept infects at once; Chance waits for sleep rolls or the guaranteed day.
            Spell.infect(player);
        } else {
            Spell.say(player, "spell.shadowslave.chance.chosen");
        }
    }

    private SpellChoices() {}
}
