/*
 * Moves players between Dream Realm regions through waygates and watches that each arrival holds.
 * onWaygate finds the gate at a block position and hands it to enter. enter lets RiftHooks
 * intercept, applies a per-player cooldown, and checks DreamState and any required guardian. It
 * then resolves the partner gate, records the pair and calls DreamRealm.travel. Separately, expect
 * stores where a player should be for SETTLE_TICKS, and settle moves a player found elsewhere back
 * there, at most twice. LAST and ARRIVING are UUID-keyed maps shared by all players, and forget
 * clears one player from both.
 */
package com.talnolix.dream;

import com.talnolix.TalnoLix;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;
import com.talnolix.dream.region.Waygate;
import com.talnolix.rift.RiftHooks;
import com.talnolix.spell.Spell;
import com.talnolix.util.Guide;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Waygates: stepping into one sends the player to its partner gate in the target region.
 */
public final class DreamTravel {

    /** Ticks before a waygate sends the same player again, so standing on it isn't a journey. */
    private static final int COOLDOWN = 60;
    /**
     * Holds the game time, in ticks, of each player's last gate entry that got past the cooldown
     * check.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    public static void onWaygate(ServerPlayer sp, BlockPos pos) {
        // The region is found from the block's x and z; a position outside every region does
        // nothing.
        Region here = Regions.at(pos.m_123341_(), pos.m_123343_());
        if (here == null) {
            return;
        }
        // The first gate containing the position wins, so later overlapping gates are never tried.
        for (Waygate g : here.waygates()) {
            if (g.contains(pos)) {
                enter(sp, here, g);
                return;
            }
        }
    }

    public static void enter(ServerPlayer sp, Region here, Waygate gate) {
        // The Rift gets first say over the gate.
        if (RiftHooks.enter(sp, here, gate)) {
            return;
        }

        // Example: with COOLDOWN at 60, an entry at tick 1,000 blocks further entries through tick
        // 1,059, and tick 1,060 passes.
        long now = sp.m_9236_().m_46467_();
        Long last = LAST.get(sp.m_20148_());
        if (last != null && now - last < COOLDOWN) {
            return;
        }
        // The time is stored before the DreamState checks, so a refused entry also restarts the
        // cooldown.
        LAST.put(sp.m_20148_(), now);

        DreamState st = DreamState.get(sp);
        // The gate stays closed unless the state is active and either a trip or a visit is under
        // way.
        if (!st.active || (!st.trip && !st.visiting)) {
            sp.m_5661_(Component.m_237115_("dream.shadowslave.waygate.closed")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // A gate that names a required region opens only once that region is in bosses. The
        // whisper key is built from the same name.
        if (gate.requires() != null && !st.bossSlain(gate.requires())) {
            Spell.whisper(sp, "dream.shadowslave.waygate.sealed." + gate.requires());
            return;
        }

        Region to = Regions.byId(gate.target());
        // partner is null both for an unknown target region and for a missing gate within a known
        // one.
        Waygate partner = to == null ? null : Regions.gate(to, gate.targetGate());
        if (partner == null) {
            TalnoLix.LOGGER.error("The waygate {} leads to {}/{}, which doesn't exist",
                    gate.key(here), gate.target(), gate.targetGate());
            sp.m_5661_(Component.m_237115_("dream.shadowslave.waygate.failed")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        // partner is known to be non-null inside this block, so the catch can log its key.
        try {
            // Both gates of the pair are recorded the first time the pair is used.
            boolean first = st.gates.add(gate.key(here)) | st.gates.add(partner.key(to));
            // Saving before the move keeps the recorded gates even if travel then throws.
            DreamState.save(sp, st);
            DreamRealm.travel(sp, to, partner.exit(), partner.exitYaw());
            // Regions are compared by identity against the one the player is found in after the
            // move.
            if (Regions.of(sp) != to) {
                // One more try, and then it fails loudly.
                TalnoLix.LOGGER.warn("The waygate {} moved {} to {} instead of {}; "
                                + "trying again",
                        gate.key(here), sp.m_36316_().getName(), sp.m_20182_(),
                        partner.key(to));
                DreamRealm.travel(sp, to, partner.exit(), partner.exitYaw());
                if (Regions.of(sp) != to) {
                    throw new IllegalStateException("still at " + sp.m_20182_());
                }
            }
            sp.m_6330_(SoundEvents.f_12287_, SoundSource.PLAYERS, 0.4f, 1.4f);
            DreamRealm.title(sp, to.nameKey(), "region.shadowslave.waygate.subtitle",
                    ChatFormatting.GOLD);
            if (first) {
                // Once per pair, and not on every crossing.
                Spell.say(sp, to.nameKey() + ".arrive.1");
                Spell.say(sp, to.nameKey() + ".arrive.2");
            }
            // Guide.grant is called on every arrival at these two regions, not just the first.
            if (to == Regions.BASTION) {
                Guide.grant(sp, "bastion");
            }
            if (to == Regions.CHAINED_ISLES) {
                Guide.grant(sp, "chained_isles");
            }
        } catch (RuntimeException e) {
            // One failed waygate is logged and reported, not propagated.
            TalnoLix.LOGGER.error("The waygate {} couldn't take {} to {}",
                    gate.key(here), sp.m_36316_().getName(), partner.key(to), e);
            sp.m_5661_(Component.m_237115_("dream.shadowslave.waygate.failed")
                    .m_130940_(ChatFormatting.RED), true);
        }
    }

    /** Ticks an arrival is watched for and corrected if the player ends up elsewhere. */
    private static final int SETTLE_TICKS = 40;

    private static final Map<UUID, Arrival> ARRIVING = new HashMap<>();

    /**
     * Where the realm put the player, so that a cross-dimension move undone underneath them is
     * corrected.
     */
    static void expect(ServerPlayer sp, Region to, Vec3 at, float yaw) {
        // The deadline is the current game time plus SETTLE_TICKS, with two corrective moves
        // allowed. A later expect for the same player replaces this entry.
        ARRIVING.put(sp.m_20148_(), new Arrival(to, at, yaw,
                sp.m_9236_().m_46467_() + SETTLE_TICKS, 2));
    }

    public static void settle(ServerPlayer sp) {
        Arrival arrival = ARRIVING.get(sp.m_20148_());
        if (arrival == null) {
            return;
        }
        // Past the deadline, or when m_21224_ is true, the entry is dropped without moving anyone.
        if (sp.m_9236_().m_46467_() > arrival.until() || sp.m_21224_()) {
            ARRIVING.remove(sp.m_20148_());
            return;
        }
        // Being in the expected region is enough; the exact position is not compared.
        if (Regions.of(sp) == arrival.to()) {
            return;
        }
        ServerLevel dream = sp.f_8924_.m_129880_(DreamDimensions.DREAM_REALM);
        // With no Dream Realm level or no tries left, it logs the mismatch and stops watching.
        if (dream == null || arrival.tries() <= 0) {
            TalnoLix.LOGGER.error("{} was sent to {} at {} but is at {}; giving up",
                    sp.m_36316_().getName(), arrival.to().id(), arrival.at(),
                    sp.m_20182_());
            ARRIVING.remove(sp.m_20148_());
            return;
        }
        TalnoLix.LOGGER.warn("{} was sent to {} at {} but is at {}; moving them again",
                sp.m_36316_().getName(), arrival.to().id(), arrival.at(),
                sp.m_20182_());
        // The replacement entry keeps the original deadline with one fewer try, so every
        // correction falls within SETTLE_TICKS of expect.
        ARRIVING.put(sp.m_20148_(), new Arrival(arrival.to(), arrival.at(), arrival.yaw(),
                arrival.until(), arrival.tries() - 1));
        sp.m_8127_();
        // The player goes to the stored position in the dream level with the stored yaw and a
        // second angle of 0.
        sp.m_8999_(dream, arrival.at().f_82479_, arrival.at().f_82480_,
                arrival.at().f_82481_, arrival.yaw(), 0f);
    }

    /**
     * Nothing else in this class removes LAST entries; ARRIVING entries also leave through settle.
     */
    public static void forget(ServerPlayer sp) {
        LAST.remove(sp.m_20148_());
        ARRIVING.remove(sp.m_20148_());
    }

    /**
     * until is an absolute game time, and tries counts the corrective moves still allowed.
     */
    private record Arrival(Region to, Vec3 at, float yaw, long until, int tries) {
    }

    private DreamTravel() {
    }
}
