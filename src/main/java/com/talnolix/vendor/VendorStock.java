/*
 * Loads the Memory vendor's market settings from one JSON resource on each data reload and
 * publishes them as an immutable Table that other code reads through table(). A fresh listener is
 * registered on every reload event. The reload hook passes to apply, which parses the stock
 * entries, tier payments, excluded ids and the XP curve, and clamps the numeric settings. A
 * missing file, or any failure while parsing, leaves Table.EMPTY in place. Table then answers
 * three questions: the vendor level for an XP total, the payment for a tier, and the seeded
 * weighted draw of offers for a refresh window.
 */
package com.talnolix.vendor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talnolix.TalnoLix;
import com.talnolix.rift.RiftHooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The Memory vendor's data pack: which Memories the vendor sells, at what weight, price and
 * grade, and the rules that shape the market — the XP curve that levels the vendor up, the size of
 * each refresh window, how many trades a player gets from one window.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VendorStock extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new GsonBuilder().create();
    private static final ResourceLocation FILE = TalnoLix.id("memory_vendor");

    /**
     * Volatile, so threads that read table() after a reload see the new Table reference; each
     * reload replaces the whole Table and never edits one in place.
     */
    private static volatile Table table = Table.EMPTY;

    public VendorStock() {
        // Only the file under the "vendor" directory whose id equals FILE is read; any other files
        // there are ignored.
        super(GSON, "vendor");
    }

    public static Table table() {
        return table;
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new VendorStock());
    }

    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        JsonElement el = files.get(FILE);
        // This returns early, so when the file is absent the rift hook below is skipped and the
        // plain empty table stays.
        if (el == null) {
            table = Table.EMPTY;
            return;
        }
        try {
            JsonObject json = GsonHelper.m_13918_(el, "vendor");
            List<Entry> stock = new ArrayList<>();
            for (JsonElement e : GsonHelper.m_13832_(json, "stock", new JsonArray())) {
                JsonObject o = e.getAsJsonObject();
                // "shard" is optional; without the key the entry's shard is null.
                Item shard = o.has("shard") ? ForgeRegistries.ITEMS.getValue(new ResourceLocation(GsonHelper.m_13906_(o, "shard"))) : null;
                // Grade is clamped to 1..5 and tier to at least 1, so a grade of 9 becomes 5 and a
                // tier of 0 becomes 1; weight defaults to 10.
                stock.add(new Entry(
                        new ResourceLocation(GsonHelper.m_13906_(o, "memory")),
                        GsonHelper.m_13824_(o, "weight", 10),
                        // "coins" is the price; "marks" is accepted as a fallback key for it
                        GsonHelper.m_13824_(o, "coins", GsonHelper.m_13824_(o, "marks", 10)),
                        shard,
                        GsonHelper.m_13824_(o, "shards", 0),
                        Math.max(1, Math.min(5, GsonHelper.m_13824_(o, "grade", 1))),
                        Math.max(1, GsonHelper.m_13824_(o, "tier", 1))));
            }
            List<Payment> buy = new ArrayList<>();
            for (JsonElement e : GsonHelper.m_13832_(json, "buy", new JsonArray())) {
                JsonObject o = e.getAsJsonObject();
                Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(GsonHelper.m_13906_(o, "item")));
                // A payment whose item lookup yields null is dropped quietly, so the rest of the
                // file still loads.
                if (item != null) {
                    buy.add(new Payment(GsonHelper.m_13824_(o, "tier", 1),
                            item, GsonHelper.m_13824_(o, "count", 1)));
                }
            }
            List<ResourceLocation> never = new ArrayList<>();
            for (JsonElement e : GsonHelper.m_13832_(json, "never_buys", new JsonArray())) {
                never.add(new ResourceLocation(e.getAsString()));
            }
            List<Integer> levelXp = new ArrayList<>();
            for (JsonElement e : GsonHelper.m_13832_(json, "level_xp", new JsonArray())) {
                levelXp.add(e.getAsInt());
            }
            // A missing or empty "level_xp" array reuses the default curve 10, 70, 150, 250.
            if (levelXp.isEmpty()) {
                levelXp = Table.EMPTY.levelXp;
            }
            // Each window has at least one day, at least one offer and at least one use, and the
            // per-level bonus is never negative.
            table = new Table(
                    Math.max(1, GsonHelper.m_13824_(json, "refresh_days", 1)),
                    Math.max(1, GsonHelper.m_13824_(json, "offers", 5)),
                    Math.max(0, GsonHelper.m_13824_(json, "offers_per_level", 1)),
                    List.copyOf(levelXp),
                    Math.max(1, GsonHelper.m_13824_(json, "uses", 1)),
                    List.copyOf(stock), List.copyOf(buy), List.copyOf(never));
            TalnoLix.LOGGER.info("Memory vendor: {} Memories in its stock list", stock.size());
        } catch (Exception ex) {
            TalnoLix.LOGGER.error("Bad memory_vendor.json: {}", ex.getMessage());
            table = Table.EMPTY;
        }
        // Let rift content adjust the loaded table.
        table = RiftHooks.vendor(table, manager);
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        apply(files, manager, profiler);
    }

    public record Entry(ResourceLocation memory, int weight, int coins, @Nullable Item shard, int shards, int grade, int tier) {}

    public record Payment(int tier, Item item, int count) {}

    public record Table(int refreshDays, int offers, int offersPerLevel, List<Integer> levelXp, int uses,
                        List<Entry> stock, List<Payment> buy, List<ResourceLocation> neverBuys) {
        static final Table EMPTY = new Table(1, 5, 1, List.of(10, 70, 150, 250), 1, List.of(), List.of(), List.of());

        /** The vendor's level for an XP total — one level per threshold passed, capped at five. */
        public int level(int xp) {
            // Counts every threshold the XP meets, capped at five. The thresholds need not be
            // sorted. With the default curve, 80 XP passes 10 and 70 and gives level 3, while 5000
            // XP gives 5.
            int level = 1;
            for (int need : levelXp) {
                if (xp >= need && level < 5) {
                    level++;
                }
            }
            return level;
        }

        /** What buys Memories of a given tier: the highest-tier configured payment at or below it. */
        @Nullable
        public Payment payment(int tier) {
            Payment best = null;
            for (Payment p : buy) {
                // Finds the highest payment tier that does not exceed the request. With payments
                // at tiers 1 and 3, tier 2 gets the tier-1 payment and tier 0 gets null. On equal
                // tiers the first one listed wins.
                if (p.tier() <= tier && (best == null || p.tier() > best.tier())) {
                    best = p;
                }
            }
            return best;
        }

        /**
         * The weighted draw for a refresh window: up to {@code offers + offersPerLevel *
         * (level - 1)} distinct Memories from the stock, no grade above the vendor's level.
         */
        public List<Entry> window(long seed, int level) {
            // The pool is a mutable copy, because drawn entries are removed from it so no Memory
            // is offered twice.
            List<Entry> pool = new ArrayList<>(stock.stream().filter(e -> e.grade() <= level).toList());
            // With 5 offers and 1 offer per level, a level-3 vendor draws up to 5 + 1 × 2 = 7.
            int offers = this.offers + offersPerLevel * (level - 1);
            List<Entry> out = new ArrayList<>();
            // Seeding from the window value gives the same offers every time a given seed is used.
            RandomSource r = RandomSource.m_216335_(seed);
            while (out.size() < offers && !pool.isEmpty()) {
                // The total is recomputed each round because the pool shrinks. If the remaining
                // weights sum to zero or less, the draw stops early.
                int total = pool.stream().mapToInt(Entry::weight).sum();
                if (total <= 0) {
                    break;
                }
                int pick = r.m_188503_(total);
                // Walks the cumulative weights. With weights 10 and 30 and a pick of 25, the first
                // step leaves 15 and the second leaves -15, so the second entry is taken.
                for (int i = 0; i < pool.size(); i++) {
                    pick -= pool.get(i).weight();
                    if (pick < 0) {
                        out.add(pool.remove(i));
                        break;
                    }
                }
            }
            return out;
        }
    }
}
