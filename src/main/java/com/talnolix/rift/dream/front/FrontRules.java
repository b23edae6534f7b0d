/*
 * Decides whether a player may use a front's gate. minRank reads each front's minimum rank from
 * server config and falls back to a fixed rank when the configured value doesn't resolve. hasRank
 * and mayEnter accept a player who either holds a key that GateAspects accepts for the front or
 * has soul data at that rank or higher. mayEnter also refuses entry while the player is in a boss
 * fight, and it reports either refusal to the player as a red translated message.
 */
package com.talnolix.rift.dream.front;

import com.talnolix.dream.region.RegionBosses;
import com.talnolix.rift.RiftConfig;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulDataHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Rank gating for the fronts; a key that {@link GateAspects} accepts bypasses the rank check. */
public final class FrontRules {

    private FrontRules() { }

    /** The minimum dream rank that opens {@code r} (server config, with a fallback). */
    public static Rank minRank(FrontRegion r) {
        // The chain compares by identity against the FrontRegion constants. HIVE has no branch of
        // its own and is served by the final else, as would any front added to FrontRegion without
        // a branch here.
        String id; Rank fallback;
        if (r == FrontRegion.CRUSADE)         { id = RiftConfig.IRONFALL_RANK.get(); fallback = Rank.AWAKENED; }
        else if (r == FrontRegion.RIFT)       { id = RiftConfig.RIFT_RANK.get(); fallback = Rank.TRANSCENDENT; }
        else if (r == FrontRegion.WILDHUNT)   { id = RiftConfig.WILDHUNT_RANK.get(); fallback = Rank.AWAKENED; }
        else if (r == FrontRegion.SCHOOL)     { id = RiftConfig.SCHOOL_RANK.get(); fallback = Rank.SLEEPER; }
        else if (r == FrontRegion.TOMB)       { id = RiftConfig.TOMB_RANK.get(); fallback = Rank.AWAKENED; }
        else if (r == FrontRegion.BLIGHT)     { id = RiftConfig.BLIGHT_RANK.get(); fallback = Rank.SLEEPER; }
        else if (r == FrontRegion.MIRROR)     { id = RiftConfig.MIRROR_RANK.get(); fallback = Rank.AWAKENED; }
        else if (r == FrontRegion.LIGHT)      { id = RiftConfig.LIGHT_RANK.get(); fallback = Rank.AWAKENED; }
        else if (r == FrontRegion.SHADOW)     { id = RiftConfig.SHADOW_RANK.get(); fallback = Rank.AWAKENED; }
        else if (r == FrontRegion.DIVINE)     { id = RiftConfig.DIVINE_RANK.get(); fallback = Rank.ASCENDED; }
        else if (r == FrontRegion.DEMONIC)    { id = RiftConfig.DEMONIC_RANK.get(); fallback = Rank.ASCENDED; }
        else if (r == FrontRegion.ATLANTIS)   { id = RiftConfig.ATLANTIS_RANK.get(); fallback = Rank.AWAKENED; }
        else if (r == FrontRegion.VESPER)     { id = RiftConfig.VESPER_RANK.get(); fallback = Rank.ASCENDED; }
        else if (r == FrontRegion.ABYSS)      { id = RiftConfig.ABYSS_RANK.get(); fallback = Rank.AWAKENED; }
        else if (r == FrontRegion.FROST)      { id = RiftConfig.FROST_RANK.get(); fallback = Rank.AWAKENED; }
        else if (r == FrontRegion.WILD)       { id = RiftConfig.WILD_RANK.get(); fallback = Rank.AWAKENED; }
        else if (r == FrontRegion.DRAGON)     { id = RiftConfig.DRAGON_RANK.get(); fallback = Rank.ASCENDED; }
        else if (r == FrontRegion.CRYSTAL)    { id = RiftConfig.CRYSTAL_RANK.get(); fallback = Rank.AWAKENED; }
        else if (r == FrontRegion.STONE)      { id = RiftConfig.STONE_RANK.get(); fallback = Rank.ASCENDED; }
        else if (r == FrontRegion.THRONE)     { id = RiftConfig.THRONE_RANK.get(); fallback = Rank.TRANSCENDENT; }
        else if (r == FrontRegion.OASIS)      { id = RiftConfig.OASIS_RANK.get(); fallback = Rank.ASCENDED; }
        else if (r == FrontRegion.CARAPACE)   { id = RiftConfig.CARAPACE_RANK.get(); fallback = Rank.TRANSCENDENT; }
        else if (r == FrontRegion.WORMWOOD)   { id = RiftConfig.WORMWOOD_RANK.get(); fallback = Rank.ASCENDED; }
        else                                   { id = RiftConfig.HIVE_RANK.get(); fallback = Rank.ASCENDED; }
        Rank rank = Rank.byId(id);
        // A config string that Rank.byId can't resolve, or one that resolves to NONE, falls back
        // to the fixed rank, so a front never opens at rank NONE through config.
        return rank == null || rank == Rank.NONE ? fallback : rank;
    }

    /** Whether {@code p} clears {@code r}'s rank OR carries an {@link GateAspects aspected} key that opens it. */
    public static boolean hasRank(ServerPlayer p, FrontRegion r) {
        Rank need = minRank(r);
        // The aspect check runs first and short-circuits the soul-data lookup. A player with no
        // soul data gets false from orElse, so only an accepted key lets them in.
        return GateAspects.opens(p, r)
                || SoulDataHelper.get(p).map(d -> d.getRank().atLeast(need)).orElse(false);
    }

    /** Whether {@code p} may walk {@code r}'s gate right now: at rank, and no boss fight in progress. */
    public static boolean mayEnter(ServerPlayer p, FrontRegion r) {
        // The rank is worked out even when a key would open the gate, because the refusal message
        // below names the required rank.
        Rank need = minRank(r);
        boolean ok = GateAspects.opens(p, r)
                || SoulDataHelper.get(p).map(d -> d.getRank().atLeast(need)).orElse(false);
        // The rank refusal comes before the fight check, so a player who lacks the rank and is in
        // a fight sees only the rank message.
        if (!ok) {
            // The message fills the rank's translation key and the front's "region.ssriftbound." +
            // key name into the translated text, and passes true to m_5661_.
            p.m_5661_(Component.m_237110_("ssriftbound.front.fail.rank",
                    Component.m_237115_(need.translationKey()),
                    Component.m_237115_("region.ssriftbound." + r.key)).m_130940_(ChatFormatting.RED), true);
            return false;
        }
        // Even a player at rank, or one with an accepted key, is refused while RegionBosses
        // reports them in a fight.
        if (RegionBosses.inFight(p)) {
            p.m_5661_(Component.m_237115_("ssriftbound.gate.fail.fight").m_130940_(ChatFormatting.RED), true);
            return false;
        }
        return true;
    }
}
