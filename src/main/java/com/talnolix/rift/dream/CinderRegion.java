/*
 * Plugs the cinder layout into the shared region framework. Bounds come from CinderLayout, zone
 * names are its Zone constants in lower case, and camp membership drives safety, protection and
 * healing. The single exit gate and the two bosses are built on first request and then reused.
 * isProtected, blocksPlacement and arrival all read that gate as element 0 of waygates(), and
 * terrain building is handed to CinderBuilder.
 */
package com.talnolix.rift.dream;

import com.talnolix.dream.DreamState;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionBoss;
import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionHazard;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Waygate;
import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.Riftbound;
import com.talnolix.rift.dream.court.GateCourt;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

/**
 * The cinder reliquary region: a safe camp with the exit gate, a road with a
 * miniboss halfway along it, and the sanctum arena of the cinder regent.
 */
public final class CinderRegion extends Region {

    public static final CinderRegion INSTANCE = new CinderRegion();

    public static final ResourceKey<Biome> BIOME =
            ResourceKey.m_135785_(Registries.f_256952_, Riftbound.id("cinder_reliquary"));

    private CinderRegion() {
        super(Riftbound.id("cinder_reliquary"));
    }

    @Override public int minX() {return CinderLayout.MIN_X;}
    @Override public int minZ() {return CinderLayout.MIN_Z;}
    @Override public int maxX() {return CinderLayout.MAX_X;}
    @Override public int maxZ() {return CinderLayout.MAX_Z;}
    /**
     * Same value as CinderLayout's private SEED.
     */
    @Override public long seedSalt() {return 104186747472638L;}
    @Override public int clearFromY() {return 50;}
    @Override public int clearToY() {return 150;}
    @Override public ResourceKey<Biome> biome() {return BIOME;}

    @Override
    public RegionBuilder builder(ServerLevel level, RegionWorld world) {
        return new CinderBuilder(this, level, world);
    }

    @Override
    public String zone(int x, int z) {
        return CinderLayout.zoneAt(x, z).name().toLowerCase(Locale.ROOT);
    }

    /** Only the camp is safe. */
    @Override
    public boolean isSafe(double x, double y, double z) {
        return CinderLayout.inCamp(x, y, z);
    }

    @Override
    public boolean isProtected(BlockPos pos) {
        Waygate g = waygates().get(0);
        // Protects a box around the gate portal at (CX, 75, 158): 5 blocks either side in x, 3 in
        // z, and from one block below to five above the portal.
        if (Math.abs(pos.m_123341_() - g.portal().m_123341_()) <= 5
                && Math.abs(pos.m_123343_() - g.portal().m_123343_()) <= 3
                && pos.m_123342_() >= g.portal().m_123342_() - 1
                && pos.m_123342_() <= g.portal().m_123342_() + 5) {
            return true;
        }
        // Elsewhere, only camp columns at or above the camp floor height are protected, so ground
        // below CAMP_Y inside the camp stays editable.
        return CinderLayout.inCamp(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5)
                && pos.m_123342_() >= CinderLayout.CAMP_Y;
    }

    @Override
    public boolean blocksPlacement(BlockPos pos) {
        return waygates().get(0).contains(pos);
    }

    @Override public Vec3 arrival() {return waygates().get(0).exit();}
    /**
     * A yaw of 180 faces negative z, north toward the road and the sanctum.
     */
    @Override public float arrivalYaw() {return 180f;}

    private List<Waygate> gates;

    @Override
    public List<Waygate> waygates() {
        if (gates == null) {
            // The exit spot is 4.5 blocks north of the portal at z 153.5, which lies inside the
            // 15-block camp circle around z 150.5.
            gates = List.of(new Waygate(
                    "reliquary_exit",
                    new BlockPos(CinderLayout.CX, CinderLayout.CAMP_Y + 1, CinderLayout.GATE_Z),
                    true,
                    new Vec3(CinderLayout.CX + 0.5, CinderLayout.CAMP_Y + 1, CinderLayout.GATE_Z - 4.5),
                    180f, GateCourt.ID, "court_cinder", null));
        }
        return gates;
    }

    private List<RegionBoss> bosses;
    /**
     * Integer division gives (150 - 40) / 2 = 55. roadY(55) uses t = 81/152, which rounds to 76,
     * so the magistrate stands at y 77, one block above the road surface.
     */
    private static final int MID_Z = (CinderLayout.CAMP_Z + CinderLayout.SAN_Z) / 2;

    @Override
    public List<RegionBoss> bosses() {
        if (bosses == null) {
            // The arena point sits one block above the arena floor at the sanctum centre. The
            // regent's own position is offset 8 blocks north of it, to z -47.5.
            Vec3 arena = new Vec3(CinderLayout.CX + 0.5, CinderLayout.ARENA_Y + 1, CinderLayout.SAN_Z + 0.5);
            bosses = List.of(
                    new RegionBoss("cinder_regent", RiftRegistry.CINDER_REGENT,
                            arena.m_82520_(0.0, 0.0, -8.0),
                            arena, CinderLayout.ARENA_R - 4.0, 12, 48,
                            BossEvent.BossBarColor.RED, ChatFormatting.GOLD,
                            List.of(Riftbound.id("cinder_regents_brand"), Riftbound.id("reliquary_censer")),
                            null),
                    // The miniboss stands on the road halfway between camp and sanctum.
                    new RegionBoss("ember_magistrate", RiftRegistry.EMBER_MAGISTRATE,
                            new Vec3(CinderLayout.CX + 0.5, CinderLayout.roadY(MID_Z) + 1, MID_Z + 0.5),
                            new Vec3(CinderLayout.CX + 0.5, CinderLayout.roadY(MID_Z) + 1, MID_Z + 0.5),
                            10, 12, 48, BossEvent.BossBarColor.RED, ChatFormatting.GOLD,
                            List.of(), null));
        }
        return bosses;
    }

    @Override
    public List<RegionHazard> hazards() {
        // No scripted hazards.
        return List.of();
    }

    /** Spawn events run only while an ember tide is active. */
    @Override
    public boolean spawnEvent(ServerLevel level) {
        // Delegates entirely to CinderEvents, so this region adds no spawn condition of its own.
        return CinderEvents.emberTideActive();
    }

    /** Wounded players heal while in the camp. */
    @Override
    public void secondTick(ServerPlayer p, DreamState state) {
        // Like isSafe, this camp test ignores the player's height.
        if (!CinderLayout.inCamp(p.m_20185_(), p.m_20186_(), p.m_20189_())) return;
        if (p.m_21223_() < p.m_21233_() && !p.m_21023_(MobEffects.f_19605_)) {
            // 60 ticks is three seconds, which outlasts the one-second cadence. The absence check
            // leaves an active instance to run out instead of restarting it each second. The flags
            // make the effect ambient, with no particles and with its icon shown.
            p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, true, false, true));
        }
    }
}
