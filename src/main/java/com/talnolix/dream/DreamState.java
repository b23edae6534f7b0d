/*
 * Holds each player's Dream Realm progress as public mutable fields, mirrored to one compound tag
 * under KEY inside the player's persisted data. get hands out a shared instance from a UUID-keyed
 * cache and loads it from NBT the first time. Callers change that instance and call save, which
 * writes it back into the persisted tag. copy carries the raw tag across a respawn and uncache
 * drops the cached instance. write and load turn every field into NBT and back again, using fixed
 * key names.
 */
package com.talnolix.dream;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The player's state in the Dream Realm, stored under one key in the player's persisted data.
 */
public final class DreamState {

    /**
     * load and copy read only this key, so changing it orphans every saved dream state.
     */
    private static final String KEY = "shadowslave_dream";

    /**
     * One map is shared by all players. An entry stays until uncache removes it, so later get
     * calls return the same object a caller changed.
     */
    private static final Map<UUID, DreamState> CACHE = new HashMap<>();

    public boolean active;
    public boolean escaped;
    public boolean visiting;
    public boolean hubFound;
    public boolean wardenSlain;
    public int guardians;
    public long pullAt;
    public int warned;

    public boolean trip;
    public boolean wayOpen;
    public boolean ownGear;

    /** The slain guardians. */
    public final Set<String> bosses = new HashSet<>();

    /**
     * Checks membership in bosses only; bossTimes is not consulted.
     */
    public boolean bossSlain(String region) {
        return bosses.contains(region);
    }

    public void markBoss(String region) {
        // Records both the region and the current wall-clock time. Marking a region again keeps
        // one entry in the set but overwrites its time.
        bosses.add(region);
        bossTimes.put(region, System.currentTimeMillis());
    }

    /** When each guardian fell, as a real time in ms. Persisted with the rest. */
    public final Map<String, Long> bossTimes = new HashMap<>();

    /** The real time left on a guardian's recovery, in ms. 0 = nothing to wait for. */
    public long bossRestLeft(String region, long restTimeMs) {
        // Example: a guardian fell at 1,000 ms with a rest of 5,000 ms. Checked at 4,000 this
        // gives 2,000; checked at 7,000 it gives max(0, -1,000) = 0. A region with no recorded
        // time also gives 0.
        Long at = bossTimes.get(region);
        if (at == null) {
            return 0;
        }
        return Math.max(0, at + restTimeMs - System.currentTimeMillis());
    }
    /** The waygates walked through. */
    public final Set<String> gates = new HashSet<>();
    @Nullable
    public ResourceLocation campRegion;
    public double campX;
    public double campY;
    public double campZ;
    public float campYaw;

    /** Where the player is going back to. */
    @Nullable
    public ResourceLocation returnDim;
    public double returnX;
    public double returnY;
    public double returnZ;
    public float returnYaw;

    /** What they had entered with. */
    public ListTag stash = new ListTag();

    /** Their world spawn point, set aside while the Dream Realm holds one of its own. */
    @Nullable
    public ResourceLocation prevSpawnDim;
    @Nullable
    public BlockPos prevSpawnPos;
    public float prevSpawnAngle;
    public boolean prevSpawnForced;

    /**
     * The vector's three components are copied into plain fields, which write persists only while
     * campRegion is non-null.
     */
    public void setCamp(ResourceLocation region, Vec3 at, float yaw) {
        campRegion = region;
        campX = at.f_82479_;
        campY = at.f_82480_;
        campZ = at.f_82481_;
        campYaw = yaw;
    }

    public static DreamState get(Player player) {
        // Only the first call for a UUID reads NBT. Later calls return the cached object even if
        // the persisted tag has changed since, for example through copy, until uncache is called.
        return CACHE.computeIfAbsent(player.m_20148_(),
                id -> load(persisted(player).m_128469_(KEY)));
    }

    public static void save(ServerPlayer player, DreamState state) {
        // The cache is updated first, so a state built outside get replaces whatever was cached
        // for this player.
        CACHE.put(player.m_20148_(), state);
        CompoundTag persisted = persisted(player);
        // The compound is stored again under Player.PERSISTED_NBT_TAG after KEY is set, so the
        // player's data holds this compound in any case.
        persisted.m_128365_(KEY, state.write());
        player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, persisted);
    }

    /**
     * Drops only the in-memory copy; the next get builds a new state from the persisted tag.
     */
    static void uncache(Player player) {
        CACHE.remove(player.m_20148_());
    }

    /** Carried over a respawn, which constructs a fresh entity with nothing of the old one's. */
    static void copy(Player from, Player to) {
        CompoundTag source = persisted(from);
        // If the old player has no saved dream tag, the new player's data is left untouched.
        if (!source.m_128441_(KEY)) {
            return;
        }
        CompoundTag target = persisted(to);
        // Only the KEY entry is carried over; other entries already in the new player's persisted
        // compound are kept.
        target.m_128365_(KEY, source.m_128469_(KEY).m_6426_());
        to.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, target);
    }

    private static CompoundTag persisted(Player player) {
        return player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
    }

    /**
     * Each key name here must match the one load reads with the same type. A key renamed in only
     * one place loses that value on the next load.
     */
    private CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("active", active);
        tag.m_128379_("escaped", escaped);
        tag.m_128379_("visiting", visiting);
        tag.m_128379_("hub_found", hubFound);
        tag.m_128379_("warden_slain", wardenSlain);
        tag.m_128405_("guardians", guardians);
        tag.m_128356_("pull_at", pullAt);
        tag.m_128405_("warned", warned);
        // A null dimension or spawn position is left out, and load turns the missing key back into
        // null.
        if (returnDim != null) {
            tag.m_128359_("return_dim", returnDim.toString());
        }
        tag.m_128347_("return_x", returnX);
        tag.m_128347_("return_y", returnY);
        tag.m_128347_("return_z", returnZ);
        tag.m_128350_("return_yaw", returnYaw);
        tag.m_128365_("stash", stash.m_6426_());
        if (prevSpawnDim != null) {
            tag.m_128359_("prev_spawn_dim", prevSpawnDim.toString());
        }
        if (prevSpawnPos != null) {
            tag.m_128365_("prev_spawn_pos", NbtUtils.m_129224_(prevSpawnPos));
        }
        tag.m_128350_("prev_spawn_angle", prevSpawnAngle);
        tag.m_128379_("prev_spawn_forced", prevSpawnForced);
        tag.m_128379_("trip", trip);
        tag.m_128379_("way_open", wayOpen);
        tag.m_128379_("own_gear", ownGear);
        ListTag bossList = new ListTag();
        for (String region : bosses) {
            bossList.add(StringTag.m_129297_(region));
        }
        tag.m_128365_("bosses", bossList);
        CompoundTag timesTag = new CompoundTag();
        // Each region name becomes a key whose value is its fall time as a long.
        bossTimes.forEach(timesTag::m_128356_);
        tag.m_128365_("boss_times", timesTag);
        ListTag gateList = new ListTag();
        for (String gate : gates) {
            gateList.add(StringTag.m_129297_(gate));
        }
        tag.m_128365_("gates", gateList);
        // The camp coordinates are written only together with a camp region, matching load, which
        // reads them only when camp_region is present.
        if (campRegion != null) {
            tag.m_128359_("camp_region", campRegion.toString());
            tag.m_128347_("camp_x", campX);
            tag.m_128347_("camp_y", campY);
            tag.m_128347_("camp_z", campZ);
            tag.m_128350_("camp_yaw", campYaw);
        }
        return tag;
    }

    private static DreamState load(CompoundTag tag) {
        DreamState state = new DreamState();
        state.active = tag.m_128471_("active");
        state.escaped = tag.m_128471_("escaped");
        state.visiting = tag.m_128471_("visiting");
        state.hubFound = tag.m_128471_("hub_found");
        state.wardenSlain = tag.m_128471_("warden_slain");
        state.guardians = tag.m_128451_("guardians");
        state.pullAt = tag.m_128454_("pull_at");
        state.warned = tag.m_128451_("warned");
        state.returnDim = tag.m_128441_("return_dim")
                ? ResourceLocation.m_135820_(tag.m_128461_("return_dim")) : null;
        state.returnX = tag.m_128459_("return_x");
        state.returnY = tag.m_128459_("return_y");
        state.returnZ = tag.m_128459_("return_z");
        state.returnYaw = tag.m_128457_("return_yaw");
        // The stash is read as a list of compound tags only.
        state.stash = tag.m_128437_("stash", Tag.TAG_COMPOUND);
        state.prevSpawnDim = tag.m_128441_("prev_spawn_dim")
                ? ResourceLocation.m_135820_(tag.m_128461_("prev_spawn_dim")) : null;
        state.prevSpawnPos = tag.m_128441_("prev_spawn_pos")
                ? NbtUtils.m_129239_(tag.m_128469_("prev_spawn_pos")) : null;
        state.prevSpawnAngle = tag.m_128457_("prev_spawn_angle");
        state.prevSpawnForced = tag.m_128471_("prev_spawn_forced");
        state.trip = tag.m_128471_("trip");
        state.wayOpen = tag.m_128471_("way_open");
        state.ownGear = tag.m_128471_("own_gear");
        // The sets are rebuilt from string lists, so a name repeated in a saved list ends up as
        // one entry.
        for (Tag region : tag.m_128437_("bosses", Tag.TAG_STRING)) {
            state.bosses.add(region.m_7916_());
        }
        CompoundTag times = tag.m_128469_("boss_times");
        // Each key in boss_times becomes a region, with its value read back as a long.
        for (String region : times.m_128431_()) {
            state.bossTimes.put(region, times.m_128454_(region));
        }
        for (Tag gate : tag.m_128437_("gates", Tag.TAG_STRING)) {
            state.gates.add(gate.m_7916_());
        }
        if (tag.m_128441_("camp_region")) {
            state.campRegion = ResourceLocation.m_135820_(tag.m_128461_("camp_region"));
            state.campX = tag.m_128459_("camp_x");
            state.campY = tag.m_128459_("camp_y");
            state.campZ = tag.m_128459_("camp_z");
            state.campYaw = tag.m_128457_("camp_yaw");
        }
        return state;
    }
}
