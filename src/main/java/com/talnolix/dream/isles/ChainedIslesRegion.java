/*
 * Defines one dream region as a fixed block of columns from 7872 to 8512 in x and from -320 to 320
 * in z, which is the 8192,0 origin used by IslesBuilder widened by 320 each way. Zones, the camp
 * and protection are answered by IslesLayout and TempleOfNoctis, and terrain comes from the
 * builder returned by builder. The waygate and boss lists are built on first request and then kept
 * in fields, so later calls return the same lists. isProtected, blocksPlacement and arrival all
 * read the gate list through waygates.
 */
package com.talnolix.dream.isles;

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

import java.util.ArrayList;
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
 * The Chained Isles: floating islands linked by sky chains, reached from the
 * Pale Steppe by waygate. The terrain and structures are placed by
 * {@link IslesBuilder}.
 */
public final class ChainedIslesRegion extends Region {

    public static final ResourceKey<Biome> BIOME =
            ResourceKey.m_135785_(Registries.f_256952_, TalnoLix.id("chained_isles"));

    /**
     * Built once per instance; hazards() hands back this same list on every call.
     */
    private final List<RegionHazard> hazards = List.of(new SkyBelowHazard());
    /**
     * Stays null until waygates() first runs; bosses below follows the same pattern.
     */
    private List<Waygate> gates;
    private List<RegionBoss> bosses;

    public ChainedIslesRegion() {
        super(TalnoLix.id("chained_isles"));
    }

    @Override public int minX() { return 7872; }
    @Override public int minZ() { return -320; }
    @Override public int maxX() { return 8512; }
    @Override public int maxZ() { return 320; }

    @Override public long seedSalt() { return 216197896339456L; }
    @Override public int clearFromY() { return 50; }
    @Override public int clearToY() { return 175; }

    @Override public ResourceKey<Biome> biome() { return BIOME; }
    @Override public RegionBuilder builder(ServerLevel level, RegionWorld world) {
        return new IslesBuilder(this, level, world);
    }

    /**
     * The zone is the lowercased name of the layout's enum constant, so cacheColumn's string tests
     * depend on those constant names staying as they are.
     */
    @Override public String zone(int x, int z) { return IslesLayout.zoneAt(x, z).name().toLowerCase(Locale.ROOT); }
    @Override public boolean isSafe(double x, double y, double z) { return IslesLayout.inCamp(x, y, z); }

    @Override
    public boolean isProtected(BlockPos pos) {
        if (TempleOfNoctis.protects(pos)) return true;
        // The entry waygate may not be dug out or built over.
        Waygate g = waygates().get(0);
        // Against the first gate, the first two tests allow five and three blocks either side of
        // the portal, and the third a band from one below it to five above. That makes an 11 by 7
        // by 7 box. The first gate is whatever RiftHooks.islesGates put first, which the initial
        // list makes steppe_road.
        if (Math.abs(pos.m_123341_() - g.portal().m_123341_()) <= 5
                && Math.abs(pos.m_123343_() - g.portal().m_123343_()) <= 3
                && pos.m_123342_() >= g.portal().m_123342_() - 1 && pos.m_123342_() <= g.portal().m_123342_() + 5) return true;
        // Same for the landing platform.
        return Math.abs(pos.m_123341_() - IslesLayout.LANDING.x()) <= 8
                && Math.abs(pos.m_123343_() - IslesLayout.LANDING.z()) <= 8
                && pos.m_123342_() >= IslesLayout.LANDING.top() - 1;
    }

    /** Loot caches: mostly camp tables, one in four from the tower table. */
    @Override public int cacheCount() { return 20; }
    @Override public List<ResourceLocation> cacheTables() {
        ResourceLocation camp = IslesLoot.table(IslesLoot.Kind.CAMP);
        return List.of(camp, camp, camp, IslesLoot.table(IslesLoot.Kind.TOWER));
    }
    @Override public boolean cacheColumn(int x, int z) {
        String zone = zone(x, z);
        return zone.equals("isle") || zone.equals("ivory"); // not the anchor, not the chains
    }

    /** Guard posts around the landing, plus the temple's own. */
    @Override public List<GuardPost> guardPosts() {
        int x = IslesLayout.LANDING.x(), y = IslesLayout.gateY(), z = IslesLayout.LANDING.z();
        int d = 10; // just outside the landing disc radius 7
        // List.of is immutable, so the five landing posts are copied into an ArrayList before the
        // temple's posts are appended.
        List<GuardPost> posts = new ArrayList<>(List.of(
                new GuardPost(new BlockPos(x, y, z - d), 1, 0, 10),
                new GuardPost(new BlockPos(x, y, z + d), 1, 0, 10),
                new GuardPost(new BlockPos(x - d, y, z), 1, 0, 10),
                new GuardPost(new BlockPos(x + d, y, z), 1, 0, 10),
                new GuardPost(new BlockPos(x, y, z), 0, 1, 10)));
        posts.addAll(TempleOfNoctis.guardPosts());
        return posts;
    }

    @Override
    public void upkeep(ServerLevel level) {
        // Runs both patch steps on every upkeep call, courtyard first; any skipping is left to the
        // called methods.
        IslesCourtyard.raiseIfNeeded(level);
        IslesExpansion.patchIfNeeded(level);
    }

    @Override public boolean blocksPlacement(BlockPos pos) {
        // Nothing may be placed inside a waygate.
        for (Waygate g : waygates()) if (g.contains(pos)) return true;
        return false;
    }

    /**
     * Players arrive at the exit of the first gate, which for steppe_road is the block centre half
     * a block over and 4.5 back in z from the portal.
     */
    @Override public Vec3 arrival() { return waygates().get(0).exit(); }

    @Override
    public List<Waygate> waygates() {
        if (gates == null) {
            int x = IslesLayout.LANDING.x(), y = IslesLayout.gateY(), z = IslesLayout.gateZ();
            // The entry gate's portal sits at the landing x with height and z from IslesLayout.
            // Its exit is offset from the portal by 0.5 in x and -4.5 in z. The second gate's exit
            // is four blocks from its portal in x.
            gates = List.of(new Waygate("steppe_road",
                            new BlockPos(x, y, z), true,
                            new Vec3(x + 0.5, y, z - 4.5), 180f,
                            Regions.PALE_STEPPE.id(), "isles_road", null),
                    // The Godgrave road is gated on the bound_wyrm boss.
                    new Waygate("godgrave_road", new BlockPos(8302, 117, 50), false,
                            new Vec3(8298.5, 117.0, 50.5), 90f,
                            Regions.GODGRAVE.id(), "isles_road", "bound_wyrm"));
            // The hooked list replaces the built one, so the hook runs once per instance and every
            // later caller sees its result.
            gates = RiftHooks.islesGates(gates);
        }
        return gates;
    }

    @Override public List<RegionBoss> bosses() {
        if (bosses == null) {
            Vec3 arena = IslesLayout.anchorArena();
            // The arena radius is four less than the anchor isle's radius, and the centre comes
            // from the same layout as the anchor mast.
            bosses = List.of(new RegionBoss("bound_wyrm",
                    DreamRegistry.BOUND_WYRM,
                    arena.m_82520_(0.0, 0.0, -6.0), // spawns a little north of the arena centre
                    arena, IslesLayout.ANCHOR.r() - 4, 10.0, 48.0,
                    BossEvent.BossBarColor.RED, ChatFormatting.RED,
                    List.of(TalnoLix.id("chainbreaker")), "isles_boss"));
        }
        return bosses;
    }

    @Override public List<RegionHazard> hazards() { return hazards; }

    @Override
    public void secondTick(ServerPlayer sp, DreamState st) {
        TempleOfNoctis.greet(sp);
        // TempleOfNoctis.greet runs for every player each call; the rest happens only for players
        // inside the camp.
        if (!IslesLayout.inCamp(sp.m_20185_(), sp.m_20186_(), sp.m_20189_())) return;
        ToughAsNailsCompat.restInSafePlace(sp);
        // The camp is a respite: slow regeneration while hurt.
        if (sp.m_21223_() < sp.m_21233_() && !sp.m_21023_(MobEffects.f_19605_)) {
            // The duration is 60 ticks, three seconds at the standard 20 ticks per second, with
            // amplifier 0.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, true, false, true));
        }
    }
}
