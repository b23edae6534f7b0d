/*
 * Holds one Gate's persisted and runtime fields and converts them to and from a CompoundTag. save
 * writes every non-transient field under a key named after it, leaving out null optional fields
 * and a false white flag. load rebuilds the Gate through the constructor and then fills in the
 * remaining fields, returning null when the dimension id or rank cannot be parsed. Transient
 * fields are never written, so after a load they start at their defaults. The hall count and the
 * boss-bar color are derived from great, white and rank.
 */
package com.talnolix.gate;

import com.talnolix.creature.CreatureRank;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A Gate's saved state. Plain mutable data plus NBT codec (load/save); the
 * behavior that acts on this state lives in the sibling classes.
 */
final class Gate {
    // --- persisted ---
    final int id;
    final ResourceKey<Level> dim;
    final BlockPos pos;
    CreatureRank rank;
    /** Game-time tick the Gate opened. */
    final long opened;
    /** Game-time deadline tick. */
    long deadline;
    final int slot;
    /** Owning player, if any. */
    @Nullable final UUID owner;
    /** Player this Gate is a bounty for, if any. */
    @Nullable UUID bountyFor;
    /** Great Gates are three halls long. */
    boolean great;
    /** Current hall. */
    int stage;
    boolean sealed;
    int chain;
    /** Spill destination override, if set. */
    @Nullable BlockPos target;
    /** A White Gate always shows a white boss bar. */
    boolean white;

    // --- runtime ---
    enum State { OPEN, CLOSED, BROKEN }
    /**
     * New Gates start OPEN, and load overwrites this with the saved state.
     */
    State state = State.OPEN;
    long endedAt;
    boolean built;
    @Nullable UUID keeper;
    @Nullable ResourceLocation keeperType;
    double keeperBase;
    /**
     * Although it sits among the runtime fields, this set is saved and restored, unlike the
     * transient fields below.
     */
    final Set<UUID> entrants = new HashSet<>();
    /**
     * Not saved, so this is null on every loaded Gate.
     */
    @Nullable transient ServerBossEvent bar;
    transient int keeperMissing;
    transient boolean ticketed;
    transient int warned;
    final transient Set<UUID> inRing = new HashSet<>();
    transient boolean stageSeen;
    transient int stageEmpty;

    transient long lastSpill;

    Gate(int id, ResourceKey<Level> dim, BlockPos pos,
            CreatureRank rank, long opened, long deadline, int slot, @Nullable UUID owner) {
        // Only the constructor's arguments are set here; every other field keeps its default until
        // load or other code assigns it.
        this.id = id; this.dim = dim; this.pos = pos; this.rank = rank;
        this.opened = opened; this.deadline = deadline; this.slot = slot; this.owner = owner;
    }

    /** Halls a clear requires. */
    int halls() { return great ? 3 : 1; }

    /** Boss-bar color per rank; White Gates are always white. */
    BossEvent.BossBarColor color() {
        // White takes precedence over rank, so a white AWAKENED Gate shows WHITE rather than BLUE.
        if (white) return BossEvent.BossBarColor.WHITE;
        return switch (rank) {
            case DORMANT -> BossEvent.BossBarColor.WHITE;
            case AWAKENED -> BossEvent.BossBarColor.BLUE;
            case FALLEN -> BossEvent.BossBarColor.PURPLE;
            // Every rank other than DORMANT, AWAKENED and FALLEN shows RED.
            default -> BossEvent.BossBarColor.RED;
        };
    }

    CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128405_("id", id);
        t.m_128359_("dim", dim.m_135782_().toString());
        t.m_128365_("pos", NbtUtils.m_129224_(pos));
        t.m_128359_("rank", rank.id());
        t.m_128356_("opened", opened);
        t.m_128356_("deadline", deadline);
        t.m_128405_("slot", slot);
        // Null optional fields are left out, and load checks for each key before reading it, so
        // they come back null.
        if (owner != null) t.m_128362_("owner", owner);
        if (bountyFor != null) t.m_128362_("bountyFor", bountyFor);
        t.m_128379_("great", great);
        t.m_128405_("stage", stage);
        t.m_128379_("sealed", sealed);
        t.m_128405_("chain", chain);
        // Written only when true, so other Gates carry no white key.
        if (white) t.m_128379_("white", true);
        // Packed into one long, which load unpacks back into a BlockPos.
        if (target != null) t.m_128356_("target", target.m_121878_());
        // Stored by enum name, so a saved name that matches no State constant falls back to OPEN
        // on load.
        t.m_128359_("state", state.name());
        t.m_128356_("endedAt", endedAt);
        t.m_128379_("built", built);
        if (keeper != null) t.m_128362_("keeper", keeper);
        if (keeperType != null) t.m_128359_("keeperType", keeperType.toString());
        t.m_128347_("keeperBase", keeperBase);
        ListTag in = new ListTag();
        // Each UUID becomes its own list entry, and the set's iteration order is not preserved.
        for (UUID u : entrants) in.add(NbtUtils.m_129226_(u));
        t.m_128365_("entrants", in);
        return t;
    }

    /** @return the saved Gate, or null if its dimension id or rank can't be read. */
    @Nullable static Gate load(CompoundTag t) {
        ResourceLocation dimId = ResourceLocation.m_135820_(t.m_128461_("dim"));
        CreatureRank rank = CreatureRank.byId(t.m_128461_("rank"), null);
        // Both values are checked before construction because the constructor requires them and
        // dim and rank cannot be left unset.
        if (dimId == null || rank == null) return null;
        Gate g = new Gate(
                t.m_128451_("id"),
                ResourceKey.m_135785_(Registries.f_256858_, dimId),
                NbtUtils.m_129239_(t.m_128469_("pos")),
                rank,
                t.m_128454_("opened"),
                t.m_128454_("deadline"),
                t.m_128451_("slot"),
                t.m_128403_("owner") ? t.m_128342_("owner") : null);
        // An unknown state name does not fail the whole load; the Gate is treated as OPEN.
        try { g.state = State.valueOf(t.m_128461_("state")); } catch (IllegalArgumentException e) { g.state = State.OPEN; }
        g.endedAt = t.m_128454_("endedAt");
        g.built = t.m_128471_("built");
        if (t.m_128403_("keeper")) g.keeper = t.m_128342_("keeper");
        if (t.m_128441_("keeperType")) g.keeperType = ResourceLocation.m_135820_(t.m_128461_("keeperType"));
        g.keeperBase = t.m_128459_("keeperBase");
        if (t.m_128403_("bountyFor")) g.bountyFor = t.m_128342_("bountyFor");
        g.great = t.m_128471_("great");
        g.stage = t.m_128451_("stage");
        g.sealed = t.m_128471_("sealed");
        g.chain = t.m_128451_("chain");
        g.white = t.m_128471_("white");
        // Read only when the key exists, so target stays null for Gates saved without an override.
        if (t.m_128441_("target")) g.target = BlockPos.m_122022_(t.m_128454_("target"));
        // Entries are added to a set, so any duplicate UUIDs in the list collapse into one.
        for (Tag u : t.m_128437_("entrants", 11)) g.entrants.add(NbtUtils.m_129233_(u));
        return g;
    }
}
