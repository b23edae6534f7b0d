package com.talnolix.nightmare.second;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talnolix.TalnoLix;
import com.talnolix.creature.CreatureRank;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Loads the Second Nightmare's data pieces from the datapack.
 *
 * <p>Three kinds of piece:</p>
 * <ul>
 *   <li><b>setting</b> — WHERE it happens: block palette, room layouts, creature table.</li>
 *   <li><b>objective</b> — WHAT you are asked to do: the win condition and its timing.</li>
 *   <li><b>boss</b> — WHAT is waiting at the end: entity, stats, and which settings it fits.</li>
 * </ul>
 *
 * <p>All three are read from {@code data/<ns>/second_nightmares/{settings,objectives,bosses}/}
 * so a datapack can replace or add a stage without touching code.</p>
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class NightmareData {

    /**
     * Used only by the reload listeners to turn each JSON file into a tree.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * One mob that may appear in a setting.
     *
     * @param entity the mob
     * @param weight its pick weight
     * @param rank   its rank
     */
    public record Creature(ResourceLocation entity, int weight, CreatureRank rank) {
    }

    /**
     * One kind of room.
     *
     * @param shape one of {@link NightmareBuilder#SHAPES}
     */
    public record Room(String id, String shape, int width, int length, int height, int creatures, boolean chest) {
    }

    /**
     * A setting = where the nightmare takes place.
     *
     * @param palette   material names → one or more block states
     * @param creatures what may walk in, and at what rank
     * @param rooms     the kinds of room on the floor
     * @param tiers     which nightmare tiers may open it; empty = any tier
     * @param arenaRadius the radius of the boss arena in blocks
     */
    public record Setting(ResourceLocation id, int weight, Map<String, List<BlockState>> palette,
                          List<Creature> creatures, List<Room> rooms, int arenaRadius,
                          Set<Integer> tiers) {

        /** May a nightmare of {@code tier} run in this setting? */
        public boolean fitsTier(int tier) {
            // An empty tier set means the setting allows any tier.
            return tiers.isEmpty() || tiers.contains(tier);
        }

        /** The block states for palette slot {@code name}, or just {@code fallback} if it has none. */
        public List<BlockState> slot(String name, BlockState fallback) {
            List<BlockState> l = palette.get(name);
            // A missing slot and a slot given as an empty list both fall back to the single
            // fallback state.
            return (l == null || l.isEmpty()) ? List.of(fallback) : l;
        }

        public String nameKey() {
            return "second_nightmare." + id.m_135827_() + ".setting." + id.m_135815_();
        }
    }

    /**
     * An objective = what the floor asks of you: hunt, survive or summit.
     */
    public record Objective(ResourceLocation id, Type type, int weight, int seconds, int waveSize, int waveEvery) {
        public enum Type { HUNT, SURVIVE, SUMMIT }

        public String nameKey() {
            return "second_nightmare." + id.m_135827_() + ".objective." + id.m_135815_();
        }
    }

    /**
     * A boss = the mob that guards the way out.
     *
     * @param settings the settings it may appear in; empty = anywhere
     * @param tiers    the nightmare tiers it may appear at; empty = any tier
     */
    public record Boss(ResourceLocation id, ResourceLocation entity, int weight, double health, double damage,
                       double armor, CreatureRank rank, Set<ResourceLocation> settings, Set<Integer> tiers) {

        public boolean fits(Setting setting) {
            return settings.isEmpty() || settings.contains(setting.id());
        }

        /** May this boss guard a floor of {@code tier}? */
        public boolean fitsTier(int tier) {
            return tiers.isEmpty() || tiers.contains(tier);
        }

        public String nameKey() {
            return "second_nightmare." + id.m_135827_() + ".boss." + id.m_135815_();
        }
    }

    /**
     * Each list is swapped out whole on reload, and readers get an immutable snapshot.
     */
    private static List<Setting> settings = List.of();
    private static List<Objective> objectives = List.of();
    private static List<Boss> bosses = List.of();

    public static List<Setting> settings() {
        return settings;
    }

    public static List<Objective> objectives() {
        return objectives;
    }

    public static List<Boss> bosses() {
        return bosses;
    }

    public static boolean ready() {
        // A stage needs at least one of each kind of piece. If any folder loads empty, nothing can
        // be built.
        return !settings.isEmpty() && !objectives.isEmpty() && !bosses.isEmpty();
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        // The three folders reload separately, and a file that fails to parse drops out on its own
        // without touching the others.
        event.addListener(new Loader("second_nightmares/settings", files -> settings = parseAll(files, NightmareData::setting)));
        event.addListener(new Loader("second_nightmares/objectives", files -> objectives = parseAll(files, NightmareData::objective)));
        event.addListener(new Loader("second_nightmares/bosses", files -> bosses = parseAll(files, NightmareData::boss)));
    }

    @FunctionalInterface
    private interface Parser<T> {
        T parse(ResourceLocation id, JsonObject json);
    }

    private static <T> List<T> parseAll(Map<ResourceLocation, JsonElement> files, Parser<T> parser) {
        List<T> out = new ArrayList<>();
        // Files are sorted by id so the list order, and so weighted picks across it, comes out the
        // same on every load and is not left to the map's order.
        files.entrySet().stream().sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString))).forEach(e -> {
            try {
                out.add(parser.parse(e.getKey(), GsonHelper.m_13918_(e.getValue(), "second nightmare piece")));
            } catch (Exception ex) {
                TalnoLix.LOGGER.error("Skipping bad Second Nightmare piece {}: {}", e.getKey(), ex.getMessage());
            }
        });
        return List.copyOf(out);
    }

    // --- parsing ----------------------------------------------------------------------------------------------

    private static Setting setting(ResourceLocation id, JsonObject o) {
        Map<String, List<BlockState>> palette = new HashMap<>();
        JsonObject p = GsonHelper.m_13930_(o, "palette");
        for (String key : p.keySet()) {
            List<BlockState> states = new ArrayList<>();
            var el = p.get(key);
            if (el.isJsonArray()) {
                for (var s : el.getAsJsonArray()) {
                    // A palette entry may be a single id or a list of ids. Every id has to name a
                    // registered block.
                    addBlock(states, s.getAsString());
                }
            } else {
                addBlock(states, el.getAsString());
            }
            palette.put(key, List.copyOf(states));
        }

        List<Creature> creatures = new ArrayList<>();
        for (var el : GsonHelper.m_13933_(o, "creatures")) {
            JsonObject c = el.getAsJsonObject();
            creatures.add(new Creature(
                    new ResourceLocation(GsonHelper.m_13906_(c, "entity")),
                    GsonHelper.m_13824_(c, "weight", 1),
                    CreatureRank.byId(GsonHelper.m_13851_(c, "rank", "fallen"), CreatureRank.FALLEN)));
        }

        List<Room> rooms = new ArrayList<>();
        for (var el : GsonHelper.m_13933_(o, "rooms")) {
            JsonObject r = el.getAsJsonObject();
            String shape = GsonHelper.m_13906_(r, "shape");
            if (!NightmareBuilder.SHAPES.contains(shape)) {
                throw new IllegalArgumentException("unknown room shape " + shape);
            }
            rooms.add(new Room(
                    GsonHelper.m_13906_(r, "id"), shape,
                    odd(clamp(GsonHelper.m_13824_(r, "width", 17), 9, 41)),
                    clamp(GsonHelper.m_13824_(r, "length", 21), 9, 45),
                    clamp(GsonHelper.m_13824_(r, "height", 7), 5, 16),
                    clamp(GsonHelper.m_13824_(r, "creatures", 3), 0, 12),
                    GsonHelper.m_13855_(r, "chest", false)));
        }

        // A setting with no creatures or no rooms is rejected as a whole rather than loaded
        // part-empty.
        if (creatures.isEmpty() || rooms.isEmpty()) {
            throw new IllegalArgumentException("needs creatures and rooms");
        }
        return new Setting(id, GsonHelper.m_13824_(o, "weight", 1), palette, List.copyOf(creatures),
                List.copyOf(rooms), clamp(GsonHelper.m_13824_(o, "arena_radius", 14), 9, 24),
                tiers(o));
    }

    private static Objective objective(ResourceLocation id, JsonObject o) {
        String name = GsonHelper.m_13906_(o, "type").toUpperCase(Locale.ROOT);
        // Defend no longer exists; reject it with a hint rather than a bare unknown-type error.
        if (name.equals("DEFEND")) {
            throw new IllegalArgumentException("the Defend objective was removed in 1.1.0-beta.18"
                    + " (use hunt, survive or summit)");
        }
        // Type names are matched without caring about case. Anything outside HUNT, SURVIVE and
        // SUMMIT throws, and the file is skipped.
        Objective.Type type = Objective.Type.valueOf(name);
        return new Objective(id, type,
                GsonHelper.m_13824_(o, "weight", 1),
                GsonHelper.m_13824_(o, "seconds", 90),
                GsonHelper.m_13824_(o, "wave_size", 3),
                GsonHelper.m_13824_(o, "wave_every", 15));
    }

    private static Boss boss(ResourceLocation id, JsonObject o) {
        Set<ResourceLocation> in = new HashSet<>();
        if (o.has("settings")) {
            for (var el : GsonHelper.m_13933_(o, "settings")) {
                in.add(new ResourceLocation(el.getAsString()));
            }
        }
        ResourceLocation entity = new ResourceLocation(GsonHelper.m_13906_(o, "entity"));
        // The entity is checked here so a typo in a boss file is rejected at load time.
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(entity)) {
            throw new IllegalArgumentException("unknown entity " + entity);
        }
        return new Boss(id, entity, GsonHelper.m_13824_(o, "weight", 1),
                GsonHelper.m_144742_(o, "health", 400.0),
                GsonHelper.m_144742_(o, "damage", 1.5),
                GsonHelper.m_144742_(o, "armor", 6.0),
                CreatureRank.byId(GsonHelper.m_13851_(o, "rank", "great"), CreatureRank.GREAT),
                Set.copyOf(in),
                tiers(o));
    }

    /** The optional tier list of a setting or boss. Empty = every tier. */
    private static Set<Integer> tiers(JsonObject o) {
        Set<Integer> out = new HashSet<>();
        if (o.has("tiers")) {
            for (var el : GsonHelper.m_13933_(o, "tiers")) {
                // Tier values that repeat collapse into one entry in the set.
                out.add(el.getAsInt());
            }
        }
        return Set.copyOf(out);
    }

    private static void addBlock(List<BlockState> out, String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        Block b = rl == null ? null : ForgeRegistries.BLOCKS.getValue(rl);
        // The registry falls back to air for unknown ids, so air is only accepted when the id
        // itself ends in "air".
        if (b == null || (b == Blocks.f_50016_ && !id.endsWith("air"))) {
            throw new IllegalArgumentException("unknown block " + id);
        }
        // Only the block's default state is kept. Properties are not read from the id string.
        out.add(b.m_49966_());
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Round an even size up to the next odd one. */
    private static int odd(int v) {
        return v % 2 == 0 ? v + 1 : v;
    }

    private static final class Loader extends SimpleJsonResourceReloadListener {
        private final Consumer<Map<ResourceLocation, JsonElement>> sink;

        Loader(String folder, Consumer<Map<ResourceLocation, JsonElement>> sink) {
            super(GSON, folder);
            this.sink = sink;
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager rm,
                             ProfilerFiller profiler) {
            sink.accept(files);
        }
    }

    private NightmareData() {
    }
}
