/*
 * Records which realm a player's trip from the Gate Court belongs to in two places: a string under
 * TRIP in the player's persisted compound and an entry in the TRIPS map keyed by UUID. set and
 * clear update both, and is answers true when either one matches, so a value held in only one
 * store still counts.
 */
package com.talnolix.rift.dream.court;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/** A player's trip into a realm from the Gate Court, kept both in the player's persisted data and in memory. */
public final class CourtTrip {
    private CourtTrip() { }

    public static final String TRIP = "ssr_court_trip";
    public static final Map<UUID, String> TRIPS = new ConcurrentHashMap<>();

    public static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // Creates the persisted compound when absent, so callers always get a tag they can write
        // into.
        if (!data.m_128425_(Player.PERSISTED_NBT_TAG, 10)) {
            data.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return data.m_128469_(Player.PERSISTED_NBT_TAG);
    }

    public static void set(Player player, String realmId) {
        persisted(player).m_128359_(TRIP, realmId);
        TRIPS.put(player.m_20148_(), realmId);
    }

    public static void clear(Player player) {
        persisted(player).m_128473_(TRIP);
        TRIPS.remove(player.m_20148_());
    }

    public static boolean is(Player player, String realmId) {
        // realmId must not be null, since equals is called on it.
        return realmId.equals(persisted(player).m_128461_(TRIP)) || realmId.equals(TRIPS.get(player.m_20148_()));
    }
}
