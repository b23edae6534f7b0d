/*
 * Runs spawn rounds for Dream Realm regions. Each round works out a cap from the region's day or
 * night cap, the event multiplier and the configured spawn rate, counts mobs already tagged with
 * MOB_TAG nearby, then makes attempts at random points in a ring around the player. Live rounds
 * from tick create mobs and stop at the first success. Diagnose rounds run every check but create
 * nothing, and they tally each attempt's Result. trySpawn applies its checks in a fixed order,
 * using pick for a weighted entry, ground for a standing height and rollRank for an optional rank.
 */
package com.talnolix.dream.region;

import com.talnolix.config.SoulConfig;
import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Creatures;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Spawns region mobs around players as the region's spawn table describes
 * them, and reports for each attempt why it did or did not spawn.
 */
public final class RegionSpawner {

    private RegionSpawner() {}

    /** Tag on every mob this places; used to count them near a player. */
    public static final String MOB_TAG = "shadowslave.shore_mob";

    private static final int ATTEMPTS = 6;
    private static final int COUNT_RANGE = 48;
    /** Minimum distance from a player for a spawn outside an area. */
    private static final int PLAYER_GAP = 12;

    /** Night runs from tick 13000 to 23000 of the day cycle. */
    public static boolean isNight(long dayTime) {
        // floorMod keeps the tick in 0..23999 even for a negative dayTime, so 37000 maps to 13000
        // and counts as night, while -1000 maps to 23000 and does not.
        int t = (int) Math.floorMod(dayTime, 24000L);
        return t >= 13_000 && t < 23_000;
    }

    /** One live spawn round around the player. */
    static void tick(ServerPlayer player, Region region) {
        // A null result map makes the round live: mobs are created and the round ends at the first
        // SPAWNED attempt.
        round(player, region, ATTEMPTS, null);
    }

    /**
     * One dry round for a command: what it found, what the table holds, and
     * how the attempts went. Gated rounds report the gate instead of attempts.
     */
    public static Report diagnose(ServerPlayer player, int attempts) {
        Map<Result, Integer> results = new EnumMap<>(Result.class);
        Region region = Regions.at(player.m_20185_(), player.m_20189_());
        // With no region there is no table to read, so the report carries only the night flag and
        // the NO_REGION gate, with zero counts and an empty result map.
        if (region == null) {
            return new Report(null, null, null,
                    isNight(player.m_9236_().m_46468_()), false, 0, 0, 0, 0,
                    Gate.NO_REGION, results);
        }
        // Passing a map makes the round dry, so trySpawn stops before creating mobs and every
        // attempt's Result is counted into it.
        return round(player, region, attempts, results);
    }

    private static Report round(ServerPlayer player, Region region,
            int attempts, Map<Result, Integer> dry) {
        ServerLevel level = player.m_284548_();
        RegionSpawns.Table table = RegionSpawns.of(region);
        boolean night = isNight(level.m_46468_());
        boolean event = region.spawnEvent(level);
        // Cap example: a night cap of 5 with eventCap 1.5 becomes ceil(7.5) = 8, and a spawn rate
        // of 0.1 then gives round(0.8) = 1. A positive cap is never scaled below 1, but a cap of 0
        // stays 0 and gates the round as NO_CAP.
        int cap = night ? region.nightCap(table) : region.dayCap(table);
        if (event) cap = (int) Math.ceil(cap * table.eventCap());
        if (cap > 0) cap = Math.max(1, (int) Math.round(
                cap * SoulConfig.SPAWN_RATE.get()));

        // Only mobs carrying MOB_TAG count toward the cap, so mobs from other sources never block
        // region spawns; the search box is built from COUNT_RANGE on x and z and 32 on y.
        int nearby = level.m_6443_(Mob.class,
                player.m_20191_().m_82377_(COUNT_RANGE, 32D, COUNT_RANGE),
                mob -> mob.m_6084_() && mob.m_19880_().contains(MOB_TAG))
                .size();

        String area = region.area(player.m_20185_(), player.m_20186_(), player.m_20189_());
        // An area switches to its own sub-table only if the table lists that area name; otherwise
        // the region table is used, inside stays null and zones are looked up by position.
        RegionSpawns.Table use =
                area == null ? table : table.areas().getOrDefault(area, table);
        String inside = use == table ? null : area;
        // Inside an area the area name stands in for the zone, and it is also the key Table.quiet
        // is looked up with.
        String hereZone = inside != null
                ? inside
                : region.zone(player.m_146903_(), player.m_146907_());
        // Counts due entries for the report; inside an area only time is matched, as pick does for
        // the same case.
        int matching = 0;
        for (RegionSpawns.Entry entry : use.entries()) {
            if (inside != null
                    ? entry.matchesTime(night)
                    : entry.matches(hereZone, night)) matching++;
        }

        // Gates are checked in this order and the first one wins. NO_TABLE looks at the region
        // table even when an area sub-table is in use, and CAP_REACHED stops only live rounds, so
        // a diagnose round still runs its attempts at the cap.
        Gate gate = null;
        if (level.m_46791_() == Difficulty.PEACEFUL) gate = Gate.PEACEFUL;
        else if (player.m_5833_()) gate = Gate.SPECTATOR;
        else if (table.entries().isEmpty()) gate = Gate.NO_TABLE;
        else if (cap <= 0) gate = Gate.NO_CAP;
        else if (nearby >= cap && dry == null) gate = Gate.CAP_REACHED;

        // A dry round at the cap still reports CAP_REACHED even though its attempts go on; live
        // rounds get an empty result map.
        Report report = new Report(region, hereZone, inside, night, event, cap,
                nearby, use.entries().size(), matching,
                gate == null && nearby >= cap ? Gate.CAP_REACHED : gate,
                dry == null ? Map.of() : dry);
        if (gate != null) return report;

        RandomSource random = player.m_217043_();
        for (int attempt = 0; attempt < attempts; attempt++) {
            // Distance is uniform between minDistance and maxDistance, so with the defaults 16 and
            // 34 each point lies 16 to just under 34 blocks out in a random direction.
            double angle = random.m_188500_() * Math.PI * 2;
            double dist = use.minDistance()
                    + random.m_188500_() * (use.maxDistance() - use.minDistance());
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * dist);
            int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * dist);

            // room is what is left under the cap and bounds the group size; Math.max keeps it at
            // least 1 because a dry round can run with nearby already over the cap.
            Result result = trySpawn(level, region, use, inside, x, z, night,
                    event, random, Math.max(1, cap - nearby), dry != null);
            // One spawned group is enough for a live round, so the remaining attempts are skipped.
            if (dry != null) dry.merge(result, 1, Integer::sum);
            else if (result == Result.SPAWNED) return report;
        }
        return report;
    }

    /**
     * One attempt. The first check that fails is the answer.
     */
    private static Result trySpawn(ServerLevel level, Region region,
            RegionSpawns.Table table, String area, int x, int z, boolean night,
            boolean event, RandomSource random, int room, boolean dry) {
        // The ring ignores region borders, so a point can fall outside the region; inside an area
        // it must also stay within that area.
        if (!region.contains(x, z)) return Result.OUTSIDE_REGION;
        if (area != null && !region.inArea(area, x, z)) return Result.OUTSIDE_AREA;
        // Never force chunks to load.
        if (!level.m_46805_(new BlockPos(x, 64, z))) return Result.UNLOADED;

        String zone = area != null ? area : region.zone(x, z);
        // A roll below the zone's quiet value for this time of day makes the attempt do nothing;
        // zones with no quiet entry give 0 and are never quiet.
        if (random.m_188501_() < table.quiet(zone, night)) return Result.QUIET;
        // A null zone makes pick match entries by time only, which is how area tables work.
        RegionSpawns.Entry entry = pick(table, area != null ? null : zone, night, random);
        if (entry == null) return Result.NO_CREATURE;
        // An id missing from the registry and a null lookup both report UNKNOWN_ENTITY.
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(entry.entity()))
            return Result.UNKNOWN_ENTITY;
        EntityType<?> raw = ForgeRegistries.ENTITY_TYPES.getValue(entry.entity());
        if (raw == null) return Result.UNKNOWN_ENTITY;

        int y;
        if (entry.surface()) {
            // Surface entries search from two above the heightmap top down to eight below it, so
            // ground checks ten heights, top+2 down to top-7.
            int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    x, z);
            if (top <= level.m_141937_() + 1) return Result.VOID;
            y = ground(level, x, z, top + 2, top - 8);
        } else {
            // Fixed-height entries scan from fromY down to just above toY; a fromY not above toY
            // scans nothing and gives NO_GROUND.
            y = ground(level, x, z, entry.fromY(), entry.toY());
        }
        if (y == Integer.MIN_VALUE) return Result.NO_GROUND;
        // A point the region reports as safe at the block centre never gets a spawn.
        if (region.isSafe(x + 0.5, y, z + 0.5)) return Result.SAFE_PLACE;
        // Only entries with the ink effect may pass when this fluid check fails; all others report
        // WATER.
        if (!level.m_6425_(new BlockPos(x, y, z)).m_76178_()
                && !"ink".equals(entry.effect()))
            return Result.WATER;

        if (!level.m_45772_(raw.m_20585_(x + 0.5, y, z + 0.5)))
            return Result.NO_ROOM;
        // Areas allow a nearer player, 8 blocks instead of PLAYER_GAP.
        if (level.m_45924_(x + 0.5, y, z + 0.5,
                area != null ? 8.0 : PLAYER_GAP, false) != null)
            return Result.PLAYER_TOO_CLOSE;
        // A dry attempt that gets here has passed every check; the group and rank rolls are never
        // made, so they use up no random values.
        if (dry) return Result.SPAWNED;

        // Group example: minGroup 2 and maxGroup 4 roll 2 + 0..2, and a roll of 4 with room 3
        // spawns 3 members.
        int count = Math.min(room, entry.minGroup()
                + (entry.maxGroup() > entry.minGroup()
                ? random.m_188503_(entry.maxGroup() - entry.minGroup() + 1) : 0));
        boolean any = false;
        for (int i = 0; i < Math.max(1, count); i++) {
            // The first member goes on the checked centre; later members get offsets of -2 to 2 on
            // x and z and are skipped, not failed, when their spot has no room.
            double ox = i == 0 ? 0d : random.m_188503_(5) - 2d;
            double oz = i == 0 ? 0d : random.m_188503_(5) - 2d;
            if (i > 0 && !level.m_45772_(
                    raw.m_20585_(x + 0.5 + ox, y, z + 0.5 + oz))) {
                continue;
            }
            Entity created = raw.m_20615_(level);
            // If the type does not create a Mob the attempt ends at once, with SPAWNED if earlier
            // members were placed and UNKNOWN_ENTITY otherwise; this early return skips
            // arrivalEffect.
            if (!(created instanceof Mob mob)) return any
                    ? Result.SPAWNED : Result.UNKNOWN_ENTITY;
            mob.m_7678_(x + 0.5 + ox, y, z + 0.5 + oz, random.m_188501_() * 360, 0);
            // Tagging before the mob is added is what lets later rounds count it toward the cap.
            mob.m_20049_(MOB_TAG);
            // While an event runs the entry's eventRanks are rolled instead; a null rank leaves
            // the mob without Creatures.assign.
            CreatureRank rank = rollRank(event ? entry.eventRanks() : entry.ranks(),
                    random);
            if (rank != null) Creatures.assign(mob, rank);
            level.m_7967_(mob);
            any = true;
        }
        // The effect plays once per group at the centre point, not once per member.
        if (any) arrivalEffect(level, entry.effect(), x + 0.5, y, z + 0.5);
        return any ? Result.SPAWNED : Result.NO_ROOM;
    }

    /**
     * Weighted choice among due entries: weights 10 and 30 give a total of 40 and a roll in 0..39,
     * and a roll of 25 passes the first entry (25-10=15) and lands on the second (15-30<0).
     * Returns null when nothing is due.
     */
    private static RegionSpawns.Entry pick(RegionSpawns.Table table,
            String zone, boolean night, RandomSource random) {
        List<RegionSpawns.Entry> options = new ArrayList<>(4);
        int total = 0;
        for (RegionSpawns.Entry entry : table.entries()) {
            if (!(zone == null
                    ? entry.matchesTime(night) : entry.matches(zone, night)))
                continue;
            options.add(entry);
            total += entry.weight();
        }
        if (total <= 0) return null;
        int roll = random.m_188503_(total);
        for (RegionSpawns.Entry entry : options) {
            roll -= entry.weight();
            if (roll < 0) return entry;
        }
        return null;
    }

    /**
     * One roll across all ranks, not one per rank, checked from the highest
     * rank down so the chances in the table stay exclusive.
     */
    private static CreatureRank rollRank(Map<CreatureRank, Float> ranks,
            RandomSource random) {
        // Ranks are walked from the last CreatureRank constant to the first, adding up each listed
        // chance. With 0.1 on the first rank visited and 0.3 on the next, a roll of 0.25 passes
        // 0.1 and lands at 0.4. When the chances add up to less than 1, the remaining rolls give
        // no rank.
        if (ranks.isEmpty()) return null;
        float roll = random.m_188501_();
        float acc = 0f;
        CreatureRank[] order = CreatureRank.values();
        for (int i = order.length - 1; i >= 0; i--) {
            Float chance = ranks.get(order[i]);
            if (chance == null) continue;
            acc += chance;
            if (roll < acc) return order[i];
        }
        // no rank rolled
        return null;
    }

    /** Particles and sound for the arrival effect the entry names. */
    private static void arrivalEffect(ServerLevel level, String effect,
            double x, double y, double z) {
        // Effects other than ink, ash and void, including the empty default from parsing, do
        // nothing.
        switch (effect) {
            case "ink" -> {
                level.m_8767_(ParticleTypes.f_123765_, x, y + 0.5, z,
                        15, 0.3D, 0.3D, 0.3D, 0.02D);
                level.m_6263_(null, x, y, z, SoundEvents.f_11816_,
                        SoundSource.HOSTILE, 1.0F, 0.6F);
            }
            case "ash" -> {
                level.m_8767_(ParticleTypes.f_123790_, x, y + 1, z,
                        30, 0.6D, 0.8D, 0.6D, 0.02D);
                level.m_6263_(null, x, y, z, SoundEvents.f_12404_,
                        SoundSource.HOSTILE, 1.0F, 0.6F);
            }
            case "void" -> {
                level.m_8767_(ParticleTypes.f_123789_, x, y + 1, z,
                        30, 0.5D, 0.8D, 0.5D, 0.05D);
                level.m_6263_(null, x, y, z, SoundEvents.f_11745_,
                        SoundSource.HOSTILE, 1.0F, 0.5F);
            }
            default -> {}
        }
    }

    /**
     * Highest y in (toY, fromY] with a sturdy floor below and two free
     * blocks above it, or MIN_VALUE.
     */
    public static int ground(ServerLevel level, int x, int z, int fromY, int toY) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scanning downward returns the first match, so the highest valid y wins; with fromY 70
        // and toY 60 the scan checks 70 down to 61.
        for (int y = fromY; y > toY; y--) {
            pos.m_122178_(x, y - 1, z);
            BlockState below = level.m_8055_(pos);
            // the floor must be sturdy on its top face
            if (!below.m_60783_(level, pos, Direction.UP)) continue;
            // Both the y and the y+1 checks must pass, so a gap only one block high is rejected.
            pos.m_122178_(x, y, z);
            if (!level.m_8055_(pos).m_60812_(level, pos)
                    .m_83281_()) continue;
            pos.m_122178_(x, y + 1, z);
            if (level.m_8055_(pos).m_60812_(level, pos)
                    .m_83281_()) return y;
        }
        return Integer.MIN_VALUE;
    }

    /** Where an attempt stopped. */
    public enum Result {
        /**
         * Apart from SPAWNED, the outcomes are listed in the order trySpawn checks them.
         */
        SPAWNED, OUTSIDE_REGION, OUTSIDE_AREA, UNLOADED, QUIET, NO_CREATURE,
        UNKNOWN_ENTITY, VOID, NO_GROUND, SAFE_PLACE, WATER, NO_ROOM,
        PLAYER_TOO_CLOSE;

        /** Lang key: commands.shadowslave.dream.spawns.result.*. */
        public String key() {
            // Lowercasing with Locale.ROOT keeps the key the same under any default locale, so
            // NO_ROOM always becomes result.no_room.
            return "commands.shadowslave.dream.spawns.result."
                    + name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * Reasons a whole round stops before any attempt; CAP_REACHED can also appear on a dry report
     * whose attempts went on.
     */
    public enum Gate {
        PEACEFUL, SPECTATOR, NO_REGION, NO_TABLE, NO_CAP, CAP_REACHED;

        public String key() {
            return "commands.shadowslave.dream.spawns.gate."
                    + name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** Everything a diagnose round found, whether or not anything spawned. */
    public record Report(
            Region region, String zone, String area, boolean night,
            boolean event,
            int cap, int nearby, int entries, int matching, Gate gate,
            Map<Result, Integer> results) {
    }
}
