/*
 * Holds the Blight's persisted state as one SavedData object shared by the whole server. get
 * fetches or creates it by NAME in the overworld's data storage. load rebuilds it from a tag field
 * by field, and m_7176_ writes the same keys back. Callers change the public fields directly and
 * must mark the object dirty, as cure does, or the change is not saved.
 */
package com.talnolix.rift.dream.blight;

import com.talnolix.rift.RiftConfig;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved state of the Somnexian Blight, stored with the overworld.
 */
public final class BlightWorld extends SavedData {
    private static final String NAME = "ssriftbound_blight";

    /**
     * located, sx, sy, sz and floorY are saved as plain flags and ints, and a tag missing any of
     * them reads back as false or zero.
     */
    public boolean located;
    public int sx, sy, sz, floorY;
    /** Whether a Blight rift is currently open. */
    public boolean active, cleansing;
    /** Whether the current rift has been overrun. */
    public boolean overrun;
    public double radius;
    /** Game-time when the next Blight rift opens; -1 if unset. */
    public long nextOutbreak = -1L, overrunAt;
    public int warned, outbreaks;
    /**
     * Player UUIDs, saved as lists of strings; being sets, each player appears at most once.
     */
    public final Set<UUID> helpers = new HashSet<>();
    public final Set<UUID> pending = new HashSet<>();

    public static BlightWorld get(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        // Storage is given load and the constructor, so it reads the saved tag the first time or
        // starts from a blank object with nextOutbreak at -1 when none exists; later calls return
        // the same instance.
        return level.m_8895_().m_164861_(BlightWorld::load, BlightWorld::new, NAME);
    }

    public static BlightWorld load(CompoundTag tag) {
        BlightWorld d = new BlightWorld();
        d.located = tag.m_128471_("located");
        d.sx = tag.m_128451_("sx"); d.sy = tag.m_128451_("sy"); d.sz = tag.m_128451_("sz");
        d.floorY = tag.m_128451_("floorY");
        d.active = tag.m_128471_("active");
        d.cleansing = tag.m_128471_("cleansing");
        d.overrun = tag.m_128471_("overrun");
        d.radius = tag.m_128459_("radius");
        // The key check keeps -1 for tags saved without nextOutbreak instead of the 0 a plain read
        // would give.
        d.nextOutbreak = tag.m_128441_("nextOutbreak") ? tag.m_128454_("nextOutbreak") : -1L;
        d.overrunAt = tag.m_128454_("overrunAt");
        d.warned = tag.m_128451_("warned");
        d.outbreaks = tag.m_128451_("outbreaks");
        readSet(tag, "helpers", d.helpers);
        readSet(tag, "pending", d.pending);
        return d;
    }

    /**
     * Adds each entry of the named list to out as a UUID; an entry that does not parse is skipped
     * instead of failing the whole load.
     */
    private static void readSet(CompoundTag tag, String key, Set<UUID> out) {
        ListTag list = tag.m_128437_(key, 8);
        for (Tag t : list) {
            try {
                out.add(UUID.fromString(t.m_7916_()));
            } catch (IllegalArgumentException ignored) { }
        }
    }

    private static ListTag writeSet(Set<UUID> set) {
        ListTag list = new ListTag();
        for (UUID u : set) {
            list.add(StringTag.m_129297_(u.toString()));
        }
        return list;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("located", located);
        tag.m_128405_("sx", sx); tag.m_128405_("sy", sy); tag.m_128405_("sz", sz);
        tag.m_128405_("floorY", floorY);
        tag.m_128379_("active", active);
        tag.m_128379_("cleansing", cleansing);
        tag.m_128379_("overrun", overrun);
        tag.m_128347_("radius", radius);
        // Always written, so an unset -1 survives a reload through the value itself.
        tag.m_128356_("nextOutbreak", nextOutbreak);
        tag.m_128356_("overrunAt", overrunAt);
        tag.m_128405_("warned", warned);
        tag.m_128405_("outbreaks", outbreaks);
        tag.m_128365_("helpers", writeSet(helpers));
        tag.m_128365_("pending", writeSet(pending));
        return tag;
    }

    /**
     * Ends an active rift, and does nothing when none is active, so repeated calls reward only
     * once.
     */
    public static void cure(MinecraftServer server) {
        BlightWorld b = get(server);
        if (!b.active) {
            return;
        }
        b.active = false;
        // active is already false here while overrun and warned still hold the rift's values when
        // reward reads them.
        BlightHelpers.reward(server, b);
        b.cleansing = true;
        b.overrun = false;
        b.warned = 0;
        // A cooldown of 3 days at 24000 ticks a day sets the next outbreak 72000 ticks after the
        // current game time.
        b.nextOutbreak = server.m_129783_().m_46467_()
                + RiftConfig.BLIGHT_COOLDOWN_DAYS.get() * 24000L;
        // Marks the data dirty so these changes are written on the next save.
        b.m_77762_();
        BlightEvents.announceCured(server);
    }
}
