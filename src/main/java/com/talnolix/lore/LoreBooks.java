package com.talnolix.lore;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talnolix.TalnoLix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Shadow Slave library: a data-pack registry of lore books that can be found in loot (via {@link LoreBookModifier}).
 *
 * <p>Files: data/&lt;ns&gt;/lore_books/&lt;path&gt;.json
 * <code><pre>
 * {
 *   "title":   "...",        // required, cut to 32 chars
 *   "author":  "...",        // optional; "Unknown hand" by default
 *   "areas":   ["..."],      // required; or ["*"] for any chest
 *   "weight":  10,           // optional; drop odds relative to the other candidates, at least 1
 *   "since":   "...",        // optional; "" by default
 *   "madness": 0,            // optional
 *   "pages":   ["...", ...]  // required; plain strings
 * }
 * </pre></code>
 * {@code areas} match the areas from {@link LoreAreas}; boss kills claim the synthetic
 * {@code boss:<namespace>:<entity_path>} areas.
 *
 * <p>Books missing pages or areas are skipped, not fatal.</p>
 */
public final class LoreBooks extends SimpleJsonResourceReloadListener {

    public static final String TAG = "shadowslave_lore";

    /** lore books this player has already found in loot. */
    static final String SEEN = "shadowslave_lore_seen";
    /** lore books this player has read. */
    static final String READ = "shadowslave_lore_read";

    private static final Gson GSON = new GsonBuilder().create();
    public static final LoreBooks INSTANCE = new LoreBooks();

    private static volatile Map<ResourceLocation, Book> books = Map.of();

    private static volatile Map<ResourceLocation, Integer> madnessByBook = Map.of();

    private LoreBooks() {
        super(GSON, "lore_books");
    }

    public static int madness(ResourceLocation id) {
        return madnessByBook.getOrDefault(id, 0);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> account, ResourceManager manager,
            ProfilerFiller profiler) {
        Map<ResourceLocation, Book> loaded = new LinkedHashMap<>();
        Map<ResourceLocation, Integer> madness = new HashMap<>();
        // Each file is parsed on its own; a bad file is logged and left out without stopping the
        // reload.
        account.forEach((id, element) -> {
            try {
                JsonObject o = GsonHelper.m_13918_(element, "lore book");
                String title = GsonHelper.m_13906_(o, "title");
                if (title.length() > 32){
                    TalnoLix.LOGGER.warn("Lore book {}: title is over 32 characters, shortened", id);
                    // Titles are cut to 32 characters, the length the written book title is held
                    // to.
                    title = title.substring(0,32);
                };
                Set<String> areas = new LinkedHashSet<>();
                for (JsonElement a : GsonHelper.m_13933_(o, "areas")) areas.add(a.getAsString());

                List<String> pages = new ArrayList<>();
                JsonArray parray = GsonHelper.m_13933_(o, "pages");
                for (JsonElement p : parray) pages.add(p.getAsString());

                if (pages.isEmpty() || areas.isEmpty()) {
                    TalnoLix.LOGGER.warn("Lore book {} has no pages or no areas, skipped", id);
                    return;
                }
                loaded.put(id, new Book(
                        id,
                        title,

                        GsonHelper.m_13851_(o, "author", "Unknown hand"),
                        Collections.unmodifiableSet(areas),

                        Math.max(1, GsonHelper.m_13824_(o, "weight", 10)),
                        GsonHelper.m_13851_(o, "since", ""),

                        List.copyOf(pages)));

                if (o.has("madness")) {
                    madness.put(id, GsonHelper.m_13927_(o, "madness"));
                }
            } catch (Exception e) {
                TalnoLix.LOGGER.error("Couldn't load lore book {}", id, e);
            }
        });
        // New maps are built off to the side and swapped in whole through volatile fields, so
        // readers see either the old or the new set.
        books = Collections.unmodifiableMap(loaded);
        madnessByBook = Map.copyOf(madness);
        TalnoLix.LOGGER.info("Loaded {} lore books", loaded.size());
    }

    public static Collection<Book> all() {
        return books.values();
    }

    @Nullable
    public static Book get(ResourceLocation id) {
        return books.get(id);
    }

    /** books whose areas cover any of the claimed areas ({@code *} books chest-side only: never a boss kill). */
    public static List<Book> candidates(Collection<String> areas, boolean boss) {
        List<Book> out = new ArrayList<>();
        for (Book b : books.values()) {
            // "*" books join every chest pool without an area match but never a boss pool.
            if (!boss && b.anywhere()) {
                out.add(b);
                continue;
            }
            for (String a : areas) {
                if (b.areas().contains(a)) {
                    out.add(b);
                    break;
                }
            }
        }
        return out;
    }

    /** weighted draw; null if the candidates weigh nothing in total. */
    @Nullable
    public static Book pick(List<Book> from, RandomSource random) {
        int total = 0;
        for (Book b : from) total += b.weight();
        if (total <= 0) return null;
        // r is in [0, total); weights 10 and 5 give total 15, with r 0 to 9 choosing the first
        // book and 10 to 14 the second.
        int r = random.m_188503_(total);
        for (Book b : from) {
            r -= b.weight();
            if (r < 0) return b;
        }
        // Reached only if weights changed mid-draw; returns the last book as a fallback.
        return from.get(from.size() - 1);
    }

    /**
     * The book as an item: plain written_book NBT the vanilla reader can open, plus the {@code shadowslave_lore} id.
     * Generation 3 so it can never be copied.
     */
    public static ItemStack stack(Book b) {
        ItemStack stack = new ItemStack(Items.f_42615_);
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_("title", b.title());
        tag.m_128359_("author", b.author());
        // Generation 3 is the last written-book generation, one the vanilla copy recipe does not
        // accept.
        tag.m_128405_("generation", 3);
        tag.m_128379_("resolved", true);
        ListTag pages = new ListTag();
        for (String page : b.pages()) {
            // Pages are stored as JSON text components, the form the vanilla reader expects with
            // resolved set.
            pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(page))));
        }
        tag.m_128365_("pages", pages);
        tag.m_128359_("shadowslave_lore", b.id().toString());
        return stack;
    }

    /** the library id behind one of our lore book items, or null for any other item. */
    @Nullable
    public static ResourceLocation idOf(ItemStack stack) {
        if (!stack.m_150930_(Items.f_42615_) || !stack.m_41782_()) return null;
        // Tag type 8 is a string; a missing or differently typed id means this is not one of these
        // books.
        if (!stack.m_41783_().m_128425_("shadowslave_lore", 8)) return null;
        return ResourceLocation.m_135820_(stack.m_41783_().m_128461_("shadowslave_lore"));
    }

    private static CompoundTag persisted(Player p) {
        CompoundTag root = p.getPersistentData();
        // Data sits under the compound "PlayerPersisted" (type 10), which is created if missing.
        if (!root.m_128425_("PlayerPersisted", 10)) {
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return root.m_128469_("PlayerPersisted");
    }

    static Set<String> ids(Player p, String key) {
        Set<String> out = new LinkedHashSet<>();
        ListTag list = persisted(p).m_128437_(key, 8);
        for (int i = 0; i < list.size(); i++) out.add(list.m_128778_(i));
        return out;
    }

    static boolean add(Player p, String key, ResourceLocation id) {
        CompoundTag tag = persisted(p);
        // The list is put back after adding because a missing key yields a new detached list.
        ListTag list = tag.m_128437_(key, 8);
        String s = id.toString();
        for (int i = 0; i < list.size(); i++) {
            // Duplicates are refused, and false tells the caller the id was already there.
            if (list.m_128778_(i).equals(s)) return false;
        }
        list.add(StringTag.m_129297_(s));
        tag.m_128365_(key, list);
        return true;
    }

    /** the player forgets every book, found or read. */
    static void clear(Player p) {
        CompoundTag tag = persisted(p);
        tag.m_128473_(SEEN);
        tag.m_128473_(READ);
    }

    /** books this player has read. */
    public static Set<String> readIds(Player p) {
        return ids(p, READ);
    }

    public static boolean hasSeen(Player p, ResourceLocation id) {
        return ids(p, SEEN).contains(id.toString());
    }

    /** how many DISTINCT registered books the player has read. */
    public static int readCount(Player p) {
        int n = 0;
        for (String s : ids(p, READ)) {
            ResourceLocation id = ResourceLocation.m_135820_(s);
            // Ids that no longer parse or are not registered after a reload are left out of the
            // count.
            if (id != null && books.containsKey(id)) n++;
        }
        return n;
    }

    public record Book(ResourceLocation id, String title, String author, Set<String> areas, int weight, String since, List<String> pages) {

        public boolean anywhere() {
            return areas.contains("*");
        }
    }
}
