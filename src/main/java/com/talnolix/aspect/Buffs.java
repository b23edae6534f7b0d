package com.talnolix.aspect;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * <b>Timed-self-buff lifecycle</b> — a shared scaffold for bounded-duration self-buffs, so a new
 * such ability is a few lines, not a copy-paste of the start/active/tick/end state machine.
 *
 * <p>Each player holds a set of named timers (by string key, so an Aspect can run several self-buffs at once; an Aspect
 * uses a single key for its one self-buff).
 * {@link #tick} decrements them each server tick; a key expires at 0 and a key is removed
 * wholesale on a {@link #end} or {@link #clear} (logout).
 */
public final class Buffs {
    /** Per-player self-buff timers: player UUID -> (buff key -> ticks remaining). */
    private static final Map<UUID, Map<String, Integer>> TIMERS = new HashMap<>();

    /** Start (or refresh the duration of) {@code key} on {@code sp} for {@code ticks} ticks. */
    public static void start(ServerPlayer sp, String key, int ticks) {
        // A second start on a running key replaces the remaining ticks rather than adding to them.
        TIMERS.computeIfAbsent(sp.m_20148_(), u -> new HashMap<>()).put(key, ticks);
    }

    /** Whether {@code key} is currently running on {@code sp}. */
    public static boolean active(ServerPlayer sp, String key) {
        // Any stored value is at least 1, since tick removes a key once it reaches 0.
        return remaining(sp, key) > 0;
    }

    /** Ticks left on {@code key} (0 if not running) — for scaling an effect's power over the duration, or a HUD countdown. */
    public static int remaining(ServerPlayer sp, String key) {
        Map<String, Integer> m = TIMERS.get(sp.m_20148_());
        if (m == null) return 0;
        Integer t = m.get(key);
        // Entries are stored only through start, so a missing key simply means 0.
        return t == null ? 0 : t;
    }

    /** Force-end {@code key} on {@code sp}. */
    public static void end(ServerPlayer sp, String key) {
        Map<String, Integer> m = TIMERS.get(sp.m_20148_());
        // The emptied per-player map is left in place; only clear removes it.
        if (m != null) m.remove(key);
    }

    /**
     * Decrement every timer; expired keys removed. Called once per server tick per player.
     */
    static void tick(ServerPlayer sp) {
        Map<String, Integer> m = TIMERS.get(sp.m_20148_());
        if (m == null) return;
        Iterator<Map.Entry<String, Integer>> it = m.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> e = it.next();
            // A buff started with N ticks stays active for N tick calls; a start with 0 or fewer
            // ticks is removed on the next tick.
            int left = e.getValue() - 1;
            // Removal goes through the iterator, since removing from the map during iteration
            // would throw.
            if (left <= 0) it.remove();
            else e.setValue(left);
        }
    }

    /** Drop all of a player's self-buff state (logout). */
    static void clear(ServerPlayer sp) {
        // Without this, a player's timers would stay in the static map across logouts.
        TIMERS.remove(sp.m_20148_());
    }

    private Buffs() {}
}
