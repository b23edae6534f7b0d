package com.talnolix.nightmare.second;

import com.talnolix.booktwo.AshfallShore;
import com.talnolix.domain.War;
import com.talnolix.dream.DreamConfig;
import com.talnolix.rift.RiftHooks;
import com.talnolix.sacred.SacredRoad;
import com.talnolix.sixth.SixthNightmare;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.soul.SoulStats;
import com.talnolix.spell.Spell;
import com.talnolix.untethered.Untethered;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Nightmare tiers: the rank needed to open a tier, the rank it brings you
 * to when you beat it, and whether a player may enter right now.
 *
 * <p>Tiers 20 and above are pseudo-tiers for other nightmares that go
 * through the same entry checks.</p>
 */
public final class NightmareTiers {

    public static final int MIN = 2;

    /** The highest tier. */
    public static final int MAX = 5;
    /** The highest tier that grows as seeds. */
    public static final int GROWN_MAX = 4;
    /** Pseudo-tier for the Great Nightmare gate. */
    public static final int GREAT_GATE = 20;
    /** Pseudo-tier for the kingdom's entrance. */
    public static final int KINGDOM = 21;
    /** Pseudo-tier for the war battle in Godgrave. */
    public static final int BATTLE = 22;
    /** Pseudo-tier for the Sixth Nightmare. */
    public static final int SIXTH = 23;
    /** Pseudo-tier for the Ashfall Shore. */
    public static final int ASHFALL = 24;

    private static final String CLEARED_KEY = "shadowslave_nightmares_cleared";

    private NightmareTiers() {
    }

    /** Rank you must have to be allowed to open a nightmare of this tier. */
    public static Rank requiredRank(int tier) {
        return switch (tier) {
            case 3 -> Rank.ASCENDED;
            case 4 -> Rank.TRANSCENDENT;
            case 5 -> Rank.SUPREME;
            default -> Rank.AWAKENED;
        };
    }

    /** Rank that beating a nightmare of this tier brings you to. */
    public static Rank rewardRank(int tier) {
        return switch (tier) {
            case 3 -> Rank.TRANSCENDENT;
            case 4 -> Rank.SUPREME;
            case 5 -> Rank.SACRED;
            default -> Rank.ASCENDED;
        };
    }

    // ------------------------------------------------------------------
    //  cleared
    // ------------------------------------------------------------------

    /** Highest tier cleared: the stored value or what the rank implies, whichever is higher. */
    public static int cleared(Player player, SoulData data) {
        int stored = player.getPersistentData()
                .m_128469_(Player.PERSISTED_NBT_TAG)
                .m_128451_(CLEARED_KEY);
        Rank r = data.getRank();
        // Rank implies tiers already cleared, so players who got the rank another way are not sent
        // back to lower tiers.
        int byRank = r.atLeast(Rank.SACRED) ? 5
                : r.atLeast(Rank.SUPREME) ? 4
                : r.atLeast(Rank.TRANSCENDENT) ? 3
                : r.atLeast(Rank.ASCENDED) ? 2
                : r.atLeast(Rank.SLEEPER) ? 1 : 0;
        // Either source alone can raise the cleared tier; neither can lower it.
        return Math.max(stored, byRank);
    }

    /** Records a cleared tier in the data kept across deaths; never lowers it. */
    static void markCleared(ServerPlayer sp, int tier) {
        CompoundTag t = sp.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        if (t.m_128451_(CLEARED_KEY) < tier) {
            t.m_128405_(CLEARED_KEY, tier);
        }
        // Writes the compound back, so the value is kept even when the persisted tag did not exist
        // before.
        sp.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, t);
    }

    /** Whether beating this tier raises the player's rank. */
    public static boolean advances(SoulData data, int tier) {
        // Only a run at exactly the required rank raises the rank; a player above it gains
        // nothing.
        return data.getRank() == requiredRank(tier);
    }

    /** The next seed tier the player can open, or 0 if none. */
    public static int next(Player p, SoulData data) {
        int t = cleared(p, data) + 1;
        // Gives 0 when the next tier is past GROWN_MAX, so tier 5 is never offered as a seed.
        return t >= MIN && t <= GROWN_MAX && data.getRank().atLeast(requiredRank(t)) ? t : 0;
    }

    // ------------------------------------------------------------------
    //  eligible
    // ------------------------------------------------------------------

    /** Whether the player may enter a nightmare of this tier now; if not and {@code tell}, says why. */
    public static boolean eligible(ServerPlayer sp, int tier, boolean tell) {
        // The rift block is checked before any other rule, pseudo-tiers included.
        if (RiftHooks.nightmareBlocked(sp, tier, tell)) {
            return false;
        }
        if (tier == SIXTH) {
            return SixthNightmare.eligible(sp, tell);
        }
        if (tier == ASHFALL) {
            return AshfallShore.eligible(sp, tell);
        }
        if (tier == BATTLE) {
            // Needs a war side and to be in Godgrave.
            boolean ok = !War.side(sp).isEmpty() && War.inGodgrave(sp);
            if (!ok && tell) {
                Spell.whisper(sp, "war.shadowslave.status_no_side");
            }
            return ok;
        }
        if (tier == KINGDOM) {
            // Only needs the Awakened rank.
            boolean ok = SoulDataHelper.get(sp).map(d -> d.getRank().atLeast(Rank.AWAKENED)).orElse(false);
            if (!ok && tell) {
                Spell.whisper(sp, "second_nightmare.shadowslave.seed.too_weak", name(tier),
                        Component.m_237115_(Rank.AWAKENED.translationKey()));
            }
            return ok;
        }
        // This check comes after the pseudo-tiers, so the Untethered may still enter the Sixth,
        // Ashfall, battle and kingdom nightmares.
        if (Untethered.is(sp)) {
            // The Untethered cannot enter these nightmares.
            if (tell) {
                Spell.whisper(sp, "untethered.shadowslave.no_nightmares");
            }
            return false;
        }
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (tier == GREAT_GATE) {
            // The Great Nightmare is open to every dreamer who is at least Awakened.
            boolean ok = data != null && data.getRank().atLeast(Rank.AWAKENED);
            if (!ok && tell) {
                Spell.whisper(sp, "second_nightmare.shadowslave.seed.too_weak", name(tier),
                        Component.m_237115_(Rank.AWAKENED.translationKey()));
            }
            return ok;
        }
        Rank needs = requiredRank(tier);
        if (data == null || !data.getRank().atLeast(needs)) {
            if (tell) {
                Spell.whisper(sp, "second_nightmare.shadowslave.seed.too_weak", name(tier),
                        Component.m_237115_(needs.translationKey()));
            }
            return false;
        }
        // Tier 2 needs cleared 1, which every Sleeper has through the rank rule in cleared.
        if (cleared(sp, data) < tier - 1) {
            // The tier below must be cleared first.
            if (tell) {
                Spell.whisper(sp, "second_nightmare.shadowslave.seed.not_yet", name(tier - 1));
            }
            return false;
        }
        if (tier == MAX && !SacredRoad.ready(sp)) {
            // The highest tier also needs the Sacred Road.
            if (tell) {
                Spell.whisper(sp, "second_nightmare.shadowslave.seed.not_called");
            }
            return false;
        }
        // Already being in a run fails without a message, even when tell is set.
        if (SecondNightmare.inRun(sp)) {
            return false;
        }
        long wait = SecondNightmare.cooldownLeft(sp);
        if (wait > 0L) {
            if (tell) {
                Spell.whisper(sp, "second_nightmare.shadowslave.seed.cooldown",
                        (wait + 59L) / 60L);
            }
            return false;
        }
        if (advances(data, tier)) {
            // A run that raises the rank needs the soul core filled enough.
            double fill = SoulStats.fill(
                    data.getFragments(), SoulStats.capacity(data.getRank()));
            double needed = DreamConfig.SN_CORE_FILL.get();
            // The small tolerance keeps rounding error from rejecting a core that is exactly at
            // the needed fill.
            if (fill + 1.0e-6 < needed) {
                if (tell) {
                    Spell.whisper(sp, "second_nightmare.shadowslave.seed.hollow",
                            (int) Math.floor(fill * 100), (int) Math.round(needed * 100));
                }
                return false;
            }
        }
        return true;
    }

    public static Component name(int tier) {
        if (tier == GREAT_GATE) {
            return Component.m_237115_("gate.shadowslave.great_name");
        }
        if (tier == KINGDOM) {
            return Component.m_237115_("kingdom.shadowslave.name");
        }
        if (tier == BATTLE) {
            return Component.m_237115_("war.shadowslave.battle_name");
        }
        if (tier == SIXTH) {
            return Component.m_237115_("sixth.shadowslave.name");
        }
        if (tier == ASHFALL) {
            return Component.m_237115_("booktwo.shadowslave.ashfall.name");
        }
        // Out-of-range tiers are clamped to 1..MAX, so every tier maps to an existing translation
        // key.
        return Component.m_237115_("second_nightmare.shadowslave.tier." + Math.max(1, Math.min(MAX, tier)));
    }
}
