package com.talnolix.dream.frontier;

import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionHazard;
import com.talnolix.soul.Rank;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

/**
 * The Empty's hazard.
 *
 * <p>Every {@code every} ticks (by default {@value #EVERY}) a player outside
 * camp who is neither of divine rank nor in creative gains a stack, up to
 * {@value #MAX_STACK}, and receives debuffs that grow with the stack; meeting
 * any of those conditions clears it. In the Empty itself, reaching the door is
 * reported, and looking at a nearby statue shows a likeness at most once a
 * minute.
 */
public final class EmptyHazard implements RegionHazard {

    public static final int EVERY = 200, MAX_STACK = 5;

    private final int every;
    public EmptyHazard() { this(EVERY); }
    public EmptyHazard(int indifferenceEvery) { this.every = indifferenceEvery; }
    // Shared by all instances, keyed by player.
    private static final java.util.Map<UUID, Integer> STACK = new java.util.HashMap<>();
    private static final java.util.Map<UUID, Long> SAW = new java.util.HashMap<>();

    public static int stack(ServerPlayer p) { return STACK.getOrDefault(p.m_20148_(), 0); }

    public static boolean divine(ServerPlayer p) {
        return com.talnolix.soul.SoulDataHelper.get(p).map(d -> d.getRank().atLeast(Rank.DIVINE)).orElse(false);
    }

    @Override public void tick(ServerPlayer player, Region Region) {
        if (!(Region instanceof FrontierRegion r)) return;
        // The statues and the door, checked once a second.
        if (Region instanceof EmptyRegion er && player.f_19797_ % 20 == 3) {
            if (er.nearDoor(player.m_20185_(), player.m_20189_())) com.talnolix.unknown.Facing.reachedDoor(player, er);
            long now = player.m_9236_().m_46467_();
            for (var s : er.statues()) {
                // Squared distance: only statues within 10 blocks are considered.
                if (s.m_203193_(player.m_20182_()) > 100) continue;
                // A missing entry defaults to far in the past so the first look always counts;
                // after a likeness, no other is shown for 1200 ticks.
                if (now - SAW.getOrDefault(player.m_20148_(), -10000L) < 1200) break;
                var to = new Vec3(s.m_123341_() + .5, s.m_123342_() + 4, s.m_123343_() + .5).m_82546_(player.m_146892_()).m_82541_();
                // The aim is the statue's head four blocks up; a dot product of 0.85 between unit
                // vectors allows about 32 degrees off centre.
                if (to.m_82526_(player.m_20154_()) < 0.85) continue; // only when the player is looking at it
                SAW.put(player.m_20148_(), now);
                player.m_213846_(Component.m_237115_("dream.shadowslave.empty.statue")
                    .m_130944_(net.minecraft.ChatFormatting.GRAY, net.minecraft.ChatFormatting.ITALIC));
                com.talnolix.unknown.UnknownHaunt.likeness(player);
                break;
            }
        }
        if (player.f_19797_ % every != 0) return;
        // In camp, at divine rank or in creative the stack is cleared.
        if (r.inCamp(player.m_20185_(), player.m_20189_()) || divine(player) || player.m_7500_()) {
            STACK.remove(player.m_20148_());
            return;
        }
        int n = Math.min(MAX_STACK, stack(player) + 1);
        STACK.put(player.m_20148_(), n);
        // Stack 1 gives amplifier 0; the first two effects cap at amplifier 3 from stack 4 on,
        // while the third starts at stack 3 and the fourth at stack 4.
        int amp = Math.max(0, n - 1);
        // Durations run 40 ticks past the interval so effects do not lapse before the next stack
        // refresh.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, every + 40, Math.min(3, amp), true, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, every + 40, Math.min(3, amp), true, false));
        if (n >= 3) player.m_7292_(new MobEffectInstance(MobEffects.f_19599_, every + 40, n - 3, true, false));
        if (n >= 4) player.m_7292_(new MobEffectInstance(MobEffects.f_19612_, every + 40, n - 4, true, false));
        player.m_5661_(Component.m_237110_("dream.shadowslave.empty.wears", n, MAX_STACK)
            .m_130940_(net.minecraft.ChatFormatting.WHITE), true);
    }

    /** Clears the player's stack. */
    @Override public void forget(ServerPlayer player) {
        STACK.remove(player.m_20148_());
    }
}
