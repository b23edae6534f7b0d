package com.talnolix.clan;

import com.talnolix.entity.Quartermaster;
import com.talnolix.spell.Clans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * The clan halls — one per Clan, placed around world spawn.
 * <p>
 * A hall is built lazily, the first time a player comes near its site and the surrounding
 * chunks are loaded. From then on its position is recorded, and the hall is kept manned by a
 * {@link Quartermaster} of its clan.
 * <p>
 * Halls saved under an older {@link #LAYOUT} are retired: once a player is near, their
 * quartermasters are removed and the record is dropped.
 */
public final class ClanHalls {

    /**
     * Horizontal radius a player must be within for a hall to be built, kept manned, or
     * retired.
     */
    private static final int BUILD_RANGE = 96;

    /**
     * How many consecutive upkeep checks a hall's quartermaster may be missing before a new
     * one is spawned.
     */
    private static final int UPKEEP_CHECKS_BEFORE_RESPAWN = 3;

    /**
     * Layout generation the saved hall positions belong to. Halls saved without a layout tag,
     * or under an older one, are moved to {@link HallData#retired} and rebuilt at the current
     * sites.
     */
    private static final int LAYOUT = 2;

    /**
     * Hall sites as (dx, dz) offsets from spawn, indexed like {@link Clans#ALL}.
     * N = -z.
     */
    private static final int[][] OFFSETS = {
            {-12, -20},
            {12, -20},
            {26, -11},
            {26, 11},
            {12, 20},
            {-12, 20},
            {-26, 0},
    };

    /** The way each hall faces, indexed like {@link #OFFSETS}: looking toward spawn. */
    private static final Direction[] FACING = {
            Direction.SOUTH, Direction.SOUTH,
            Direction.WEST, Direction.WEST,
            Direction.NORTH, Direction.NORTH,
            Direction.EAST,
    };

    /**
     * Position of the clan in Clans.ALL, wrapped onto the site tables; an unknown clan falls back
     * to index 0 and so shares the first site.
     */
    private static int index(ResourceLocation clan) {
        int at = 0;
        for (Clans.Clan c : Clans.ALL) {
            if (c.id().equals(clan)) return at % OFFSETS.length;
            at++;
        }
        return 0;
    }

    // ---- site math ------------------------------------------------------------------------

    public static BlockPos site(MinecraftServer server, ResourceLocation clan) {
        // Only the overworld spawn is used, and its height is kept as the site's y;
        // ClanHallBuilder is given x and z alone.
        BlockPos spawn = server.m_129783_().m_220360_();
        // When the spawn village is active, halls take the village's own sites.
        int[] o = SpawnVillage.active(server)
                ? VillageBuilder.HALL_SITES[index(clan)]
                : OFFSETS[index(clan)];
        // Example: spawn (100, 64, -40) with offset {26, -11} gives a site at (126, 64, -51).
        return new BlockPos(spawn.m_123341_() + o[0], spawn.m_123342_(), spawn.m_123343_() + o[1]);
    }

    /**
     * Must use the same table set as site(): the village's facings in village mode, FACING
     * otherwise.
     */
    public static Direction facing(MinecraftServer server, ResourceLocation clan) {
        return SpawnVillage.active(server) ? VillageBuilder.HALL_FACING[index(clan)] : FACING[index(clan)];
    }

    /** Where the hall stands — its recorded origin once built, the site otherwise. */
    public static BlockPos location(MinecraftServer server, ResourceLocation clan) {
        // A recorded position wins over the computed site, so a hall stays put even if spawn or
        // village mode changes later.
        BlockPos built = data(server).built.get(clan);
        return built != null ? built : site(server, clan);
    }

    /** The clan whose hall site is nearest to a point. */
    @org.jetbrains.annotations.Nullable
    public static ResourceLocation nearestClan(MinecraftServer server, BlockPos from) {
        // Compares computed sites, not recorded ones; null is returned only when Clans.ALL is
        // empty.
        ResourceLocation best = null;
        double bestDist = Double.MAX_VALUE;
        for (Clans.Clan c : Clans.ALL) {
            double d = site(server, c.id()).m_123331_(from);
            if (d < bestDist) {
                bestDist = d;
                best = c.id();
            }
        }
        return best;
    }

    // ---- the hall compass -----------------------------------------------------------------

    /**
     * A lodestone compass pointing at {@code clan}'s hall. Lodestone tracking is off so the
     * needle holds its point; the compass is named for the hall's clan.
     */
    public static ItemStack compass(MinecraftServer server, ResourceLocation clan) {
        // The compass is aimed once, at creation; a hall built later is not followed by an already
        // made compass.
        ItemStack s = new ItemStack(Items.f_42522_);
        CompoundTag tag = s.m_41784_();
        tag.m_128365_("LodestonePos", NbtUtils.m_129224_(location(server, clan)));
        // The dimension is always the overworld, matching where halls are built.
        tag.m_128359_("LodestoneDimension", Level.f_46428_.m_135782_().toString());
        // With tracking off, the needle keeps pointing even though no lodestone block sits at the
        // position.
        tag.m_128379_("LodestoneTracked", false);
        s.m_41714_(Component.m_237110_("item.shadowslave.hall_compass",
                Component.m_237115_(Clans.translationKey(clan))).m_130938_(st -> st.m_131155_(false).m_131140_(ChatFormatting.GOLD)));
        return s;
    }

    // ---- the hall itself ------------------------------------------------------------------

    static void tick(MinecraftServer server) {
        // Halls live only in the overworld, so players elsewhere never trigger a build or upkeep.
        ServerLevel overworld = server.m_129783_();
        HallData data = data(server);
        List<ServerPlayer> players = overworld.m_6907_();
        // With nobody in the overworld there is nothing to check, so neither retiring nor the
        // vendor stall tick runs.
        if (players.isEmpty()) return;

        // Retiring runs first, so old quartermasters are gone before the current halls are
        // checked.
        retireOldHalls(overworld, data, players);
        MemoryVendorStall.tick(server);

        for (Clans.Clan c : Clans.ALL) {
            BlockPos built = data.built.get(c.id());
            BlockPos site = built != null ? built : site(server, c.id());
            // The player test uses the recorded origin once built, the computed site before.
            if (!anyPlayerNear(players, site, BUILD_RANGE)) continue;
            if (!areaLoaded(overworld, site)) continue; // the whole footprint must be loaded
            if (built == null) {
                // In village mode the halls belong to the village build; nothing is built here.
                if (SpawnVillage.active(server)) continue;
                // The builder may shift the hall, so the returned centre, not the site, is what
                // gets recorded and kept manned.
                BlockPos centre = ClanHallBuilder.build(overworld, site.m_123341_(), site.m_123343_(),
                        facing(server, c.id()), c.id().m_135815_());
                // Recording the hall and marking the data dirty keeps it from being built again
                // after a reload.
                data.built.put(c.id(), centre);
                data.m_77762_();
                for (ServerPlayer p : players) {
                    // BUILD_RANGE squared is compared with the squared distance, without taking a
                    // square root.
                    if (p.m_20183_().m_123331_(centre) < (double) BUILD_RANGE * BUILD_RANGE) {
                        p.m_5661_(Component.m_237110_(
                                "clan.shadowslave.hall_found",
                                Component.m_237115_(Clans.translationKey(c.id())))
                                .m_130940_(ChatFormatting.GOLD), true);
                    }
                }
            } else {
                // Upkeep runs only for recorded halls; in village mode halls are never recorded
                // here, so they get no upkeep either.
                upkeep(overworld, data, c.id(), built);
            }
        }
    }

    /**
     * Keep each built hall manned: if no quartermaster of this clan is within 16 blocks of the
     * hall for several checks in a row, a fresh one is spawned.
     */
    private static void upkeep(ServerLevel level, HallData data, ResourceLocation clan, BlockPos centre) {
        // A quartermaster counts only if it carries this clan and stands within 16 blocks of the
        // centre on each axis.
        boolean present = !level.m_6443_(Quartermaster.class,
                new AABB(centre).m_82400_(16),
                q -> clan.equals(q.getClan())).isEmpty();
        if (present) {
            // Any sighting resets the count, so only unbroken absences lead to a respawn.
            data.missingChecks.remove(clan);
            return;
        }
        // The count rises only on checks where a player is near and the area is loaded; with the
        // limit of 3, the third miss in a row spawns one.
        int misses = data.missingChecks.merge(clan, 1, Integer::sum);
        if (misses < UPKEEP_CHECKS_BEFORE_RESPAWN) return;
        // The count is cleared before spawning so the next respawn again needs three misses.
        data.missingChecks.remove(clan);
        com.talnolix.clan.ClanHallBuilder.spawnQuartermaster(level, centre, facing(level.m_7654_(), clan), clan.m_135815_());
    }

    /**
     * Halls from an older layout: once a player is near and the spot is loaded, any
     * quartermasters there are removed and the record is forgotten.
     */
    private static void retireOldHalls(ServerLevel level, HallData data, List<ServerPlayer> players) {
        // An entry is dropped only after its quartermasters are cleared; until a player comes near
        // and the chunk is loaded, it stays queued and is saved.
        data.retired.removeIf(pos -> {
            // Only the centre chunk is checked here, unlike areaLoaded's four corners.
            if (!anyPlayerNear(players, pos, BUILD_RANGE) || !level.m_46805_(pos)) return false;
            for (Quartermaster q : level.m_45976_(
                    Quartermaster.class,
                    new AABB(pos).m_82400_(16))) {
                // Every quartermaster in the box is removed, of whatever clan.
                q.m_146870_();
            }
            data.m_77762_();
            return true;
        });
    }

    /**
     * Horizontal distance only, height ignored; the squared range is taken in double so it cannot
     * overflow int.
     */
    private static boolean anyPlayerNear(List<ServerPlayer> players, BlockPos pos, int range) {
        for (ServerPlayer p : players) {
            double dx = p.m_20185_() - pos.m_123341_();
            double dz = p.m_20189_() - pos.m_123343_();
            if (dx * dx + dz * dz <= (double) range * range) return true;
        }
        return false;
    }

    /** The build needs its four corners loaded — player view distance might not reach them. */
    private static boolean areaLoaded(ServerLevel level, BlockPos centre) {
        // The corners are checked 20 blocks out on both axes; chunks along the edges are assumed
        // loaded along with them.
        int r = 20;
        return level.m_46805_(centre.m_7918_(-r, 0, -r))
                && level.m_46805_(centre.m_7918_(r, 0, -r))
                && level.m_46805_(centre.m_7918_(-r, 0, r))
                && level.m_46805_(centre.m_7918_(r, 0, r));
    }

    // ---- persistence ----------------------------------------------------------------------

    static HallData data(MinecraftServer server) {
        // Stored on the overworld under one fixed name; load reads it back, and a fresh HallData
        // is made when none is saved yet.
        return server.m_129783_().m_8895_().m_164861_(
                HallData::load, HallData::new, "shadowslave_clan_halls");
    }

    /** What's been built, and where — so a loaded hall is never built twice. */
    static class HallData extends SavedData {
        /**
         * Keyed by clan: one recorded hall origin per clan.
         */
        final Map<ResourceLocation, BlockPos> built = new HashMap<>();
        /** Consecutive upkeep checks each hall's quartermaster was nowhere to be found. */
        final Map<ResourceLocation, Integer> missingChecks = new HashMap<>();
        /** Hall positions from an older layout, waiting to be retired. */
        final List<BlockPos> retired = new ArrayList<>();

        static HallData load(CompoundTag tag) {
            HallData data = new HallData();
            CompoundTag halls = tag.m_128469_("halls");
            // A missing layout tag reads as 0, so saves from before the tag existed count as old.
            boolean current = tag.m_128451_("layout") >= LAYOUT;
            for (String key : halls.m_128431_()) {
                ResourceLocation clan = ResourceLocation.m_135820_(key);
                // Keys that do not parse as a resource location are skipped.
                if (clan == null) continue;
                BlockPos pos = NbtUtils.m_129239_(halls.m_128469_(key));
                // Under an old layout, built halls are queued for retiring and the clan is left
                // unbuilt, so its hall is rebuilt at the current site.
                if (current) data.built.put(clan, pos);
                else data.retired.add(pos);
            }
            // Type 10 is the compound tag id; entries of any other type are not read.
            for (Tag t : tag.m_128437_("retired", 10)) {
                data.retired.add(NbtUtils.m_129239_((CompoundTag) t));
            }
            // An old layout was converted: mark dirty so the new layout gets saved.
            if (!current) data.m_77762_();
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // missingChecks is not saved, so absence counts start over after every reload.
            CompoundTag halls = new CompoundTag();
            built.forEach((clan, pos) -> halls.m_128365_(clan.toString(), NbtUtils.m_129224_(pos)));
            tag.m_128365_("halls", halls);
            // The current LAYOUT is always written, so converted data loads as current next time.
            tag.m_128405_("layout", LAYOUT);
            ListTag old = new ListTag();
            for (BlockPos pos : retired) old.add(NbtUtils.m_129224_(pos));
            tag.m_128365_("retired", old);
            return tag;
        }
    }

    private ClanHalls() {}
}
