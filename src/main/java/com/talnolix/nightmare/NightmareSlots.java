/*
 * Assigns each player a lasting slot number and saves the assignments in the overworld's saved
 * data. slotFor returns a stored slot unchanged. Otherwise it picks the legacy slot if that is
 * free, then the lowest free index below maxSlots, records the choice and marks the data dirty so
 * it is written out. Only the player-to-slot map is saved; the set of taken slots is rebuilt from
 * it on load.
 */
package com.talnolix.nightmare;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent per-player slots. A player keeps the slot they were given the
 * first time one was requested for them.
 */
final class NightmareSlots extends SavedData {
    private static final String NAME = "shadowslave_nightmare_slots";

    private final Map<UUID, Integer> slots = new HashMap<>();
    private final Set<Integer> taken = new HashSet<>();

    static int slotFor(MinecraftServer server, UUID player, int legacySlot, int maxSlots) {
        // Loads the stored data on first use, or creates an empty instance when none exists.
        NightmareSlots data = server.m_129783_().m_8895_()
                .m_164861_(NightmareSlots::load, NightmareSlots::new, NAME);
        Integer existing = data.slots.get(player);
        if (existing != null) return existing;

        // Example: with taken {0, 2}, legacySlot 2 and maxSlots 4, the legacy slot is taken, so
        // slot starts at -1 and the loop stops at 1, the first free index.
        int slot = data.taken.contains(legacySlot) ? -1 : legacySlot;
        for (int i = 0; slot < 0 && i < maxSlots; i++) {
            if (!data.taken.contains(i)) slot = i;
        }
        // When every slot is taken, the legacy slot is shared with another player; taken is a set,
        // so adding it again changes nothing.
        if (slot < 0) slot = legacySlot; // out of slots; collide deliberately

        data.slots.put(player, slot);
        data.taken.add(slot);
        data.m_77762_();
        return slot;
    }

    private static NightmareSlots load(CompoundTag tag) {
        NightmareSlots data = new NightmareSlots();
        CompoundTag map = tag.m_128469_("slots");
        for (String key : map.m_128431_()) {
            try {
                int slot = map.m_128451_(key);
                // UUID.fromString throws IllegalArgumentException on a malformed key, which skips
                // that entry without adding its slot to taken.
                data.slots.put(UUID.fromString(key), slot);
                data.taken.add(slot);
            } catch (IllegalArgumentException ignored) {
                // Corrupt entry: drop it.
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag map = new CompoundTag();
        // Only the map is written; taken is derived from these values in load.
        slots.forEach((id, slot) -> map.m_128405_(id.toString(), slot));
        tag.m_128365_("slots", map);
        return tag;
    }
}
