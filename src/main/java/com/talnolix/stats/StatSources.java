package com.talnolix.stats;

import com.talnolix.soul.SoulData;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Provenance for the Stats breakdown: attribute modifier ids registered with a category
 * and a label, plus contributors that add non-attribute rows.
 */
public final class StatSources {

    private StatSources() {}

    /** Where a known modifier comes from: its category and its label per player. */
    public record Known(StatCategory category, Function<ServerPlayer, Component> label) {}

    /** Fixed-name registration: one modifier id is one named source. */
    public static void registerModifier(UUID modifierId, StatCategory category, Component label) {
        // A later registration of the same id replaces the earlier one; the last call wins.
        KNOWN.put(modifierId, new Known(category, sp -> label));
    }

    /** Player-dependent name. */
    public static void registerModifier(UUID modifierId, StatCategory category, Function<ServerPlayer, Component> label) {
        KNOWN.put(modifierId, new Known(category, label));
    }

    public static void registerContributor(Contributor contributor) {
        CONTRIBUTORS.add(contributor);
    }

    /** Adds breakdown rows for a player through the given sink. */
    @FunctionalInterface
    public interface Contributor {
        void contribute(ServerPlayer player, SoulData data, Sink sink);
    }

    /** Receives the rows a contributor adds. */
    public interface Sink {
        /** A numeric contribution to a non-attribute bonus pool. */
        void bonus(String poolKey, StatCategory category, Component label, float amount);

        /** A row shown as is, with a display value and a detail line. */
        void active(StatCategory category, Component label, String value, Component detail);
    }

    /**
     * Concurrent collections let registration and lookup happen from different threads without
     * extra locking.
     */
    private static final Map<UUID, Known> KNOWN = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lets callers iterate the list while contributors are still being added without
     * a concurrent-modification failure.
     */
    private static final List<Contributor> CONTRIBUTORS = new CopyOnWriteArrayList<>();

    /**
     * Returns null for an id nobody registered.
     */
    static Known known(UUID modifierId) {
        return KNOWN.get(modifierId);
    }

    static List<Contributor> contributors() {
        // The live list is returned, not a copy.
        return CONTRIBUTORS;
    }
}
