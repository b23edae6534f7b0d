package com.talnolix.network;

import com.talnolix.TalnoLix;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Per-player, per-kind rate limiting of client packets, counted per second of server ticks. */
public final class PacketGuard {

    /**
     * Allowed packets per second for each kind. Several packet types share SOUL_SEA, so they draw
     * on one budget.
     */
    public enum Kind {
        ABILITY(10),
        SOUL_SEA(12),
        HUNT(6),
        SPELL(3),
        JOURNAL(8),
        WINGS(4),
        INSCRIBE(4);

        final int perSecond;

        Kind(int perSecond) {
            this.perSecond = perSecond;
        }
    }

    /**
     * Count of packets seen within one whole second of server ticks.
     */
    private record Bucket(long second, int count) {}

    private static final Map<UUID, Map<Kind, Bucket>> BUCKETS = new HashMap<>();
    private static final Map<UUID, Long> LOGGED = new HashMap<>();

    private PacketGuard() {}

    /** Counts the packet and reports whether it should be handled. One short warning per
     *  player per minute when something is being dropped — enough to see it, not to flood. */
    public static boolean allow(ServerPlayer sp, Kind kind) {
        // Dropped before counting: missing, removed or spectating senders, and dead ones unless
        // the kind is SPELL.
        if (sp == null || sp.m_213877_() || sp.m_5833_()
                || (!sp.m_6084_() && kind != Kind.SPELL)) return false;
        // Twenty ticks make one bucket second, e.g. tick 1234 falls in second 61.
        long second = sp.f_8924_.m_129921_() / 20;
        Map<Kind, Bucket> mine = BUCKETS.computeIfAbsent(sp.m_20148_(), k -> new HashMap<>());
        Bucket b = mine.get(kind);
        // A new second restarts the count at 1; within the same second it grows by one.
        int count = b == null || b.second() != second ? 1 : b.count() + 1;
        mine.put(kind, new Bucket(second, count));
        if (count <= kind.perSecond) return true;

        Long last = LOGGED.get(sp.m_20148_());
        // 1200 ticks is one minute, so a flooding player is logged at most once a minute.
        if (last == null || sp.f_8924_.m_129921_() - last > 1200) {
            LOGGED.put(sp.m_20148_(), (long) sp.f_8924_.m_129921_());
            TalnoLix.LOGGER.warn("Dropping {} packets from {}: more than {} a second",
                    kind, sp.m_36316_().getName(), kind.perSecond);
        }
        return false;
    }

    /**
     * Clears both maps for the player; without it entries stay for every player ever seen.
     */
    public static void forget(UUID player) {
        BUCKETS.remove(player);
        LOGGED.remove(player);
    }
}
