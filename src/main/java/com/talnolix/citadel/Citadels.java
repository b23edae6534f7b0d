/*
 * Places one fortified courtyard per dream region, builds it the first time a player comes near,
 * and runs its garrison and ownership. tick resolves the site from the region world's seed. It
 * builds once the nearby terrain is loaded, then moves the garrison through spawned, cleared and
 * respawned states kept in CitadelData holdings. Right-clicking the heart after clearing calls
 * claim, which records the owner and lights the heart. The break, place and explosion handlers
 * then use siteAt and mayChange to protect the built area, and admin commands reuse the same site
 * lookup to list, reassign, release or visit citadels.
 */
package com.talnolix.citadel;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.talnolix.TalnoLix;
import com.talnolix.balance.HealthCap;
import com.talnolix.clan.ClanPerks;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.creature.CreatureDef;
import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Creatures;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Regions;
import com.talnolix.party.Parties;
import com.talnolix.rift.RiftHooks;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Clans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Citadels: one walled keep per dream region, placed from the region and the world seed so it is always in the
 * same spot. A garrison guards an unclaimed citadel; once the garrison is cleared, a clan or a group can claim
 * it at its heart, and from then on only the owners may break or place blocks inside it. The
 * {@code siteBuilt} flag makes sure the citadel is built only once per region world.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Citadels {

    private Citadels() {
    }

    // ---- Geometry ----

    /** Half-width of the walled courtyard, heart to wall, in blocks. */
    static final int HALF = 14;
    /**
     * Key under which the region world records that the build happened; tick checks it before
     * placing anything.
     */
    static final String SITE = "citadel";
    /**
     * Persistent-data key on garrison mobs; its value is the site key, so garrison() can tell one
     * citadel's mobs from another's and from wild creatures.
     */
    static final String TAG = "shadowslave_citadel";
    /**
     * Mixed into the world seed before drawing candidate spots, so the draws differ from those of
     * a random source made from the bare seed.
     */
    private static final long SALT = 0xC1_7ADE1L;
    /**
     * Fixed id of the warden's health modifier; spawnGarrison skips adding it when the health
     * attribute already carries a modifier with this id.
     */
    private static final UUID WARDEN_HEALTH = UUID.fromString("3e5b7c21-9a44-4d0e-8f13-6b2a0c9d7e01");

    /** Creatures that never join a garrison. */
    private static final Set<String> NOT_GARRISON = Set.of("lake_lurker", "dark_sea_wretch", "sunken_sentinel",
            "abyss_crawler", "riftmaw", "shardback", "gatebound");

    /**
     * Horizontal distance in blocks within which a player's tick may trigger the build.
     */
    private static final int BUILD_WITHIN = 64;
    /**
     * A player farther than this from the site neither spawns nor clears the garrison.
     */
    private static final int GARRISON_WITHIN = 64;

    /** A citadel's position in its region. */
    record Site(Region region, int x, int z) {
        /**
         * The region id's path, without namespace; it keys the CitadelData holding, the garrison
         * tag and the INSIDE map.
         */
        String key() {
            return region.id().m_135815_();
        }
    }

    /** Sites memoised per region and seed. */
    private static final Map<String, Site> SITES = new HashMap<>();

    /** The citadel each player was last standing in, so the arrival message shows once per entry. */
    private static final Map<UUID, String> INSIDE = new HashMap<>();

    /** Block-update flags for the build: send changes to clients without neighbour updates. */
    private static final int QUIET = 2;

    /** Share of sampled columns around a spot that are usable ground, or -1 if the spot is refused or near a
     *  safe area. */
    private static double fit(Region region, int x, int z) {
        // A spot vetoed by the rift hooks is rejected outright, before any columns are sampled.
        if (RiftHooks.citadelRefused(region, x, z)) {
            return -1.0;
        }
        // Samples a 9 by 9 grid at a 4-block pitch out to 16 blocks each way, 81 columns; e.g. 60
        // usable columns give about 0.74, which passes the 0.6 pass of site() but not the 1.0
        // pass.
        int good = 0;
        int all = 0;
        for (int dx = -16; dx <= 16; dx += 4) {
            for (int dz = -16; dz <= 16; dz += 4) {
                all++;
                if (region.isSafe(x + dx + 0.5, 64, z + dz + 0.5)) {
                    // One safe column anywhere in the grid disqualifies the whole spot, whatever
                    // the other samples say.
                    return -1.0;
                }
                if (region.cacheColumn(x + dx, z + dz)) {
                    good++;
                }
            }
        }
        return (double) good / all;
    }

    // ---- Sites ----

    static CreatureRank rank(Region r) {
        // The region's position in Regions.ALL sets the garrison rank; a region missing from the
        // list gives index -1 and so falls to the default, CORRUPTED.
        return switch (Regions.ALL.indexOf(r)) {
            case 0 -> CreatureRank.DORMANT;
            case 1, 2 -> CreatureRank.AWAKENED;
            case 3, 4 -> CreatureRank.FALLEN;
            default -> CreatureRank.CORRUPTED;
        };
    }

    /** The citadel site for a region and world seed, or null if the region is too small or no spot fits.
     *  Spots far from the region's arrival point are preferred. */
    @Nullable
    static Site site(Region region, long seed) {
        // HashMap.computeIfAbsent stores no mapping when the function returns null, so a region
        // without a fitting spot is searched again on every call, while found sites stay in this
        // static map.
        return SITES.computeIfAbsent(region.id() + "/" + seed, k -> {
            // Seeded from the world seed alone, so for a given seed the candidate sequence repeats
            // across restarts.
            RandomSource r = RandomSource.m_216335_(seed ^ SALT);
            // Usable span after keeping HALF + 8 = 22 blocks clear of each edge; a region 300
            // blocks wide gives w = 256 and candidate x from minX + 22 to minX + 277.
            int w = region.maxX() - region.minX() - 2 * (HALF + 8);
            int d = region.maxZ() - region.minZ() - 2 * (HALF + 8);
            if (w <= 0 || d <= 0) {
                return null;
            }
            Site best = null;
            double bestDist = -1;
            // Try for good ground first, then settle for worse.
            for (double need : new double[]{1.0, 0.6, 0.0}) {
                // Each pass draws up to 400 candidates; the random stream carries on between
                // passes rather than restarting.
                for (int t = 0; t < 400; t++) {
                    int x = region.minX() + HALF + 8 + r.m_188503_(w);
                    int z = region.minZ() + HALF + 8 + r.m_188503_(d);
                    // Rejects spots whose sampled ground share is below this pass's threshold;
                    // fit's -1 fails even the 0.0 pass.
                    if (fit(region, x, z) < need || region.isSafe(x + 0.5, 64, z + 0.5)) {
                        continue;
                    }
                    // The margin only bounds a rectangle, so the region's own shape test still
                    // applies.
                    if (!region.contains(x, z)) {
                        continue;
                    }
                    // Distance from the region's arrival point; the first candidate at 140 blocks
                    // or more wins at once, otherwise the farthest passing candidate is kept.
                    double dist = Math.hypot(x - region.arrival().f_82479_, z - region.arrival().f_82481_);
                    if (dist >= 140) {
                        return new Site(region, x, z);
                    }
                    if (dist > bestDist) {
                        bestDist = dist;
                        best = new Site(region, x, z);
                    }
                }
                // best only ever holds candidates that met a threshold, so a pass ends with either
                // a site or a move to the looser threshold.
                if (best != null) {
                    return best;
                }
            }
            return null;
        });
    }

    @Nullable
    static Site site(MinecraftServer server, Region region) {
        // With no dream level loaded there is no region world to read the seed from, so there is
        // no site.
        ServerLevel dream = server.m_129880_(DreamDimensions.DREAM_REALM);
        return dream == null ? null : site(region, RegionWorld.get(dream, region).seed());
    }

    /** The heart sits on top of the dais, three above the floor — the block a player clicks. */
    static BlockPos heart(Site s, int y) {
        // The dais fills y to y + 2, so y + 3 is the first block above it; the floor layer is y -
        // 1.
        return new BlockPos(s.x, y + 3, s.z);
    }

    /** The courtyard, walls included — what counts as standing in the citadel. */
    static boolean within(Site s, int y, BlockPos pos) {
        // HALF + 1 reaches the outer brick ring of the floor and the tower edges at ±15;
        // vertically it spans three below the floor height to 24 above, covering the clearing up
        // to y + 22 and the highest roof light at y + 11.
        return Math.abs(pos.m_123341_() - s.x) <= HALF + 1
                && Math.abs(pos.m_123343_() - s.z) <= HALF + 1
                && pos.m_123342_() >= y - 3 && pos.m_123342_() <= y + 24;
    }

    /**
     * Same horizontal blocks as within(); the far corner is one past the last block because AABB
     * bounds are continuous coordinates, and garrison() widens it by 16.
     */
    static AABB box(Site s, int y) {
        return new AABB(s.x - HALF - 1, y - 3, s.z - HALF - 1,
                s.x + HALF + 2, y + 24, s.z + HALF + 2);
    }

    // ---- Standing it up ----

    public static void tick(ServerPlayer sp, Region region) {
        // Runs per player in a fixed order: site, then the one-time build, then announce, then the
        // garrison state, each step returning early when its precondition fails.
        if (!SoulConfig.CITADELS_ENABLED.get()) {
            return;
        }
        ServerLevel level = sp.m_284548_();
        RegionWorld world = RegionWorld.get(level, region);
        Site s = site(region, world.seed());
        if (s == null) {
            return;
        }

        // Horizontal distance from the player to the centre of the heart column, used for both the
        // build range and the garrison range.
        double dx = s.x + 0.5 - sp.m_20185_();
        double dz = s.z + 0.5 - sp.m_20189_();
        double dist = Math.sqrt(dx * dx + dz * dz);

        // of() gives the holding for this site key; its y stays 0 until build() returns a height.
        CitadelData data = CitadelData.get(sp.f_8924_);
        CitadelData.Holding h = data.of(s.key());

        if (!world.siteBuilt(SITE)) {
            if (dist > BUILD_WITHIN) {
                return;
            }
            // Wait until the footprint's corners and centre are generated and loaded.
            for (int[] c : new int[][]{{-1, -1}, {-1, 1}, {1, -1}, {1, 1}, {0, 0}}) {
                // Checks points 16 blocks out along both axes and the centre; the build reaches 15
                // blocks out, so these bound the whole footprint.
                int x = s.x + c[0] * 16;
                int z = s.z + c[1] * 16;
                if (!world.isBuiltAt(x, z)) {
                    return;
                }
                // Height 64 only selects the column; any y in it tests the same chunk.
                if (!level.m_46749_(new BlockPos(x, 64, z))) {
                    return;
                }
            }
            // The returned floor height is stored and the data flagged changed, so later ticks and
            // restarts know where the heart is.
            h.y = build(level, s);
            world.markSite(SITE);
            data.m_77762_();
            TalnoLix.LOGGER.info("Shadow Slave: the Citadel of {} rose at {} {} {}", s.key(), s.x, h.y, s.z);
            return;
        }
        // A y of 0 means this holding never recorded a build, so there is nothing to announce or
        // garrison.
        if (h.y == 0) {
            return;
        }

        // ---- The garrison ----
        announce(sp, s, h);
        // Claimed citadels keep no garrison; distant players and a heart position that fails the
        // level check leave the state untouched, so spawning and clearing are only decided while a
        // player is near.
        if (h.claimed() || dist > GARRISON_WITHIN || !level.m_143340_(heart(s, h.y))) {
            return;
        }
        // Time is read from the server's overworld game time, so the respawn wait is measured in
        // absolute ticks.
        long now = sp.f_8924_.m_129783_().m_46467_();
        // Any living tagged mob keeps the citadel held; only an empty garrison moves the state on.
        int alive = garrison(level, s, h).size();
        if (alive > 0) {
            return;
        }
        // Minutes to ticks at 20 per second; 10 minutes gives 12000 ticks.
        long respawn = SoulConfig.CITADEL_GARRISON_MINUTES.get() * 1200L;
        // Spawns when no garrison was ever raised, or when a cleared citadel has stayed unclaimed
        // for the full wait; with 10 minutes, clearing at tick 50000 allows a new garrison from
        // tick 62000. Resetting clearedAt to 0 makes the heart unclaimable until this garrison
        // falls.
        if (h.garrisonedAt == 0 || (h.clearedAt > 0 && now - h.clearedAt >= respawn)) {
            spawnGarrison(level, s, h);
            h.garrisonedAt = now;
            h.clearedAt = 0;
            data.m_77762_();
        } else if (h.clearedAt == 0 && now - h.garrisonedAt > 100) {
            // The garrison has been gone for more than five seconds: the citadel is cleared.
            h.clearedAt = now;
            data.m_77762_();
            Component msg = Component.m_237110_("citadel.shadowslave.cleared", name(s))
                    .m_130940_(ChatFormatting.GOLD);
            // Broadcast to players of this level within 96 blocks of the heart, compared as
            // squared distance, 9216.
            for (ServerPlayer p : level.m_6907_()) {
                if (p.m_20275_(s.x, h.y, s.z) < 96 * 96) {
                    p.m_213846_(msg);
                }
            }
        }
    }

    static List<Mob> garrison(ServerLevel level, Site s, CitadelData.Holding h) {
        // Searches the citadel box widened by 16 blocks each way for living mobs tagged with this
        // site key; a tagged mob that strays farther out is not counted.
        return level.m_6443_(Mob.class, box(s, h.y).m_82400_(16),
                m -> m.m_6084_() && s.key().equals(m.getPersistentData().m_128461_(TAG)));
    }

    static Component name(Site s) {
        // Wraps the region's translation key, so clients render the name in their own language.
        return Component.m_237110_("citadel.shadowslave.name", Component.m_237115_(s.region().nameKey()));
    }

    static Component owner(CitadelData.Holding h) {
        // Unclaimed holdings render a fixed label; clan owners render their clan's translation
        // key, falling back to the raw id when it does not parse as a resource location; group
        // owners use the stored name.
        if (!h.claimed()) {
            return Component.m_237115_("citadel.shadowslave.unclaimed");
        }
        if (h.ownerType.equals("clan")) {
            ResourceLocation id = ResourceLocation.m_135820_(h.ownerId);
            return id == null ? Component.m_237113_(h.ownerId) : Component.m_237115_(Clans.translationKey(id));
        }
        return Component.m_237110_("citadel.shadowslave.group", h.ownerName);
    }

    private static void announce(ServerPlayer sp, Site s, CitadelData.Holding h) {
        // INSIDE records one citadel per player, so entering another site replaces the entry, and
        // leaving only clears it while it still names this site.
        boolean in = within(s, h.y, sp.m_20183_());
        String was = INSIDE.get(sp.m_20148_());
        if (in && !s.key().equals(was)) {
            // Only on entering.
            INSIDE.put(sp.m_20148_(), s.key());
            // Shown in the action bar, naming the current owner.
            sp.m_5661_(Component.m_237110_("citadel.shadowslave.enter", name(s), owner(h))
                    .m_130940_(ChatFormatting.GOLD), true);
        } else if (!in && s.key().equals(was)) {
            INSIDE.remove(sp.m_20148_());
        }
    }

    /** Returns the y the citadel was raised at, so the heart is always drawn where it actually is. */
    static int build(ServerLevel level, Site s) {
        // The median ground height over a grid of samples, kept clear of the bottom and the build limit.
        List<Integer> heights = new ArrayList<>();
        // 8 by 8 samples at a 4-block pitch from -14 to 14, 64 heights; the median is element 32
        // of the sorted list.
        for (int dx = -HALF; dx <= HALF; dx += 4) {
            for (int dz = -HALF; dz <= HALF; dz += 4) {
                heights.add(level.m_6924_(Heightmap.Types.OCEAN_FLOOR, s.x + dx, s.z + dz));
            }
        }
        heights.sort(Integer::compare);
        // Clamped to at least 8 above the bottom and 40 below the top; with a level spanning -64
        // to 320 the floor lies between -56 and 280, leaving room for the citadel's height.
        int y = Math.max(level.m_141937_() + 8,
                Math.min(level.m_151558_() - 40, heights.get(heights.size() / 2)));
        // Seeded from the site coordinates, so moss, cracks and heights depend only on the
        // position; the draws happen in a fixed order below, so reordering any loop changes every
        // later block.
        RandomSource r = RandomSource.m_216335_(s.x * 31L + s.z * 17L);

        BlockState bricks = Blocks.f_50222_.m_49966_();
        BlockState mossy = Blocks.f_50223_.m_49966_();
        BlockState cracked = Blocks.f_50224_.m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();
        BlockState paving = Blocks.f_50387_.m_49966_();
        BlockState dark = Blocks.f_50735_.m_49966_();

        // One block past the walls, covering the outer floor ring.
        int half = HALF + 1;
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                int x = s.x + dx;
                int z = s.z + dz;
                // Clear the yard.
                for (int yy = y; yy <= y + 22; yy++) {
                    level.m_7731_(new BlockPos(x, yy, z), air, QUIET);
                }
                // Pilings down to something solid, at most 24 blocks, so the citadel stands on the seabed too.
                int depth = 0;
                // Starts at y - 2 because y - 1 is the floor; the first block is always bricked,
                // and later ones stop at the first block that passes the solid check and holds no
                // fluid, so water columns are filled too.
                for (int yy = y - 2; yy > level.m_141937_() && depth < 24; yy--, depth++) {
                    BlockPos p = new BlockPos(x, yy, z);
                    BlockState here = level.m_8055_(p);
                    if (depth > 0 && here.m_60804_(level, p) && here.m_60819_().m_76178_()) {
                        break;
                    }
                    level.m_7731_(p, bricks, QUIET);
                }
                // The yard floor: paving with some moss, and plain bricks on the outermost ring.
                BlockState floor = (Math.abs(dx) > HALF || Math.abs(dz) > HALF)
                        ? bricks : (r.m_188503_(5) == 0 ? mossy : paving);
                // The outer ring, at offset 15, is plain bricks; inside it, one draw in five gives
                // moss.
                level.m_7731_(new BlockPos(x, y - 1, z), floor, QUIET);
            }
        }

        // ---- Walls: uneven height, a gate in the north wall, corners left to the towers ----
        for (int dx = -HALF; dx <= HALF; dx++) {
            for (int dz = -HALF; dz <= HALF; dz++) {
                // Only the square ring at offset 14 gets wall blocks.
                if (Math.abs(dx) != HALF && Math.abs(dz) != HALF) {
                    continue;
                }
                // Negative z is north; the gate is five blocks wide.
                boolean gate = dz == -HALF && Math.abs(dx) <= 2;
                // Three to six blocks high.
                int top = 3 + r.m_188503_(4);
                // Positions with both offsets at 12 or more lie inside a tower's 5 by 5 footprint
                // centred at ±13, so no wall is placed there.
                if (Math.abs(dx) >= HALF - 2 && Math.abs(dz) >= HALF - 2) {
                    top = 0; //? the corners are where the towers stand
                }
                for (int yy = 0; yy < top; yy++) {
                    // The gate leaves its lowest four layers open; as walls top out at six, a gate
                    // column keeps at most two blocks above the opening.
                    if (gate && yy < 4) {
                        continue;
                    }
                    BlockState b = r.m_188503_(6) == 0 ? cracked
                            : (r.m_188503_(5) == 0 ? mossy : bricks);
                    level.m_7731_(new BlockPos(s.x + dx, y + yy, s.z + dz), b, QUIET);
                }
            }
        }
        // Corner towers: hollow, floored at the top, with a light on the roof and a doorway into the yard.
        for (int[] c : new int[][]{{-1, -1}, {-1, 1}, {1, -1}, {1, 1}}) {
            // Tower centres sit one inside the wall corners, at ±13, so each tower spans offsets
            // 11 to 15.
            int cx = s.x + c[0] * (HALF - 1);
            int cz = s.z + c[1] * (HALF - 1);
            // Seven to ten blocks; the interior is air below and floored at this top layer.
            int top = 7 + r.m_188503_(4);
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    boolean edge = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                    for (int yy = 0; yy <= top; yy++) {
                        BlockState b = !edge ? Blocks.f_50016_.m_49966_()
                                : (r.m_188503_(5) == 0 ? cracked : bricks);
                        if (!edge && yy == top) {
                            b = bricks; //? a floor, so a tower is a room you stand in and not an open pit
                        }
                        level.m_7731_(new BlockPos(cx + dx, y + yy, cz + dz), b, QUIET);
                    }
                }
            }
            // Placed on the roof centre, one above the top layer.
            level.m_7731_(new BlockPos(cx, y + top + 1, cz), Blocks.f_50681_.m_49966_(), QUIET);
            // Opens a doorway two blocks high in the tower wall facing the heart along x: for the
            // tower centred at -13, the wall at -11.
            int ix = cx - c[0] * 2;
            int iz = cz;
            level.m_7731_(new BlockPos(ix, y, iz), air, QUIET);
            level.m_7731_(new BlockPos(ix, y + 1, iz), air, QUIET);
        }

        // ---- The dais in the middle, with steps up from the gate side ----
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                for (int yy = 0; yy < 3; yy++) {
                    // A 7 by 7 solid block three high, y to y + 2, so its top surface is where the
                    // heart stands.
                    level.m_7731_(new BlockPos(s.x + dx, y + yy, s.z + dz), dark, QUIET);
                }
            }
        }
        // Three stairs rise southward at z - 6, z - 5 and z - 4, one higher each, ending against
        // the dais edge at z - 3.
        for (int step = 0; step < 3; step++) {
            for (int dx = -1; dx <= 1; dx++) {
                BlockPos p = new BlockPos(s.x + dx, y + step, s.z - 6 + step);
                level.m_7731_(p,
                        Blocks.f_50739_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH),
                        QUIET);
                // Fills under each stair with the dais block, so step 2 stands on two blocks and
                // step 1 on one.
                for (int under = 0; under < step; under++) {
                    level.m_7731_(p.m_6625_(step - under), dark, QUIET);
                }
            }
        }
        // Lights on the dais corners, then the unlit campfire at the heart.
        for (int[] c : new int[][]{{-3, -3}, {3, -3}, {-3, 3}, {3, 3}}) {
            // Two blocks stacked at each dais corner, at y + 3 and y + 4.
            level.m_7731_(new BlockPos(s.x + c[0], y + 3, s.z + c[1]), Blocks.f_50711_.m_49966_(), QUIET);
            level.m_7731_(new BlockPos(s.x + c[0], y + 4, s.z + c[1]), Blocks.f_50682_.m_49966_(), QUIET);
        }
        // Placed last so nothing drawn earlier overwrites it, with the campfire's lit property
        // false.
        level.m_7731_(heart(s, y), Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, false), QUIET);
        // The caller stores this as the holding's y; heart() and within() then measure from it.
        return y;
    }

    /** Lights the heart for its owners, or puts it back to an unlit campfire. */
    static void light(ServerLevel level, Site s, int y, boolean lit) {
        // Uses flag 3 rather than QUIET, so neighbours are updated too.
        BlockPos heart = heart(s, y);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The 3 by 3 layer under the heart is the dais top; it switches between two block
                // types with the lit state.
                level.m_7731_(heart.m_7918_(dx, -1, dz),
                        lit ? Blocks.f_50075_.m_49966_() : Blocks.f_50735_.m_49966_(), 3);
            }
        }
        level.m_7731_(heart,
                lit ? Blocks.f_50273_.m_49966_()
                        : Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, false),
                3);
        // Clear the column above the heart.
        for (int yy = heart.m_123342_() + 1; yy < level.m_151558_(); yy++) {
            // Scans to the build limit on every call and removes anything that is not air.
            BlockPos p = new BlockPos(heart.m_123341_(), yy, heart.m_123343_());
            if (!level.m_8055_(p).m_60795_()) {
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    // ---- The garrison ----

    /** Every registered non-boss creature at or below the rank that may garrison, in a stable order. */
    private static List<CreatureDef> pool(CreatureRank rank) {
        // Drops bosses, creatures ranked above the given rank by enum order, the listed entity
        // paths, and ids whose registry lookup gives null or the one excluded type.
        List<CreatureDef> out = new ArrayList<>();
        for (CreatureDef d : Creatures.all()) {
            if (d.boss() || d.rank().ordinal() > rank.ordinal() || NOT_GARRISON.contains(d.entity().m_135815_())) {
                continue;
            }
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(d.entity());
            if (type != null && type != EntityType.f_20510_) {
                out.add(d);
            }
        }
        // Sorted by id, so the candidate list does not depend on registration order.
        out.sort(Comparator.comparing(d -> d.id().toString()));
        return out;
    }

    static void spawnGarrison(ServerLevel level, Site s, CitadelData.Holding h) {
        // An empty pool spawns nothing; tick still sets garrisonedAt, so the citadel then counts
        // as cleared after 100 ticks.
        CreatureRank rank = rank(s.region());
        List<CreatureDef> options = pool(rank);
        if (options.isEmpty()) {
            return;
        }
        // Uses the level's random source, so the garrison's make-up is not tied to the seed.
        RandomSource r = level.m_213780_();
        // The loop runs from 0 to count inclusive, giving the warden plus count others; a rank
        // with ordinal 1 gives count 8 and nine mobs.
        int count = 6 + 2 * rank.ordinal();
        for (int i = 0; i <= count; i++) {
            // The first is the warden, in front of the dais; the rest are scattered about the yard, off the dais.
            CreatureDef d = options.get(r.m_188503_(options.size()));
            int dx;
            int dz;
            if (i == 0) {
                dx = 0;
                dz = 5;
            } else {
                // Redraws offsets in -11..11 until outside a 9 by 15 block box that holds the
                // dais, its steps and the warden's spot at z + 5.
                do {
                    dx = r.m_188503_(23) - 11;
                    dz = r.m_188503_(23) - 11;
                } while (Math.abs(dx) <= 4 && Math.abs(dz) <= 7);
            }
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(d.entity());
            // A type that creates nothing or a non-mob is skipped, discarding any non-mob entity
            // made; that slot is not retried, so the garrison has one fewer member.
            Entity e = type.m_20615_(level);
            if (!(e instanceof Mob mob)) {
                if (e != null) {
                    e.m_146870_();
                }
                continue;
            }
            // Stands at the floor height h.y with a random yaw.
            mob.m_7678_(s.x + dx + 0.5, h.y, s.z + dz + 0.5, r.m_188501_() * 360.0f, 0);
            Creatures.assign(mob, rank);
            // garrison() matches on this tag; without it the mob is never counted.
            mob.getPersistentData().m_128359_(TAG, s.key());
            mob.m_21530_();
            if (i == 0) {
                mob.m_6593_(Component.m_237110_("citadel.shadowslave.warden", mob.m_6095_().m_20676_())
                        .m_130940_(ChatFormatting.GOLD));
                mob.m_20340_(true);
                mob.m_146915_(true);
            }
            // The health modifier is applied after the mob is added to the level.
            level.m_7967_(mob);
            if (i == 0) {
                // The warden gets three times its health, up to the cap.
                AttributeInstance health = mob.m_21051_(Attributes.f_22276_);
                // Applied once per mob; e.g. base max 40 with a cap of 100 gives want 100 and a
                // modifier of +60, and a max already at or above the cap adds nothing.
                if (health != null && health.m_22111_(WARDEN_HEALTH) == null) {
                    double max = mob.m_21233_();
                    double want = Math.min(HealthCap.cap(), max * 3.0);
                    if (want > max) {
                        health.m_22125_(new AttributeModifier(WARDEN_HEALTH, "Citadel Warden", want - max,
                                AttributeModifier.Operation.ADDITION));
                    }
                    // Sets health to the new maximum, so the warden starts full.
                    mob.m_21153_(mob.m_21233_());
                }
            }
        }
    }

    // ---- Ownership ----

    static boolean isOwner(ServerPlayer sp, CitadelData.Holding h) {
        // Unclaimed holdings have no owners; clan holdings compare the player's current clan, as a
        // string, with ownerId, so leaving the clan ends ownership, while group holdings check the
        // member list fixed at claim time.
        if (!h.claimed()) {
            return false;
        }
        if (h.ownerType.equals("clan")) {
            SoulData data = SoulDataHelper.get(sp).orElse(null);
            ResourceLocation clan = data == null ? null : ClanPerks.clanOf(data);
            return clan != null && clan.toString().equals(h.ownerId);
        }
        return h.members.contains(sp.m_20148_());
    }

    // ---- Taking it ----

    static boolean claim(ServerPlayer sp, Site s, CitadelData.Holding h) {
        CitadelData data = CitadelData.get(sp.f_8924_);
        SoulData soul = SoulDataHelper.get(sp).orElse(null);
        // Clan ownership comes first when the player has a clan and clan owners are enabled;
        // otherwise a group is used if enabled, else the claim is refused.
        ResourceLocation clan = soul == null ? null : ClanPerks.clanOf(soul);
        List<UUID> members = new ArrayList<>();
        String type;
        String id;
        String name;
        if (clan != null && SoulConfig.CITADEL_CLAN_OWNERS.get()) {
            type = "clan";
            id = clan.toString();
            name = id; //? the name is translated at render time so it follows the client's language
        } else if (SoulConfig.CITADEL_GROUP_OWNERS.get()) {
            Parties.Party party = Parties.of(sp.m_20148_());
            type = "group";
            // A group is identified by its leader's id, or by the claimer's own id outside a
            // party.
            id = (party != null ? party.leader() : sp.m_20148_()).toString();
            if (party != null) {
                // Members are copied into the holding at claim time; later party changes do not
                // alter it here.
                members.addAll(party.members());
            } else {
                members.add(sp.m_20148_());
            }
            // Falls back to the claimer's name when the party leader is not online.
            ServerPlayer leader = party == null ? sp : sp.f_8924_.m_6846_().m_11259_(party.leader());
            name = leader != null ? leader.m_36316_().getName() : sp.m_36316_().getName();
        } else {
            sp.m_213846_(Component.m_237115_("citadel.shadowslave.clans_only").m_130940_(ChatFormatting.RED));
            return false;
        }
        // Counts every holding with the same owner type and id, including this one if it is
        // already theirs; with a limit of 1, an owner holding one citadel cannot take a second.
        long held = data.holdings.values().stream()
                .filter(x -> x.ownerType.equals(type) && x.ownerId.equals(id)).count();
        if (held >= SoulConfig.CITADEL_MAX_PER_OWNER.get()) {
            sp.m_213846_(Component.m_237110_("citadel.shadowslave.too_many", SoulConfig.CITADEL_MAX_PER_OWNER.get())
                    .m_130940_(ChatFormatting.RED));
            return false;
        }
        // Overwrites any previous owner fields and replaces the member list.
        h.ownerType = type;
        h.ownerId = id;
        h.ownerName = name;
        h.members.clear();
        h.members.addAll(members);
        h.claimedAt = sp.f_8924_.m_129783_().m_46467_();
        data.m_77762_();
        // Lights the heart and plays the sound only when the dream level is loaded.
        ServerLevel dream = sp.f_8924_.m_129880_(DreamDimensions.DREAM_REALM);
        if (dream != null) {
            light(dream, s, h.y, true);
            dream.m_5594_(null, heart(s, h.y), SoundEvents.f_11736_, SoundSource.BLOCKS, 2.0f, 0.8f);
        }
        Component msg = Component.m_237110_("citadel.shadowslave.claimed", name(s), owner(h), sp.m_5446_())
                .m_130940_(ChatFormatting.GOLD);
        // The announcement goes to every online player, not only those nearby.
        for (ServerPlayer p : sp.f_8924_.m_6846_().m_11314_()) {
            p.m_213846_(msg);
        }
        TalnoLix.LOGGER.info("Shadow Slave: the Citadel of {} was claimed by {} {} ({})", s.key(), type, id, name);
        return true;
    }

    // ---- Guards ----

    @Nullable
    private static Site siteAt(MinecraftServer server, BlockPos pos) {
        // Resolves the region from x and z, then the site, then the holding via peek; the result
        // is null unless that holding has a recorded build and pos lies within it.
        Region region = Regions.at(pos.m_123341_(), pos.m_123343_());
        if (region == null) {
            return null;
        }
        Site s = site(server, region);
        if (s == null) {
            return null;
        }
        CitadelData.Holding h = CitadelData.get(server).peek(s.key());
        return h == null || h.y == 0 || !within(s, h.y, pos) ? null : s;
    }

    /** Right-clicking the heart claims a cleared citadel, or tells who holds it. */
    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        // Only server players in the dream realm are handled; other clicks pass through.
        if (!(event.getEntity() instanceof ServerPlayer sp) || sp.m_9236_().m_46472_() != DreamDimensions.DREAM_REALM) {
            return;
        }
        Site s = siteAt(sp.f_8924_, event.getPos());
        if (s == null) {
            return;
        }
        CitadelData.Holding h = CitadelData.get(sp.f_8924_).of(s.key());
        // Only the heart block itself, at the recorded height, acts.
        if (!event.getPos().equals(heart(s, h.y))) {
            return;
        }
        // Cancelled for both hands so the heart block is not used normally; the action runs only
        // for the main hand, as the event fires per hand.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (h.claimed()) {
            sp.m_213846_(Component.m_237110_("citadel.shadowslave.held", name(s), owner(h)).m_130940_(ChatFormatting.GRAY));
            return;
        }
        // Needs both an empty garrison now and a recorded clearing; a freshly raised garrison has
        // clearedAt 0, so the heart is refused until tick() marks it cleared.
        if (garrison(sp.m_284548_(), s, h).isEmpty() && h.clearedAt != 0) {
            claim(sp, s, h);
        } else {
            sp.m_213846_(Component.m_237115_("citadel.shadowslave.not_clear").m_130940_(ChatFormatting.RED));
        }
    }

    /** Inside a citadel only its owners may break or place blocks, and nobody may change the heart or the ring
     *  under it. Creative players are not restricted. */
    private static boolean mayChange(@Nullable Player p, BlockPos pos) {
        // Non-players, other dimensions, creative players and positions outside any built citadel
        // are allowed.
        if (!(p instanceof ServerPlayer sp) || sp.m_9236_().m_46472_() != DreamDimensions.DREAM_REALM) {
            return true;
        }
        if (sp.m_7500_()) {
            return true;
        }
        Site s = siteAt(sp.f_8924_, pos);
        if (s == null) {
            return true;
        }
        CitadelData.Holding h = CitadelData.get(sp.f_8924_).of(s.key());
        BlockPos heart = heart(s, h.y);
        // The heart and the 3 by 3 layer below it are refused even to owners; only build() and
        // light() change them.
        if (pos.equals(heart) || (pos.m_123342_() == heart.m_123342_() - 1
                && Math.abs(pos.m_123341_() - heart.m_123341_()) <= 1 && Math.abs(pos.m_123343_() - heart.m_123343_()) <= 1)) {
            //? the heart and the ring of blocks under it
            return false;
        }
        // An unclaimed citadel has no owners, so nobody in survival may change blocks there.
        return isOwner(sp, h);
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Refused breaks get an action bar notice; refused placements in onPlace are cancelled
        // without one.
        if (!mayChange(event.getPlayer(), event.getPos())) {
            event.setCanceled(true);
            if (event.getPlayer() instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237115_("citadel.shadowslave.not_yours").m_130940_(ChatFormatting.RED), true);
            }
        }
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof Player p && !mayChange(p, event.getPos())) {
            event.setCanceled(true);
        }
    }

    /** Explosions do not break blocks inside a citadel. */
    @SubscribeEvent
    public static void onExplode(ExplosionEvent.Detonate event) {
        // Skipped when the level has no server, as on the client side.
        if (event.getLevel().m_46472_() != DreamDimensions.DREAM_REALM || event.getLevel().m_7654_() == null) {
            return;
        }
        MinecraftServer server = event.getLevel().m_7654_();
        // Drops each affected block inside a built citadel from the explosion's list; the affected
        // entities are left as they are.
        event.getAffectedBlocks().removeIf(p -> siteAt(server, p) != null);
    }

    // ---- Commands ----

    private static final String[] REGION_NAMES = Regions.ALL.stream().map(r -> r.id().m_135815_()).toArray(String[]::new);

    @Nullable
    private static Region region(CommandContext<CommandSourceStack> ctx) {
        // Matches the argument against region id paths; on a miss it reports the valid names and
        // returns null, which the commands treat as failure.
        String id = StringArgumentType.getString(ctx, "region");
        for (Region r : Regions.ALL) {
            if (r.id().m_135815_().equals(id)) {
                return r;
            }
        }
        ctx.getSource().m_81352_(Component.m_237110_("commands.shadowslave.citadel.no_region", id,
                String.join(", ", Arrays.asList(REGION_NAMES))));
        return null;
    }

    static int list(CommandSourceStack src) {
        MinecraftServer server = src.m_81377_();
        // Regions without a site are left out; a site whose holding has no build uses the unseen
        // line, still showing its coordinates.
        CitadelData data = CitadelData.get(server);
        src.m_288197_(() -> Component.m_237115_("citadel.shadowslave.list").m_130940_(ChatFormatting.GOLD), false);
        for (Region r : Regions.ALL) {
            Site s = site(server, r);
            if (s == null) {
                continue;
            }
            CitadelData.Holding h = data.of(s.key());
            src.m_288197_(() -> Component.m_237110_(h.y == 0 ? "citadel.shadowslave.list_unseen" : "citadel.shadowslave.list_line",
                    name(s), s.x, s.z, owner(h)), false);
        }
        return 1;
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        d.register(Commands.m_82127_("citadel")
                .executes(ctx -> list(ctx.getSource())));
        // The admin branch needs permission level 2 and is handed to AdminCommands.register rather
        // than registered directly.
        AdminCommands.register(d, Commands.m_82127_("ss")
                    .requires(s -> s.m_6761_(2))
                    .then(Commands.m_82127_("citadel")
                            .then(Commands.m_82127_("list").executes(ctx -> list(ctx.getSource())))
                            .then(Commands.m_82129_("region", StringArgumentType.word())
                                    .suggests((c, b) -> SharedSuggestionProvider.m_82967_(REGION_NAMES, b))
                                    .then(Commands.m_82127_("claim").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                            .executes(ctx -> {
                                                Region r = region(ctx);
                                                ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
                                                Site s = r == null ? null : site(ctx.getSource().m_81377_(), r);
                                                CitadelData.Holding h = s == null ? null
                                                        : CitadelData.get(p.f_8924_).of(s.key());
                                                // Refuses citadels not yet built, since claim lights
                                                // the heart at h.y.
                                                if (h == null || h.y == 0) {
                                                    ctx.getSource().m_81352_(
                                                            Component.m_237115_("commands.shadowslave.citadel.unbuilt"));
                                                    return 0;
                                                }
                                                // Released before claiming for the target player,
                                                // who then faces the same config and limit checks as
                                                // a normal claim; if claim refuses, the citadel
                                                // stays released.
                                                CitadelWorks.lose(p.f_8924_, s, h);
                                                h.release();
                                                return claim(p, s, h) ? 1 : 0;
                                            })))
                                    .then(Commands.m_82127_("release").executes(ctx -> {
                                        Region r = region(ctx);
                                        Site s = r == null ? null : site(ctx.getSource().m_81377_(), r);
                                        if (s == null) {
                                            return 0;
                                        }
                                        CitadelData data = CitadelData.get(ctx.getSource().m_81377_());
                                        CitadelData.Holding h = data.of(s.key());
                                        CitadelWorks.lose(ctx.getSource().m_81377_(), s, h);
                                        h.release();
                                        // Resetting both timers returns the holding to the
                                        // never-garrisoned state.
                                        h.clearedAt = 0;
                                        h.garrisonedAt = 0; //? so the next visit raises a fresh garrison
                                        data.m_77762_();
                                        ServerLevel dream = ctx.getSource().m_81377_().m_129880_(DreamDimensions.DREAM_REALM);
                                        // The heart is put out only when a build exists to hold
                                        // it.
                                        if (dream != null && h.y != 0) {
                                            light(dream, s, h.y, false);
                                        }
                                        ctx.getSource().m_288197_(() -> Component.m_237110_(
                                                "commands.shadowslave.citadel.released", name(s)), true);
                                        return 1;
                                    }))
                                    .then(Commands.m_82127_("tp").executes(ctx -> {
                                        Region r = region(ctx);
                                        Site s = r == null ? null : site(ctx.getSource().m_81377_(), r);
                                        ServerLevel dream = ctx.getSource().m_81377_().m_129880_(DreamDimensions.DREAM_REALM);
                                        if (s == null || dream == null) {
                                            return 0;
                                        }
                                        CitadelData.Holding h = CitadelData.get(ctx.getSource().m_81377_()).of(s.key());
                                        // Without a recorded build, the teleport lands on the
                                        // surface just outside the north gate, its ground laid
                                        // first; with one, it uses the build's floor height.
                                        Regions.buildNow(dream, s.x + 0.5, s.z - HALF - 4 + 0.5, 24);
                                        int y = h.y != 0 ? h.y : dream.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, s.x, s.z - HALF - 4);
                                        // Lands 18 blocks north of the heart with yaw 0, facing
                                        // south toward the gate.
                                        ctx.getSource().m_81375_().m_8999_(dream,
                                                s.x + 0.5, y, s.z - HALF - 4 + 0.5, 0, 0);
                                        return 1;
                                    })))));
    }
}
