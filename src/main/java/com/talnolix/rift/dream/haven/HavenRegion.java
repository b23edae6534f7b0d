/*
 * Turns each Haven constant into one Region, collected in ALL and found again through byId. The x
 * bounds, seed salt and zone come from the Haven constant, while z spans a fixed -96 to 96 and
 * clearing runs from y 48 to 150. Every position reports as safe, protected and placement-blocked,
 * and spawn events are off. The single waygate is created on the first waygates call and also
 * supplies the arrival point. secondTick grants short effects whenever their conditions hold.
 */
package com.talnolix.rift.dream.haven;

import com.talnolix.dream.DreamState;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Waygate;
import com.talnolix.rift.Riftbound;
import com.talnolix.rift.dream.court.GateCourt;
import com.talnolix.rift.skill.Skills;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

/**
 * A haven: a small safe, fully protected region with a single waygate leading back
 * to the court.
 */
public final class HavenRegion extends Region {

    /**
     * Built at class initialization, one region per Haven.values() in enum order, as an
     * unmodifiable list.
     */
    public static final List<HavenRegion> ALL =
            Arrays.stream(Haven.values()).map(HavenRegion::new).toList();

    public final Haven haven;
    public final ResourceKey<Biome> biome;
    private List<Waygate> gates;

    private HavenRegion(Haven haven) {
        // The region id and the biome key come from the same Riftbound.id(haven.key), so the biome
        // registry needs a biome under the region's id.
        super(Riftbound.id(haven.key));
        this.haven = haven;
        this.biome = ResourceKey.m_135785_(Registries.f_256952_, Riftbound.id(haven.key));
    }

    /**
     * Linear scan over ALL that returns null for an unknown id, so callers must check the result.
     */
    public static HavenRegion byId(ResourceLocation id) {
        for (HavenRegion r : ALL) if (r.id().equals(id)) return r;
        return null;
    }

    @Override public int minX() { return haven.minX; }
    /**
     * The z extent is the same for every haven; only the x bounds differ per Haven.
     */
    @Override public int minZ() { return -96; }
    @Override public int maxX() { return haven.maxX(); }
    @Override public int maxZ() { return 96; }
    @Override public long seedSalt() { return haven.salt; }

    @Override public int clearFromY() { return 48; }
    @Override public int clearToY() { return 150; }

    @Override
    public ResourceKey<Biome> biome() {
        return biome;
    }

    @Override
    public RegionBuilder builder(ServerLevel level, RegionWorld world) {
        return new HavenBuilder(this, level, world);
    }

    @Override
    public String zone(int x, int z) {
        return HavenLayout.zone(x, z, haven.cx());
    }

    @Override public boolean isSafe(double x, double y, double z) { return true; }
    @Override public boolean isProtected(BlockPos pos) { return true; }
    @Override public boolean blocksPlacement(BlockPos pos) { return true; }

    @Override public boolean spawnEvent(ServerLevel level) { return false; }

    /** Arrivals land at the exit of the haven's only gate. */
    @Override public Vec3 arrival() { return waygates().get(0).exit(); }
    /**
     * Matches the 180 yaw given to the gate's exit, so arrivals face the same way as players
     * leaving through the gate.
     */
    @Override public float arrivalYaw() { return 180f; }

    @Override
    public List<Waygate> waygates() {
        // Built once and kept. For example, cx = 0 puts the gate block at (0, 81, 70) and its exit
        // at (0.5, 81, 65.5), 4.5 blocks toward lower z. The gate leads to GateCourt.ID at
        // haven.hubGate.
        if (gates == null) {
            int cx = haven.cx();
            int y = 81;
            gates = List.of(new Waygate(haven.exitGateId(), new BlockPos(cx, y, 70),
                    true, new Vec3(cx + 0.5, y, 65.5), 180f,
                    GateCourt.ID, haven.hubGate, null));
        }
        return gates;
    }

    @Override
    public void secondTick(ServerPlayer p, DreamState state) {
        // Added only while the player is below max health and lacks the effect, as a 60-tick
        // ambient instance with no particles and a visible icon. Because it is skipped while
        // active, a running instance is not reset.
        if (p.m_21223_() < p.m_21233_() && !p.m_21023_(MobEffects.f_19605_)) {
            p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, true, false, true));
        }
        // A second 40-tick effect applies only when the player's hearth.food skill flag is
        // positive, m_38721_ of their food data is true and the effect is absent.
        if (Skills.flag(p, "hearth.food") > 0.0 && p.m_36324_().m_38721_()
                && !p.m_21023_(MobEffects.f_19618_)) {
            p.m_7292_(new MobEffectInstance(MobEffects.f_19618_, 40, 0, true, false, true));
        }
    }
}
