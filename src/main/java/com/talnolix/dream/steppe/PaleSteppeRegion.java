/*
 * Defines the Pale Steppe dream region by answering the Region callbacks from the geometry in
 * SteppeLayout: bounds, zone names, safe and protected boxes, cache rules, guard posts, waygates
 * and the Barrow King boss. Waygates and bosses are built on their first request and cached in
 * fields. Guard posts, protection and placement checks all call waygates(), so any of them can
 * trigger the gate build. Once a second, a player inside the hold is rested, thawed and kept
 * regenerating while below full health.
 */
package com.talnolix.dream.steppe;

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
 * The Pale Steppe: a hold on a flattened mound at the centre, roads north and
 * east out to the waygates, a winding river, scattered barrows and the Barrow
 * King's great barrow. The Whitewind gale is its hazard — see {@link Whitewind}.
 */
public final class PaleSteppeRegion extends Region {

    public static final ResourceKey<Biome> BIOME =
            ResourceKey.m_135785_(Registries.f_256952_, TalnoLix.id("pale_steppe"));

    /**
     * One hazard instance is made with the region and the same list is returned on every call.
     */
    private final List<RegionHazard> hazards = List.<RegionHazard>of(new WhitewindHazard());
    /**
     * Null until waygates() first runs, then holds the list after RiftHooks has had its say.
     */
    private List<Waygate> gates;
    private List<RegionBoss> bosses;

    public PaleSteppeRegion() { super(TalnoLix.id("pale_steppe")); }

    @Override public int minX() { return SteppeLayout.MIN_X; }
    @Override public int minZ() { return SteppeLayout.MIN_Z; }
    @Override public int maxX() { return SteppeLayout.MAX_X; }
    @Override public int maxZ() { return SteppeLayout.MAX_Z; }
    @Override public long seedSalt() { return 169455114624512L; }

    @Override public int clearFromY() { return 32; }
    @Override public int clearToY() { return 140; }

    @Override public ResourceKey<Biome> biome() { return BIOME; }
    @Override public RegionBuilder builder(ServerLevel level, RegionWorld world) {
        return new SteppeBuilder(this, level, world);
    }

    @Override public String zone(int x, int z) {
        // Locale.ROOT keeps the lowercase name fixed whatever the default locale is, so
        // cacheColumn can match plain strings such as "steppe".
        return SteppeLayout.zoneAt(x, z).name().toLowerCase(Locale.ROOT);
    }
    /** Only the hold is safe. */
    @Override public boolean isSafe(double x, double y, double z) { return SteppeLayout.inHold(x, y, z); }

    @Override public int cacheCount() { return 30; }
    /**
     * Six entries: the hold table three times, the food table twice and the barrow table once. A
     * caller picking evenly from the list would get the hold table half the time.
     */
    @Override public List<ResourceLocation> cacheTables() {
        ResourceLocation hold = SteppeLoot.table(SteppeLoot.Kind.HOLD);
        ResourceLocation food = SteppeLoot.table(SteppeLoot.Kind.HOLD_FOOD);
        return List.of(hold, hold, hold, food, food,
                SteppeLoot.table(SteppeLoot.Kind.BARROW));
    }
    /**
     * Caches go only on open steppe, the pass and the ground round the small barrows. Hold, road,
     * river, great barrow and edge columns are excluded.
     */
    @Override public boolean cacheColumn(int x, int z) {
        String zone = zone(x, z);
        return zone.equals("steppe") || zone.equals("pass") || zone.equals("barrow");
    }

    @Override public List<GuardPost> guardPosts() {
        // With HOLD_HALF 20, d is 23, so the four compass posts stand three blocks outside the
        // hold's half-width, at y 85.
        int y = SteppeLayout.HOLD_Y + 1; // hold floor level
        int cx = SteppeLayout.CX, cz = SteppeLayout.CZ, d = SteppeLayout.HOLD_HALF + 3;
        return List.of(
                new GuardPost(new BlockPos(cx, y, cz - d), 2, 0, 24),   // north
                new GuardPost(new BlockPos(cx, y, cz + d), 2, 0, 24),   // south
                new GuardPost(new BlockPos(cx - d, y, cz), 2, 0, 24),   // west
                new GuardPost(new BlockPos(cx + d, y, cz), 2, 0, 24),   // east
                new GuardPost(new BlockPos(cx, y, cz + 13), 2, 1, 24),
                new GuardPost(BlockPos.m_274446_(waygates().get(0).exit()), 2, 0, 24),        // Bastion gate
                new GuardPost(BlockPos.m_274446_(waygates().get(1).exit()), 2, 0, 24));       // Isles gate
    }

    /** The hold, the king's chamber and the ground around each waygate are protected. */
    @Override public boolean isProtected(BlockPos pos) {
        int lx = pos.m_123341_() - SteppeLayout.CX, lz = pos.m_123343_() - SteppeLayout.CZ;
        // Any block within 20 of the centre on both axes, from y 83 upward, counts as the hold,
        // with no upper limit.
        if (Math.abs(lx) <= 20 && Math.abs(lz) <= 20 && pos.m_123342_() >= SteppeLayout.HOLD_Y - 1) return true;
        // The king's room, from its floor to just above its ceiling.
        if (Math.abs(lx - SteppeLayout.KING_X) <= SteppeLayout.KING_ROOM_HALF + 1
                && Math.abs(lz - SteppeLayout.KING_Z) <= SteppeLayout.KING_ROOM_HALF + 1
                && pos.m_123342_() >= SteppeLayout.kingFloor()
                && pos.m_123342_() <= SteppeLayout.kingFloor() + SteppeLayout.KING_ROOM_H + 1) return true;
        // Margin 3 here against 1 in blocksPlacement: the protected box is 5 blocks along the gate
        // and 3 across, but placement is refused only within 3 along and 1 across.
        return nearGate(pos, 3);
    }
    @Override public boolean blocksPlacement(BlockPos pos) { return nearGate(pos, 1); }

    private boolean nearGate(BlockPos pos, int margin) {
        for (Waygate g : waygates()) {
            BlockPos p = g.portal();
            // For a gate built along x, along is the x offset and across the z offset; otherwise
            // the two swap.
            int along = g.alongX() ? pos.m_123341_() - p.m_123341_() : pos.m_123343_() - p.m_123343_();
            int across = g.alongX() ? pos.m_123343_() - p.m_123343_() : pos.m_123341_() - p.m_123341_();
            // Height runs from one below the portal base to five above it, e.g. portal y 90 covers
            // 89 to 95.
            if (Math.abs(along) <= 2 + margin && Math.abs(across) <= margin
                    && pos.m_123342_() >= p.m_123342_() - 1 && pos.m_123342_() <= p.m_123342_() + 5) return true;
        }
        return false;
    }

    @Override public Vec3 arrival() { return SteppeLayout.arrival(); }
    @Override public float arrivalYaw() { return 180F; } // facing north
    @Override public List<Waygate> waygates() {
        if (gates == null) {
            // The +1 puts each portal one block above the road deck height at the gate.
            int ny = SteppeLayout.northGateY() + 1, ey = SteppeLayout.eastGateY() + 1;
            int cx = SteppeLayout.CX, cz = SteppeLayout.CZ, d = SteppeLayout.GATE_DIST;
            gates = List.of(
                    new Waygate("bastion_road", new BlockPos(cx, ny, cz - d), true,
                            new Vec3(cx + 0.5, ny, cz - d + 4.5), 0F,
                            Regions.BASTION.id(), "steppe_road", null),
                    new Waygate("isles_road", new BlockPos(cx + d, ey, cz), false,
                            new Vec3(cx + d - 3.5, ey, cz + 0.5), 90F,
                            Regions.CHAINED_ISLES.id(), "steppe_road", null));
            // The result replaces the built list and is what gets cached, so any change made there
            // lasts for the region's lifetime.
            gates = RiftHooks.steppeGates(gates);
        }
        return gates;
    }

    @Override public List<RegionBoss> bosses() {
        if (bosses == null) {
            var throne = SteppeLayout.kingThrone();
            // The king spawns three blocks south of the throne, at the throne's height.
            bosses = List.of(new RegionBoss("barrow_king", DreamRegistry.BARROW_KING,
                    new Vec3(throne.f_82479_, throne.f_82480_, throne.f_82481_ + 3.0), SteppeLayout.kingArena(),
                    9.0, 5.0, 40.0, BossEvent.BossBarColor.WHITE, ChatFormatting.AQUA,
                    List.of(TalnoLix.id("barrow_crown")), "barrow_king"));
        }
        return bosses;
    }

    @Override public List<RegionHazard> hazards() { return hazards; }

    /** Inside the hold, once a second: rest, thaw freezing and regenerate
     *  missing health. */
    @Override public void secondTick(ServerPlayer sp, DreamState st) {
        // Nothing happens outside the hold box, which is inset 1.5 from the hold wall.
        if (!SteppeLayout.inHold(sp.m_20185_(), sp.m_20186_(), sp.m_20189_())) return;
        ToughAsNailsCompat.restInSafePlace(sp);
        // Lowers the value by 40 each second, clamped at 0.
        if (sp.m_146888_() > 0) sp.m_146917_(Math.max(0, sp.m_146888_() - 40));
        // Applied only when the effect is absent: 60 ticks at amplifier 0, so it runs three
        // seconds, lapses, and is renewed on the next tick of a second while health is still
        // short.
        if (sp.m_21223_() < sp.m_21233_()
                && !sp.m_21023_(MobEffects.f_19605_))
            sp.m_7292_(new MobEffectInstance(
                    MobEffects.f_19605_, 60, 0, true, false, true));
    }
}
