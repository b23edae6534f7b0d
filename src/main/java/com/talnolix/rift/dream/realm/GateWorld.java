/*
 * Keeps the state of the built gates in saved data under NAME in the m_129783_ level's storage,
 * loading it through load when present and otherwise creating an empty record. Seven slots hold
 * the cycle each was built in and its position, alongside the last processed cycle and a list of
 * leftover gates. Writing and reading use the same keys, and missing or malformed entries read
 * back as -1 or null, or are dropped.
 */
package com.talnolix.rift.dream.realm;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved per-world record of the built gates.
 */
public final class GateWorld extends SavedData {
    private static final String NAME = "ssriftbound_gates";

    /**
     * Parallel slots: builtCycle[i] and built[i] describe the same gate, with -1 and null meaning
     * nothing built.
     */
    public final int[] builtCycle = {-1, -1, -1, -1, -1, -1, -1};
    public final BlockPos[] built = new BlockPos[7];

    /** The last processed cycle, -1 if none yet. */
    public int lastCycle = -1;

    /** Gates left standing from earlier cycles, four ints each. */
    public final List<int[]> stale = new ArrayList<>();

    public static GateWorld get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(GateWorld::load, GateWorld::new, NAME);
    }

    /**
     * Any key missing from the tag keeps its empty default, so a fresh tag yields an empty record.
     */
    public static GateWorld load(CompoundTag tag) {
        GateWorld s = new GateWorld();
        s.lastCycle = tag.m_128441_("last") ? tag.m_128451_("last") : -1;
        for (int i = 0; i < 7; i++) {
            s.builtCycle[i] = tag.m_128441_("c" + i) ? tag.m_128451_("c" + i) : -1;
            if (tag.m_128441_("p" + i)) {
                int[] p = tag.m_128465_("p" + i);
                // Positions stored with anything other than three ints are ignored, leaving the
                // slot null.
                if (p.length == 3) {
                    s.built[i] = new BlockPos(p[0], p[1], p[2]);
                }
            }
        }
        // The list is read with element type 11, the NBT int-array type, which is what makes the
        // IntArrayTag cast safe.
        ListTag list = tag.m_128437_("stale", 11);
        for (Tag t : list) {
            int[] v = ((IntArrayTag) t).m_128648_();
            if (v.length == 4) {
                s.stale.add(v);
            }
        }
        return s;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("last", lastCycle);
        for (int i = 0; i < 7; i++) {
            tag.m_128405_("c" + i, builtCycle[i]);
            // Empty slots write no position key, which load reads back as null.
            if (built[i] != null) {
                tag.m_128385_("p" + i, new int[]{built[i].m_123341_(), built[i].m_123342_(), built[i].m_123343_()});
            }
        }
        ListTag list = new ListTag();
        for (int[] v : stale) {
            list.add(new IntArrayTag(v));
        }
        tag.m_128365_("stale", list);
        return tag;
    }
}
