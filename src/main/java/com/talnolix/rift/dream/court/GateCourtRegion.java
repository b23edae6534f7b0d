/*
 * Defines the single Gate Court region: a fixed box of ground where every position counts as safe,
 * protected and closed to placement, and creatures are banished. Its builder is GateCourtBuilder,
 * and arrivals land at the exit gate's exit point. The waygate list is built once on first use,
 * with the exit gate first and then the hub's court gates, and is shared by all later callers.
 * Each second tick clears the player's court trip and tops up regeneration while they are hurt.
 */
package com.talnolix.rift.dream.court;

import com.talnolix.dream.DreamState;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Regions;
import com.talnolix.dream.region.Waygate;
import com.talnolix.rift.dream.front.HubGates;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

/**
 * The Gate Court, the road hub: a walled, protected court whose waygates lead back out to
 * the Pale Steppe and on to the other regions.
 */
public final class GateCourtRegion extends Region {

    public static final GateCourtRegion INSTANCE = new GateCourtRegion();

    private static final ResourceKey<Biome> BIOME =
            ResourceKey.m_135785_(Registries.f_256952_, GateCourt.ID);

    private GateCourtRegion() {
        super(GateCourt.ID);
    }

    /**
     * The box spans 192 blocks on each axis, centred on z 0.
     */
    @Override public int minX() { return 40000; }
    @Override public int minZ() { return -96; }
    @Override public int maxX() { return 40192; }
    @Override public int maxZ() { return 96; }

    @Override public long seedSalt() { return 117092633791230L; }
    @Override public int clearFromY() { return 48; }
    @Override public int clearToY() { return 150; }

    @Override public ResourceKey<Biome> biome() { return BIOME; }

    @Override public RegionBuilder builder(ServerLevel level, RegionWorld store) {
        return new GateCourtBuilder(this, level, store);
    }

    @Override public String zone(int x, int z) { return "court"; }

    // The whole court is safe ground and cannot be altered.
    @Override public boolean isSafe(double x, double y, double z) { return true; }
    @Override public boolean isProtected(BlockPos pos) { return true; }

    /** Read-only hub: nothing can be placed here. */
    @Override public boolean blocksPlacement(BlockPos pos) { return true; }

    @Override public boolean banishesCreatures() { return true; }

    @Override public boolean spawnEvent(ServerLevel level) { return false; }

    @Override public Vec3 arrival() { return exitGate().exit(); }

    @Override public float arrivalYaw() { return 180F; }

    /** The way back out to the Pale Steppe. */
    public Waygate exitGate() {
        int cx = GateCourt.cx(), floor = 81;
        // The portal sits at z 70, and arrivals stand 4.5 blocks in front of it at z 65.5; yaw 180
        // faces toward negative z, away from the portal.
        return new Waygate("gate_court_exit", new BlockPos(cx, floor, 70), true,
                new Vec3(cx + 0.5, floor, 65.5), 180F, Regions.PALE_STEPPE.id(),
                "gate_court_road", null);
    }

    /**
     * Volatile so that a list built by one thread is seen whole by any other thread reading it
     * without the lock.
     */
    private volatile List<Waygate> stones;

    @Override public List<Waygate> waygates() {
        List<Waygate> built = stones;
        // The field is read again under the lock so that two threads racing past the first null
        // check build the list only once.
        if (built == null) synchronized (this) { built = stones; if (built == null) {
            List<Waygate> all = new ArrayList<>();
            all.add(exitGate());
            all.addAll(HubGates.courtGates());
            // List.copyOf gives an unmodifiable list and throws if any gate from HubGates is null.
            stones = built = List.copyOf(all);
        } }
        return built;
    }

    /** Clears any court trip, and keeps a hurt player regenerating while here. */
    @Override public void secondTick(ServerPlayer player, DreamState state) {
        CourtTrip.clear(player);
        if (player.m_21223_() < player.m_21233_()
                && !player.m_21023_(MobEffects.f_19605_)) {
            // Three seconds (60 ticks) of level-one regeneration. The check above skips players
            // who already have the effect, so this per-second tick renews it only after it runs
            // out.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, true, false, true));
        }
    }
}
