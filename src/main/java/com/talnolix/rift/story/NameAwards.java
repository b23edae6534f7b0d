package com.talnolix.rift.story;

import com.talnolix.rift.RiftConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

/** Awards True Names: a chance at each boss kill (certain once three nightmares are cleared),
 *  plus a guaranteed one after the third clear. Picks a name tied to the boss just slain when
 *  possible, else a free story name. */
public final class NameAwards {
    private NameAwards() {}

    /** Number of nightmares the player has cleared, read from persisted NBT. */
    public static int cleared(Player p) {
        CompoundTag root = p.getPersistentData();
        // Returns 0 when the "PlayerPersisted" compound is missing; the 10 is the NBT tag type for
        // a compound, so a key of another type also reads as 0.
        return root.m_128425_("PlayerPersisted", 10)
                ? root.m_128469_("PlayerPersisted").m_128451_("shadowslave_nightmares_cleared") : 0;
    }

    /** Called when a boss is defeated. */
    public static void onBossKill(ServerPlayer p, StoryChapters.Chapter c) {
        if (!RiftConfig.NAMES_ENABLED.get()) return;
        boolean third = cleared(p) >= 3;
        // From three clears on the roll is skipped and every boss kill awards; otherwise a draw in
        // 0..99 below the configured percent wins, so a percent of 100 always awards and 0 never
        // does.
        if (third || p.m_217043_().m_188503_(100) < RiftConfig.NAMES_CHANCE_PERCENT.get()) {
            award(p, c.key(), false);
        }
    }

    /** Grants the guaranteed name once three nightmares are cleared, if not given yet. */
    public static void checkThird(ServerPlayer p) {
        if (!RiftConfig.NAMES_ENABLED.get() || NameState.thirdRewarded(p)) return;
        if (cleared(p) >= 3) {
            // The flag is set before the award is tried, so a player who already holds a name, or
            // finds no free name left, never gets the guaranteed award on a later check.
            NameState.setThirdRewarded(p);
            award(p, null, true);
        }
    }

    /** Picks and grants one free name; {@code homeKey} prefers names tied to that boss. */
    public static TrueNameData.Name award(ServerPlayer p, String homeKey, boolean third) {
        // Returns null at once, without any message, when the player already owns a name.
        if (!NameState.owned(p).isEmpty()) return null;   // a player bears at most one True Name
        List<TrueNameData.Name> pool = new ArrayList<>();
        if (homeKey != null) {
            for (TrueNameData.Name n : TrueNameData.ALL) {
                // Names tied to the slain boss come first; the story pool is used only when none
                // of them is free.
                if (n.home().equals(homeKey) && free(p, n)) pool.add(n);
            }
        }
        if (pool.isEmpty()) {
            for (TrueNameData.Name n : TrueNameData.STORY) if (free(p, n)) pool.add(n);
        }
        // Every candidate is held by someone else, so the player is told none are left and nothing
        // is granted.
        if (pool.isEmpty()) {
            p.m_213846_(Component.m_237115_("ssriftbound.truename.none_left")
                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            return null;
        }
        return give(p, pool.get(p.m_217043_().m_188503_(pool.size())), third);
    }

    private static boolean free(ServerPlayer p, TrueNameData.Name n) {
        // With no server reachable, every name counts as free.
        return p.m_20194_() == null || !NameRegistry.takenByOther(p.m_20194_(), n.id(), p.m_20148_());
    }

    /** Awards a specific name: claims it globally first, then records ownership + announces. */
    public static TrueNameData.Name give(ServerPlayer p, TrueNameData.Name n, boolean third) {
        // The global claim comes first so two players can't both record the same name; a failed
        // claim leaves the player's state untouched.
        if (p.m_20194_() != null && !NameRegistry.claim(p.m_20194_(), n.id(), p.m_20148_())) return null;
        if (!NameState.add(p, n.id())) {
            // Undoes the claim when the player's own record refuses the name, so the registry
            // doesn't keep a name nobody holds.
            if (p.m_20194_() != null) NameRegistry.release(p.m_20194_(), p.m_20148_());
            return null;
        }
        announce(p, n, third);
        return n;
    }

    /** Announce a just-awarded name to the player (and the server). */
    public static void announce(ServerPlayer p, TrueNameData.Name n, boolean third) {
        p.m_213846_(Component.m_237110_(third ? "ssriftbound.truename.earned.third"
                        : "ssriftbound.truename.earned",
                Component.m_237115_(n.nameKey()).m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD))
                .m_130940_(ChatFormatting.DARK_PURPLE));
        p.m_213846_(Component.m_237115_(n.loreKey()).m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        p.m_213846_(Component.m_237110_("ssriftbound.truename.buff", Component.m_237115_(n.buffKey()))
                .m_130940_(ChatFormatting.GREEN));
        p.m_213846_(Component.m_237110_("ssriftbound.truename.debuff", Component.m_237115_(n.debuffKey()))
                .m_130940_(ChatFormatting.RED));
        // Announce the name server-wide and play the chime for everyone online.
        if (p.m_20194_() != null) {
            Component line = Component.m_237110_("ssriftbound.truename.announce",
                    Component.m_237113_(p.m_36316_().getName()).m_130940_(ChatFormatting.WHITE),
                    Component.m_237115_(n.nameKey()).m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD))
                    .m_130940_(ChatFormatting.DARK_PURPLE);
            // The false flag sends this to players' chat only, not to the action bar.
            p.m_20194_().m_6846_().m_240416_(line, false);
            for (ServerPlayer o : p.m_20194_().m_6846_().m_11314_()) {
                o.m_6330_(SoundEvents.f_12496_,
                        SoundSource.PLAYERS, 0.6F, 1.0F);
            }
        }
        // Try to slot the new name right away.
        if (NameState.bind(p, n.id())) {
            p.m_213846_(Component.m_237110_("ssriftbound.truename.autobound",
                    Component.m_237110_("ssriftbound.truename.slots", NameState.bound(p).size(), NameState.slots(p)))
                    .m_130940_(ChatFormatting.GOLD));
        } else {
            // No free slot: the name is owned but not bound.
            p.m_213846_(Component.m_237115_("ssriftbound.truename.noslot")
                    .m_130940_(ChatFormatting.GOLD));
        }
    }
}
