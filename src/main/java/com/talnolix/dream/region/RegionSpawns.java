/*
 * Loads one spawn Table per JSON file in the dream_regions folder of data packs, keyed by that
 * file's resource location, and serves it to RegionSpawner through of(). Forge's
 * AddReloadListenerEvent registers a fresh listener on each reload. apply parses every file into a
 * new map, then replaces the shared volatile field in one write. parse reads caps, the distance
 * ring, quiet chances and entries, and calls itself for each named area, so area tables are full
 * Tables with their own defaults.
 */
package com.talnolix.dream.region;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talnolix.TalnoLix;
import com.talnolix.creature.CreatureRank;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Spawn tables for Dream Realm regions, loaded from data packs under
 * data/your_data_pack/dream_regions/.
 *
 * <p>An entry is due if its zones and time match. weight is the likelihood
 * among due entries, not a chance of spawning at all. y picks the height:
 * without it the entry spawns on the surface, with a from/to range it spawns
 * in that range. effect names the arrival effect: ink, ash or void. ranks are
 * chances of a rank, rolled from the highest rank down.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RegionSpawns extends SimpleJsonResourceReloadListener {

    private static final Gson GSON = new GsonBuilder().create();

    /** Swapped wholesale on reload: a spawn tick never sees half a table. */
    private static volatile Map<ResourceLocation, Table> tables = Map.of();

    public RegionSpawns() {
        // Files are read from the dream_regions folder and parsed with the plain Gson instance.
        super(GSON, "dream_regions");
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new RegionSpawns());
    }

    /** The table for a region; the empty table if none was loaded for it. */
    public static Table of(Region region) {
        // A region without a loaded file gets EMPTY, whose empty entry list makes RegionSpawner
        // gate rounds as NO_TABLE.
        return tables.getOrDefault(region.id(), Table.EMPTY);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files,
            ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, Table> result = new HashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> json : files.entrySet()) {
            // Any exception while parsing one file, such as a missing entity or an unknown rank,
            // drops that whole file while the others still load.
            try {
                result.put(json.getKey(), parse(
                        GsonHelper.m_13918_(json.getValue(),
                                "region spawns")));
            } catch (Exception ex) {
                TalnoLix.LOGGER.error(
                        "Skipping bad region spawn table {}: {}",
                        json.getKey(), ex.getMessage());
            }
        }
        // The new map replaces the old one entirely, so a file that fails on reload loses its
        // table rather than keeping the previous one.
        tables = Map.copyOf(result);
        TalnoLix.LOGGER.info("Loaded spawn tables for {} Dream Realm regions",
                result.size());
    }

    static Table parse(JsonObject json) {
        // Defaults are 5 by day and 8 by night.
        int dayCap = GsonHelper.m_13824_(json, "day_cap", 5);
        int nightCap = GsonHelper.m_13824_(json, "night_cap", 8);
        int minD = 16;
        int maxD = 34;
        if (json.has("distance")) {
            JsonArray distance = GsonHelper.m_13933_(json, "distance");
            // distance is a two-element array, and the max is lifted to at least min+1, so [20,
            // 10] becomes 20 and 21 and the ring never has zero width.
            minD = distance.get(0).getAsInt();
            maxD = Math.max(minD + 1, distance.get(1).getAsInt());
        }

        Map<String, float[]> quiet = new LinkedHashMap<>();
        if (json.has("zone_quiet")) {
            JsonObject zoneQuiet = GsonHelper.m_13930_(json, "zone_quiet");
            for (String zone : zoneQuiet.keySet()) {
                JsonObject zoneObj = zoneQuiet.getAsJsonObject(zone);
                // Index 0 is day and 1 is night, the order Table.quiet reads; a missing value
                // means 0, never quiet.
                quiet.put(zone, new float[] {
                        GsonHelper.m_13820_(zoneObj, "day", 0f),
                        GsonHelper.m_13820_(zoneObj, "night", 0f) });
            }
        }

        List<Entry> entries = new ArrayList<>();
        for (JsonElement element : GsonHelper.m_13832_(json, "spawns",
                new JsonArray())) {
            JsonObject spawn = element.getAsJsonObject();
            ResourceLocation entity = new ResourceLocation(
                    GsonHelper.m_13906_(spawn, "entity"));
            // Weights below 1 are raised to 1, so every due entry can still be picked.
            int weight = Math.max(1, GsonHelper.m_13824_(spawn, "weight", 10));
            // Any time value other than day or night, including a misspelling, becomes ANY.
            Time time = switch (GsonHelper.m_13851_(spawn, "time", "any")) {
                case "day" -> Time.DAY;
                case "night" -> Time.NIGHT;
                default -> Time.ANY;
            };
            // An empty zone set makes the entry match in every zone.
            Set<String> zones = new HashSet<>();
            if (spawn.has("zones")) {
                for (JsonElement zone : GsonHelper.m_13933_(spawn, "zones")) {
                    zones.add(zone.getAsString());
                }
            }
            boolean surface = true;
            int from = 0;
            int to = 0;
            // Only an object under y switches to a height range, and then both from and to are
            // required; any other y value keeps surface mode.
            if (spawn.has("y") && spawn.get("y").isJsonObject()) {
                JsonObject y = spawn.getAsJsonObject("y");
                surface = false;
                from = GsonHelper.m_13927_(y, "from");
                to = GsonHelper.m_13927_(y, "to");
            }
            Map<CreatureRank, Float> ranks = ranks(spawn, "ranks");
            // without event_ranks, events use the ordinary ranks
            Map<CreatureRank, Float> eventRanks = spawn.has("event_ranks")
                    ? ranks(spawn, "event_ranks") : ranks;
            int minG = 1;
            int maxG = 1;
            if (spawn.has("group")) {
                JsonArray group = GsonHelper.m_13933_(spawn, "group");
                // Group sizes are clamped so min is at least 1 and max at least min: [0, 0]
                // becomes 1 to 1 and [3, 1] becomes 3 to 3.
                minG = Math.max(1, group.get(0).getAsInt());
                maxG = Math.max(minG, group.get(1).getAsInt());
            }
            entries.add(new Entry(entity, weight, time, Set.copyOf(zones),
                    surface, from, to, ranks, eventRanks, minG, maxG,
                    GsonHelper.m_13851_(spawn, "effect", "")));
        }
        // The default of 1 leaves the cap unchanged during events.
        float eventCap = GsonHelper.m_13820_(json, "event_cap", 1f);
        Map<String, Table> areas = new LinkedHashMap<>();
        if (json.has("areas")) {
            JsonObject areaObjects = GsonHelper.m_13930_(json, "areas");
            for (String areaName : areaObjects.keySet()) {
                // Area tables inherit nothing from the parent; keys they leave out take parse's
                // defaults again.
                Table table = parse(areaObjects.getAsJsonObject(areaName));
                areas.put(areaName, table);
            }
        }
        // The copies make the table's collections immutable before it is shared between reload and
        // spawn ticks.
        return new Table(dayCap, nightCap, minD, maxD, Map.copyOf(quiet),
                List.copyOf(entries), eventCap, Map.copyOf(areas));
    }

    private static Map<CreatureRank, Float> ranks(JsonObject spawn, String key) {
        Map<CreatureRank, Float> out = new LinkedHashMap<>();
        if (!spawn.has(key)) return out;
        JsonObject rankObj = GsonHelper.m_13930_(spawn, key);
        for (String id : rankObj.keySet()) {
            // An unknown rank id throws, which apply turns into skipping the whole file.
            CreatureRank rank = CreatureRank.byId(id, null);
            if (rank == null) throw new IllegalArgumentException("Unknown rank " + id);
            out.put(rank, rankObj.get(id).getAsFloat());
        }
        return out;
    }

    public enum Time { DAY, NIGHT, ANY }

    /**
     * quiet maps a zone or area name to its day and night quiet chances, and areas maps area names
     * to sub-tables parsed the same way.
     */
    public record Table(
            int dayCap, int nightCap, int minDistance, int maxDistance,
            Map<String, float[]> quiet,
            List<Entry> entries, float eventCap,
            Map<String, Table> areas) {

        /**
         * EMPTY has caps of 0 and no entries, so a region without a file never spawns anything.
         */
        public static final Table EMPTY = new Table(0, 0, 16, 34, Map.of(),
                List.of(), 1f, Map.of());

        /**
         * A null zone or one that is not listed gives 0, so the quiet roll never stops the
         * attempt.
         */
        public float quiet(String zone, boolean night) {
            float[] values = zone == null ? null : quiet.get(zone);
            return values == null ? 0f : values[night ? 1 : 0];
        }
    }

    public record Entry(
            ResourceLocation entity, int weight, Time time,
            Set<String> zones, boolean surface, int fromY, int toY,
            Map<CreatureRank, Float> ranks,
            // the ranks used while a spawn event runs
            Map<CreatureRank, Float> eventRanks,
            int minGroup, int maxGroup, String effect) {

        /** Time must match, and the zone too unless the entry names none. */
        public boolean matches(String zone, boolean night) {
            return matchesTime(night)
                    && (zones.isEmpty() || zones.contains(zone));
        }

        /** DAY entries match only by day, NIGHT only by night, ANY always. */
        public boolean matchesTime(boolean night) {
            // A DAY entry at night fails the first clause, a NIGHT entry by day fails the second,
            // and ANY passes both.
            return (time != Time.DAY || !night)
                    && (time != Time.NIGHT || night);
        }
    }
}
