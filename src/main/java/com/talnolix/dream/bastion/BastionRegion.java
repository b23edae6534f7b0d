/*
 * Maps the generic region hooks onto BastionLayout's geometry: bounds, clearing heights, zone
 * names, the safe area and protected blocks all come from its constants and functions. The waygate
 * and boss lists are built lazily on first call and then cached. Arrival, the portal guard post,
 * protection and placement blocking all read the first entry of waygates(), so that entry's
 * position governs all of them. A single MirrorLakeHazard instance lives as long as the region, so
 * its per-player state survives between ticks.
 */
package com.talnolix.dream.bastion;

import com.talnolix.TalnoLix;
import com.talnolix.compat.ToughAsNailsCompat;
import com.talnolix.dream.DreamRegistry;
import com.talnolix.dream.DreamState;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionBoss;
import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionHazard;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Regions;
import com.talnolix.dream.region.Waygate;
import com.talnolix.rift.RiftHooks;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

/**
 * The Drowned Bastion: a lake guarded by the Drowned Champion on its islet, and a walled citadel
 * that is the region's safe place.
 */
public final class BastionRegion extends Region {

    public static final ResourceKey<Biome> BIOME =
            ResourceKey.m_135785_(Registries.f_256952_, TalnoLix.id("bastion"));

    public BastionRegion() {
        super(TalnoLix.id("bastion"));
    }

    @Override public int minX() { return BastionLayout.MIN_X; }
    @Override public int minZ() { return BastionLayout.MIN_Z; }
    @Override public int maxX() { return BastionLayout.MAX_X; }
    @Override public int maxZ() { return BastionLayout.MAX_Z; }
    @Override public long seedSalt() { return 204883094470656L; }
    /**
     * Clearing spans from 28 (BOTTOM_Y 40 minus 12) up to 140 (citadel floor 74, plus wall height
     * 16, plus 50), which covers the lake bed through the keep and above.
     */
    @Override public int clearFromY() { return BastionLayout.BOTTOM_Y - 12; }
    @Override public int clearToY() { return BastionLayout.CIT_Y + BastionLayout.CIT_WALL_H + 50; }
    @Override public ResourceKey<Biome> biome() { return BIOME; }

    @Override
    public RegionBuilder builder(ServerLevel level, RegionWorld world) {
        return new BastionBuilder(this, level, world);
    }

    @Override
    public String zone(int x, int z) {
        // Gives the lower-case enum name, such as "forest" or "shore", which is the form
        // cacheColumn compares against.
        return BastionLayout.zoneAt(x, z).name().toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean isSafe(double x, double y, double z) {
        // Uses the inner wall bounds rather than the citadel footprint, so standing on or just
        // outside a wall is not safe.
        return BastionLayout.inWalls(x, y, z);
    }

    @Override
    public boolean isProtected(BlockPos pos) {
        // The citadel test is widened by one block beyond the walls and starts at y 73, one below
        // the floor, so the floor and walls cannot be dug out from outside.
        int lx = pos.m_123341_() - BastionLayout.CX, lz = pos.m_123343_() - BastionLayout.CZ;
        if (BastionLayout.inCitadel(lx, lz, 1) && pos.m_123342_() >= BastionLayout.CIT_Y - 1) return true;
        // And the area around the return portal, so the way home cannot be walled up.
        Waygate g = waygates().get(0);
        // The protected box around the portal is 11 blocks along x, 7 along z, and from one below
        // the portal to five above it.
        return Math.abs(pos.m_123341_() - g.portal().m_123341_()) <= 5
                && Math.abs(pos.m_123343_() - g.portal().m_123343_()) <= 3
                && pos.m_123342_() >= g.portal().m_123342_() - 1 && pos.m_123342_() <= g.portal().m_123342_() + 5;
    }

    @Override
    public boolean blocksPlacement(BlockPos pos) {
        Waygate g = waygates().get(0);
        // Only the gate's own frame blocks placement, while the larger box in isProtected stops
        // breaking.
        return g.contains(pos);
    }

    // ---- Stores ----

    @Override public int cacheCount() { return 20; }

    @Override
    public List<ResourceLocation> cacheTables() {
        // Weighted toward stores, four to two against the armoury.
        var stores = BastionLoot.table(BastionLoot.Kind.STORES);
        return List.of(stores, stores, stores, stores,
                BastionLoot.table(BastionLoot.Kind.ARMOURY),
                BastionLoot.table(BastionLoot.Kind.ARMOURY));
    }

    /** Only in the forest and on the lakeshore. */
    @Override
    public boolean cacheColumn(int x, int z) {
        // Takes world coordinates because zone() converts to layout-local coordinates itself.
        String zone = zone(x, z);
        return zone.equals("forest") || zone.equals("shore");
    }

    // ---- Garrison ----

    @Override
    public List<GuardPost> guardPosts() {
        // Posts stand one above the citadel floor at y 75, with z measured from the citadel centre
        // at -4224.
        int y = BastionLayout.CIT_Y + 1, cx = BastionLayout.CX, cz = BastionLayout.CZ + BastionLayout.CIT_Z;
        return List.of(
                // Outside the south wall.
                new GuardPost(new BlockPos(cx, y, cz + BastionLayout.CIT_HALF_Z + 3), 2, 0, 24),
                // Outside the east wall.
                new GuardPost(new BlockPos(cx + BastionLayout.CIT_HALF_X + 3, y, cz), 2, 0, 24),
                // The courtyard.
                new GuardPost(BlockPos.m_274446_(BastionLayout.courtyard()), 2, 1, 30),
                // The return portal, which is the way out.
                new GuardPost(BlockPos.m_274446_(waygates().get(0).exit()), 2, 0, 24));
    }

    // ---- Arrival and waygates ----

    @Override
    public Vec3 arrival() {
        // Players arrive where the road gate would drop them, just inside the region.
        return waygates().get(0).exit();
    }

    /** The road gate back to the Pale Steppe, plus whatever the rift adds. */
    private List<Waygate> gates;

    @Override
    public List<Waygate> waygates() {
        if (gates == null) {
            // The portal sits one block above the ground at the gate. Its exit is 4.5 blocks
            // further north and faces yaw 180, which points north toward the citadel.
            int y = BastionLayout.gateY() + 1, cx = BastionLayout.CX, cz = BastionLayout.CZ + BastionLayout.GATE_Z;
            gates = List.of(
                    new Waygate("steppe_road", new BlockPos(cx, y, cz), true,
                            new Vec3(cx + 0.5, y, cz - 4.5), 180.0F,
                            Regions.PALE_STEPPE.id(), "bastion_road", null));
            // The rift hook gets the base list and may replace it, so every later caller sees
            // whatever it returns.
            gates = RiftHooks.bastionGates(gates);
        }
        return gates;
    }

    // ---- Boss, hazards, tick ----


    private List<RegionBoss> bosses;

    @Override
    public List<RegionBoss> bosses() {
        if (bosses == null) {
            Vec3 isle = BastionLayout.isleCentre();
            // The champion is anchored on the islet centre and given a position four blocks north
            // of it.
            bosses = List.of(new RegionBoss(
                    "drowned_champion", DreamRegistry.DROWNED_CHAMPION,
                    isle.m_82520_(0.0, 0.0, -4.0), isle, 12.0, 6.0, 40.0,
                    BossEvent.BossBarColor.BLUE, ChatFormatting.DARK_AQUA,
                    List.of(TalnoLix.id("drowned_aegis")), "bastion_boss"));
        }
        return bosses;
    }

    /**
     * Built once, so the hazard's warned and proof maps last across ticks and players.
     */
    private final List<RegionHazard> hazards = List.of(new MirrorLakeHazard());

    @Override
    public List<RegionHazard> hazards() {
        return hazards;
    }

    /** Inside the walls: rest, thaw, and regeneration while hurt. */
    @Override
    public void secondTick(ServerPlayer sp, DreamState st) {
        if (!BastionLayout.inWalls(sp.m_20185_(), sp.m_20186_(), sp.m_20189_())) return;
        ToughAsNailsCompat.restInSafePlace(sp);
        // Each call takes 40 off the frozen counter and stops at zero, undoing the chill the lake
        // adds.
        if (sp.m_146888_() > 0) sp.m_146917_(Math.max(0, sp.m_146888_() - 40));
        // Regeneration is added only while hurt and only when no regeneration is active, so a
        // running effect is never restarted. Each grant lasts 60 ticks.
        if (sp.m_21223_() < sp.m_21233_() && !sp.m_21023_(MobEffects.f_19605_)) {
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, true, false, true));
        }
    }
}
