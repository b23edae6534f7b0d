/*
 * Keeps a per-player count of boss kills in a compound stored under the player's persisted data,
 * keyed by boss name. Every method goes through root, which creates the containers on first use,
 * so callers never handle missing tags.
 */
package com.talnolix.rift;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Hall of Records: boss kills, per player. Saved in the player's persisted
 * data.
 */
public final class Records {

    private static final String ROOT = "ssr_records";

    private Records() {}

    private static CompoundTag root(ServerPlayer p) {
        CompoundTag data = p.getPersistentData();
        CompoundTag persisted = data.m_128469_("PlayerPersisted");
        // The compound fetched above is attached only when absent, so that writes into a freshly
        // created tag are actually kept in the player data.
        if (!data.m_128441_("PlayerPersisted")) {
            data.m_128365_("PlayerPersisted", persisted);
        }
        if (!persisted.m_128441_(ROOT)) persisted.m_128365_(ROOT, new CompoundTag());
        return persisted.m_128469_(ROOT);
    }

    /** Count one kill of a boss. */
    public static void kill(ServerPlayer p, String boss) {
        CompoundTag r = root(p);
        // A boss with no entry reads as 0, so the first kill stores 1.
        r.m_128405_(boss, r.m_128451_(boss) + 1);
    }

    public static int kills(ServerPlayer p, String boss) {
        return root(p).m_128451_(boss);
    }

    public static Set<String> bosses(ServerPlayer p) {
        return root(p).m_128431_();
    }
}
