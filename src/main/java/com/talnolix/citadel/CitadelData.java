/*
 * Keeps one record per region name of who holds that citadel, its members, its timers and its
 * upgrade levels, and stores it as world saved data. get returns the one shared instance from a
 * level's data storage, either rebuilding it through load or starting empty. of and peek hand out
 * Holding objects that callers change in place. Each Holding writes itself to its own compound
 * tag, and the registry nests those tags under "holdings", keyed by region.
 */
package com.talnolix.citadel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * The citadel registry — one holding per region, stored on the overworld.
 */
final class CitadelData extends SavedData {

    static final class Holding {
        /**
         * An empty ownerType is what claimed() reads as unclaimed, so the other owner fields
         * matter only when this is non-empty.
         */
        String ownerType = "";   // "" = unclaimed
        String ownerId = "";
        String ownerName = "";
        final Set<UUID> members = new LinkedHashSet<>();
        long claimedAt;
        int y;
        long garrisonedAt;
        long clearedAt;
        long nextAssault;
        long assaultAt;
        int wave;
        long waveStarted;
        final Map<String, Integer> upgrades = new LinkedHashMap<>();

        boolean claimed() {
            return !ownerType.isEmpty();
        }

        /**
         * Clears ownership, members, claim time and upgrades, but leaves y and the garrison,
         * clear, assault and wave timers as they were, so a released region keeps its schedule.
         */
        void release() {
            ownerType = "";
            ownerId = "";
            ownerName = "";
            members.clear();
            claimedAt = 0L;
            upgrades.clear();
        }

        /**
         * Writes each field under a key that matches its name. Members become a list of UUID tags
         * and upgrades become a nested compound of name to level, which load reads back key for
         * key.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("ownerType", ownerType);
            t.m_128359_("ownerId", ownerId);
            t.m_128359_("ownerName", ownerName);
            ListTag m = new ListTag();
            for (UUID u : members) {
                m.add(NbtUtils.m_129226_(u));
            }
            t.m_128365_("members", m);
            t.m_128356_("claimedAt", claimedAt);
            t.m_128405_("y", y);
            t.m_128356_("garrisonedAt", garrisonedAt);
            t.m_128356_("clearedAt", clearedAt);
            t.m_128356_("nextAssault", nextAssault);
            t.m_128356_("assaultAt", assaultAt);
            t.m_128405_("wave", wave);
            t.m_128356_("waveStarted", waveStarted);
            CompoundTag up = new CompoundTag();
            upgrades.forEach(up::m_128405_);
            t.m_128365_("upgrades", up);
            return t;
        }

        /**
         * Reads the keys that save writes. A missing key comes back from the tag getters as an
         * empty string, zero or an empty compound, so a partial tag loads as an unclaimed holding
         * with zeroed timers.
         */
        static Holding load(CompoundTag t) {
            Holding h = new Holding();
            h.ownerType = t.m_128461_("ownerType");
            h.ownerId = t.m_128461_("ownerId");
            h.ownerName = t.m_128461_("ownerName");
            // The list getter returns only a list whose elements have the requested tag type, so a
            // members list of any other type loads as no members.
            for (Tag u : t.m_128437_("members", 11)) {
                h.members.add(NbtUtils.m_129233_(u));
            }
            h.claimedAt = t.m_128454_("claimedAt");
            h.y = t.m_128451_("y");
            h.garrisonedAt = t.m_128454_("garrisonedAt");
            h.clearedAt = t.m_128454_("clearedAt");
            h.nextAssault = t.m_128454_("nextAssault");
            h.assaultAt = t.m_128454_("assaultAt");
            h.wave = t.m_128451_("wave");
            h.waveStarted = t.m_128454_("waveStarted");
            CompoundTag up = t.m_128469_("upgrades");
            for (String k : up.m_128431_()) {
                h.upgrades.put(k, up.m_128451_(k));
            }
            return h;
        }
    }

    final Map<String, Holding> holdings = new LinkedHashMap<>();

    /**
     * Every call looks up the same saved-data name, so all callers share one instance per server,
     * and if nothing is saved yet the no-argument constructor gives an empty registry.
     */
    static CitadelData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(CitadelData::load,
                CitadelData::new, "shadowslave_citadels");
    }

    /**
     * On first access for a region this stores a new unclaimed Holding, so even a read through
     * this method adds an entry that will be saved. peek adds nothing and returns null instead.
     */
    Holding of(String region) {
        return holdings.computeIfAbsent(region, k -> new Holding());
    }

    @Nullable
    Holding peek(String region) {
        return holdings.get(region);
    }

    /**
     * Rebuilds each holding from the compound stored under its region key, in the order the tag
     * gives its keys.
     */
    private static CitadelData load(CompoundTag tag) {
        CitadelData d = new CitadelData();
        CompoundTag all = tag.m_128469_("holdings");
        for (String k : all.m_128431_()) {
            d.holdings.put(k, Holding.load(all.m_128469_(k)));
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag all = new CompoundTag();
        holdings.forEach((k, v) -> all.m_128365_(k, v.save()));
        tag.m_128365_("holdings", all);
        return tag;
    }
}
