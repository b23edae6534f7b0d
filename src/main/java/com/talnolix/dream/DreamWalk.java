package com.talnolix.dream;

import com.talnolix.compat.RiftboundCompat;
import com.talnolix.config.SoulConfig;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;
import com.talnolix.nightmare.FirstNightmare;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Dream Walk: a Saint (Transcendent rank and above) begins a dream trip
 * at will from the waking world, or wakes from one.
 * <p>
 * With rift-linked entry enabled, the linked slot lets an Awakened player
 * enter the realm of their linked rift instead.
 */
public final class DreamWalk {

    /** Slot of the plain walk. */
    public static final int SLOT = 10;
    /** Slot of the rift-linked entry. */
    public static final int SLOT_LINKED = 11;

    private static final int COOLDOWN = 100; // 5s
    /**
     * Keyed by player UUID and cleared only by forget, so entries outlive logouts.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    public static boolean isSaint(ServerPlayer sp) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        return data != null && data.getRank().atLeast(Rank.TRANSCENDENT);
    }

    private static boolean saintsWalk(ServerPlayer sp) {
        return SoulConfig.DREAM_WALK.get() && isSaint(sp);
    }

    public static void walk(ServerPlayer sp, boolean linked) {
        long now = sp.m_9236_().m_46467_();
        Long last = LAST.get(sp.m_20148_());
        // Walks closer than COOLDOWN ticks apart are dropped silently; 100 game ticks at 20 per
        // second is the 5s noted above.
        if (last != null && now - last < COOLDOWN) return;
        if (FirstNightmare.isInNightmare(sp)) return;

        DreamState st = DreamState.get(sp);
        // Inside a trip, walking wakes the player (Saints, or anyone standing
        // in their linked realm); any other dream holds them.
        if (DreamRealm.isInDream(sp)) {
            if (st.active && st.trip) {
                Region here = Regions.of(sp);
                // A player counts as in their linked realm only when the region is that same
                // linked realm object; a null region never matches.
                boolean inLinked = SoulConfig.RIFT_LINKED_ENTRY.get()
                        && here != null && here == RiftboundCompat.linkedRealm(sp);
                if (!saintsWalk(sp) && !inLinked) {
                    Spell.whisper(sp, "dream.shadowslave.walk.not_saint");
                    return;
                }
                // The cooldown is stamped only once the wake will go ahead, so a refused attempt
                // costs nothing.
                LAST.put(sp.m_20148_(), now);
                shimmer(sp);
                DreamRealm.wake(sp);
            } else {
                Spell.whisper(sp, "dream.shadowslave.walk.bound");
            }
            return;
        }
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // Both entry routes need at least Awakened rank; the Saint test below applies only to the
        // plain walk.
        if (data == null || !data.getRank().atLeast(Rank.AWAKENED)) {
            Spell.whisper(sp, "dream.shadowslave.walk.not_saint");
            return;
        }
        // The rift-linked entry takes the realm of the linked rift; the plain walk needs a Saint.
        Region realm = null;
        // With rift-linked entry disabled in config, a linked request falls through to the plain
        // walk and needs a Saint.
        if (linked && SoulConfig.RIFT_LINKED_ENTRY.get()) {
            realm = RiftboundCompat.linkedRealm(sp);
            if (realm == null) {
                Spell.whisper(sp, RiftboundCompat.loaded()
                        ? "dream.shadowslave.walk.no_link"
                        : "dream.shadowslave.walk.no_rift");
                return;
            }
            // No whisper here; a refusal is left to mayEnter.
            if (!RiftboundCompat.mayEnter(sp, realm)) return;
        } else if (!saintsWalk(sp)) {
            Spell.whisper(sp, "dream.shadowslave.walk.not_saint");
            return;
        }
        // Stamped before beginTrip, so a refused trip still starts the cooldown.
        LAST.put(sp.m_20148_(), now);
        shimmer(sp);
        if (!DreamRealm.beginTrip(sp)) {
            Spell.whisper(sp, "dream.shadowslave.walk.refused");
            return;
        }
        // The rift-linked entry moves straight to its realm's arrival point.
        if (realm != null) {
            // Runs only after beginTrip succeeds, so a refused trip never moves the player.
            DreamRealm.travel(sp, realm, realm.arrival(), realm.arrivalYaw());
        }
        Spell.whisper(sp, "dream.shadowslave.walk.in");
    }

    /**
     * Particles and sound come before the state change on both entering and waking.
     */
    private static void shimmer(ServerPlayer sp) {
        sp.m_284548_().m_8767_(ParticleTypes.f_123789_,
                sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 60, 0.5, 1.0, 0.5, 0.05);
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_276532_,
                SoundSource.PLAYERS, 1.0f, 0.6f);
    }

    /** Clear the player's cooldown. */
    public static void forget(ServerPlayer sp) { LAST.remove(sp.m_20148_()); }

    private DreamWalk() {}
}
