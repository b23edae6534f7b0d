/*
 * Grants and checks milestone advancements, each found by prefixing a step id with "guide/" and
 * resolving it through TalnoLix.id on the server's advancement list. Granting completes every
 * criterion the advancement still lists and then tells Quests, so quests can react to the new
 * milestone. STEPS gathers every step id declared here.
 */
package com.talnolix.util;

import com.talnolix.TalnoLix;
import com.talnolix.quest.Quests;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/**
 * The recommended-progression advancement ladder at {@code guide/*}.
 */
public final class Guide {

    /**
     * Step ids; the advancement looked up is guide/ followed by the id, e.g. "castle" resolves
     * guide/castle.
     */
    public static final String INFECTED = "infected", CORE_SATURATED = "core_saturated",
            CLAN_HUNT = "clan_hunt", FIRST_NIGHTMARE = "first_nightmare", ASPECT = "aspect",
            FIRST_MEMORY = "first_memory", FIRST_ECHO = "first_echo", MEMORY_GROWN = "memory_grown",
            REFORGED = "reforged", FULL_SET = "full_set", CRAFTED_MEMORY = "crafted_memory",
            DREAM_REALM = "dream_realm", CASTLE = "castle", GUARDIAN = "guardian",
            ALL_SHARDS = "all_shards", GATE_WARDEN = "gate_warden", AWAKENED = "awakened",
            WORLD_BOSS = "world_boss", FRENZY_HERALD = "frenzy_herald",
            SUNKEN_QUARTER = "sunken_quarter", LIGHTHOUSE = "lighthouse", DUEL = "duel",
            WAY_BACK = "way_back", BARROW_KING = "barrow_king",
            BASTION = "bastion", BASTION_BOSS = "bastion_boss",
            CHAINED_ISLES = "chained_isles", ISLES_BOSS = "isles_boss",
            STAKED_DUEL = "staked_duel", ECHO_EVOLVED = "echo_evolved",
            SECOND_NIGHTMARE = "second_nightmare", THIRD_NIGHTMARE = "third_nightmare",
            FOURTH_NIGHTMARE = "fourth_nightmare", SACRED_ROAD = "sacred_road",
            FIFTH_NIGHTMARE = "fifth_nightmare", VERMILION_EMPEROR = "vermilion_emperor",
            ARGENT_EMPEROR = "argent_emperor";

    /** Grants a milestone; no-op when already made or its advancement is absent. */
    public static void grant(ServerPlayer sp, String step) {
        // The lookup returns null when no advancement has this id, so an unknown step does
        // nothing.
        var adv = sp.f_8924_.m_129889_().m_136041_(TalnoLix.id("guide/" + step));
        if (adv == null) return;
        var progress = sp.m_8960_().m_135996_(adv);
        // An already completed milestone returns early, so Quests is not told twice.
        if (progress.m_8193_()) return;
        // Awards each criterion the progress lists, so a multi-criterion advancement completes at
        // once.
        for (String criterion : progress.m_8219_())
            sp.m_8960_().m_135988_(adv, criterion);
        // Lets the quests react to the new milestone.
        Quests.onMilestone(sp);
    }

    /** Has the player already made the milestone? */
    public static boolean has(ServerPlayer sp, String step) {
        // An absent advancement counts as not made, rather than failing.
        var adv = sp.f_8924_.m_129889_().m_136041_(TalnoLix.id("guide/" + step));
        return adv != null && sp.m_8960_().m_135996_(adv).m_8193_();
    }

    /** Every milestone step. */
    public static final Set<String> STEPS = Set.of(
            INFECTED, CORE_SATURATED, CLAN_HUNT, FIRST_NIGHTMARE, ASPECT, FIRST_MEMORY,
            FIRST_ECHO, MEMORY_GROWN, REFORGED, FULL_SET, CRAFTED_MEMORY, DREAM_REALM,
            CASTLE, GUARDIAN, ALL_SHARDS, GATE_WARDEN, AWAKENED, WORLD_BOSS, FRENZY_HERALD,
            SUNKEN_QUARTER, LIGHTHOUSE, DUEL, WAY_BACK, BARROW_KING,
            BASTION, BASTION_BOSS, CHAINED_ISLES, ISLES_BOSS, STAKED_DUEL,
            ECHO_EVOLVED, SECOND_NIGHTMARE, THIRD_NIGHTMARE, FOURTH_NIGHTMARE,
            SACRED_ROAD, FIFTH_NIGHTMARE, VERMILION_EMPEROR, ARGENT_EMPEROR);

    /**
     * Private so the class serves only as a holder of static helpers.
     */
    private Guide() {}
}
