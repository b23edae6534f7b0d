/*
 * Holds every gate keyed by id, the next id to hand out, and the lifetime closed and broken
 * counts. These are stored as SavedData named "shadowslave_gates" on the server's m_129783_ level.
 * get either loads the stored copy or creates an empty one. load and m_7176_ round-trip the same
 * keys.
 */
package com.talnolix.gate;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persisted gate registry with the next gate id and the running totals of
 * closed and broken gates.
 */
final class GateData extends SavedData {

    /**
     * The LinkedHashMap keeps gates in insertion order, which is the order list prints them in.
     */
    final Map<Integer, Gate> gates = new LinkedHashMap<>();
    int nextId = 1;
    int closedTotal, brokenTotal;

    static GateData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(GateData::load, GateData::new, "shadowslave_gates");
    }

    /** Lowest pocket slot no live gate occupies. */
    int freeSlot() {
        // Scans upward from 0 and checks each candidate against every stored gate. For example,
        // with slots 0, 1 and 3 taken it returns 2. The loop ends because there are only finitely
        // many gates.
        int s = 0;
        while (true) {
            int slot = s;
            if (gates.values().stream().noneMatch(g -> g.slot == slot)) return s;
            s++;
        }
    }

    private static GateData load(CompoundTag tag) {
        GateData d = new GateData();
        // A missing key reads as 0, which is clamped to 1, so ids start at 1.
        d.nextId = Math.max(1, tag.m_128451_("nextId"));
        d.closedTotal = tag.m_128451_("closedTotal");
        d.brokenTotal = tag.m_128451_("brokenTotal");
        // 10 is the compound tag type
        for (Tag t : tag.m_128437_("gates", 10)) {
            Gate g = Gate.load((CompoundTag) t);
            // Entries that Gate.load cannot rebuild come back null and are dropped.
            if (g != null) d.gates.put(g.id, g);
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("nextId", nextId);
        tag.m_128405_("closedTotal", closedTotal);
        tag.m_128405_("brokenTotal", brokenTotal);
        ListTag list = new ListTag();
        for (Gate g : gates.values()) list.add(g.save());
        tag.m_128365_("gates", list);
        return tag;
    }
}
