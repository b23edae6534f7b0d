package com.talnolix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnolix.TalnoLix;
import com.talnolix.api.GuideBookApi;
import com.talnolix.rift.RiftHooks;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The guide book. Every page is an entry inside a chapter; the chapters are
 * grouped into books. `guide/<language>.json` holds the guide's own text, and
 * add-ons registered through GuideBookApi add their chapters on top of it.
 *
 * The search above the contents looks through every book's every page.
 */
public class GuideScreen extends Screen {

    private static final int PANEL        = 0xE0100A18;
    private static final int NAV_BG       = 0x60000000;
    private static final int BORDER       = 0xFF4A3A66;
    private static final int TITLE        = 0xD8B4FF;
    private static final int TEXT         = 0xE6E0F2;
    private static final int DIM          = 0x9A8AB0;
    private static final int HEADING      = 0x8FD8FF;
    private static final int SELECTED     = 0x40B48CFF;
    private static final int HOVER        = 0x20FFFFFF;

    /** Ids of the built-in books. */
    public static final String MAIN  = "guide";
    public static final String ITEMS = "items";
    /** The story the Dream tells, written out. */
    public static final String HISTORY = "history";
    /** The book the Legends add-on's chapters go in. */
    public static final String LEGENDS = "legends";

    /**
     * One page: its title, its lines, and the text the search matches it against.
     * The lines are the guide's own markup --- a line that starts with "- " is a bullet,
     * one that starts with "### " is a heading, "**" around a word makes it bold --- and
     * layoutContent turns them into components when the width is known.
     */
    private record Entry(String title, List<String> lines, String search) {}

    /** One row in a book's contents: its id (so other chapters can name it as parent), */
    /*  its name, its icon, its pages, and whether it is drawn under another chapter.     */
    private record Chapter(String id, String title, ItemStack icon, List<Entry> entries, boolean child) {}

    /** A book on the shelf: its name, its subtitle, the colour of its spine, */
    /*  the icon it shows, and its chapters.                                  */
    record Book(String id, Component title, Component subtitle, int color, ItemStack icon, List<Chapter> chapters) {
        int entryCount() {
            int n = 0;
            for (Chapter c : chapters) n += c.entries.size();
            return n;
        }
    }

    /** One row of the table of contents: a chapter, or one of its pages. */
    private record Row(int book, int chapter, int entry, int y, int h) {}

    /** One wrapped line on the page: its text, how far it is indented, its colour, and */
    /*  whether a bullet goes in the gutter beside it.                                   */
    private record Line(FormattedCharSequence text, int x, int color, boolean bullet, int gap) {}

    /**
     * Null until the first load and again after setHiddenChapters; rebuilt whenever the game
     * language differs from loadedLanguage.
     */
    private static List<Book> books;
    private static String loadedLanguage;

    /** The book last opened, which openLast goes back to. */
    private static int lastBook = 0;
    /** Where each book was left, by index: its own chapter and page. */
    private static final Map<Integer, int[]> lastPlace = new HashMap<>();

    /** Set by openSoon: the shelf opens on a later tick, once no screen is open. */
    private static boolean openNextTick = false;

    /** Whether the lost_hidden chapter is shown; set through setHiddenChapters. */
    private static boolean lostAndHidden = false;
    private static final String LOST_AND_HIDDEN = "lost_hidden";
    /** And the same for the sacred chapter. */
    private static boolean sacred = false;
    private static final String SACRED = "sacred";

    /** Book and parent chapter, by id or title, for chapters that name neither. */
    private static final Map<String, String[]> PLACE = Map.of(
            "Quest Guide",  new String[]{MAIN, "welcome"},
            "Riftbound Crafting", new String[]{ITEMS, null},
            "The Story",    new String[]{HISTORY, null},
            "journal",      new String[]{MAIN, "welcome"},
            "compat",       new String[]{MAIN, "welcome"},
            "forge_update", new String[]{ITEMS, null});

    /** The order of the chapters under "welcome"; any others go after them. */
    private static final List<String> WELCOME_ORDER = List.of("Quest Guide", "journal", "compat");

    /** The book open now, and where in it. */
    private final int book;
    private int chapter;
    private int entry;

    private int left, top, w, h, navW;

    /** The scroll of each list, in pixels of its own. */
    private int navScroll = 0;
    private int contentScroll = 0;
    private int contentHeight = 0;
    private int navHeight = 0;

    private EditBox search;
    /**
     * Static, so the search text survives closing the screen and moving between books; it is kept
     * trimmed and lower-cased to match Entry.search.
     */
    private static String query = "";

    private final List<Row> rows = new ArrayList<>();
    private List<Line> lines = List.of();

    public GuideScreen(int book) {
        super(Component.m_237115_("screen.shadowslave.guide.title"));
        this.book = book;
        // A book never opened starts at its first chapter and page; m_7856_ clamps a stale place
        // to the chapters the book has now.
        int[] at = lastPlace.getOrDefault(book, new int[]{0, 0});
        this.chapter = at[0];
        this.entry   = at[1];
    }

    /** Opens the shelf of books. */
    public static void open() {
        Minecraft.m_91087_().m_91152_(new GuideShelfScreen());
    }

    /** Opens the book that was open last. */
    static void openLast() {
        load();
        // lastBook is clamped into the list, and a list with no books gives index 0, which m_7856_
        // and m_88315_ then treat as nothing to show.
        Minecraft.m_91087_().m_91152_(new GuideScreen(Math.min(lastBook, Math.max(0, books.size() - 1))));
    }

    /**
     * Open the shelf on a later tick, once no screen is open and there is a player.
     */
    public static void openSoon() {
        openNextTick = true;
    }

    public static void setHiddenChapters(boolean unlocked, boolean sacredOpen) {
        // Nothing changes when both flags are as they were, so repeated calls keep the loaded
        // books and saved places.
        if (lostAndHidden == unlocked && sacred == sacredOpen) return;
        lostAndHidden = unlocked;
        sacred = sacredOpen;
        // The books are rebuilt on the next load, and saved places may point at
        // chapters that are no longer where they were.
        books = null;
        lastPlace.clear();
    }

    /** Opens the shelf asked for by openSoon once no screen is open and there is a player. */
    static void tick(Minecraft mc) {
        // Waits while any screen is open or before there is a player; the flag stays set until
        // both hold.
        if (!openNextTick || mc.f_91080_ != null || mc.f_91074_ == null) return;
        openNextTick = false;
        open();
    }

    /** The books on the shelf, read from the language file and the books the mod adds to it. */
    static List<Book> books() { load(); return books; }

    /** The book that was last opened, so the shelf comes back to it. */
    static int lastBook() { return lastBook; }

    private static void load() {
        String language = Minecraft.m_91087_().m_91102_().m_264236_();
        // Loading runs on every init and every books() call, so this check is what keeps the files
        // from being re-read each time.
        if (books != null && language.equals(loadedLanguage)) return;
        loadedLanguage = language;

        // The three built-in books, in shelf order.
        Map<String, Book> byId = new LinkedHashMap<>();
        byId.put(MAIN,  newBook(MAIN,  "The Sleeper's Guide", "How to play", 0x3E2560, "shadowslave:guide_book"));
        byId.put(ITEMS, newBook(ITEMS, "Items and Blocks",    "Crafting, blocks, every item", 0x5A3B1C, "shadowslave:soul_forge"));
        byId.put(HISTORY, newBook(HISTORY, "The History Book", "The story the Dream tells", 0x5C1A1E, "minecraft:writable_book"));

        JsonObject json = read(language);
        // A language with no guide file of its own falls back to the English one; with neither,
        // only add-on chapters and the items chapter remain.
        if (json == null) json = read("en_us");

        // The main guide file's chapters first; the add-ons' chapters follow.
        List<JsonObject> all = new ArrayList<>();
        Map<JsonObject, String> defaultBook = new IdentityHashMap<>();
        if (json != null && json.has("chapters"))
            for (JsonElement c : json.getAsJsonArray("chapters")) all.add(c.getAsJsonObject());
        // The Legends add-on is read even when it has not registered itself.
        List<GuideBookApi.Source> sources = new ArrayList<>(GuideBookApi.sources());
        // Adds the Legends source only if no registered source already has its namespace, so it is
        // never read twice.
        if (sources.stream().noneMatch(s -> s.namespace().equals("sslegends")))
            sources.add(new GuideBookApi.Source("sslegends", LEGENDS,
                    "Shadow Slave: Legends", 0x1E4A4A, "minecraft:enchanted_book"));
        for (GuideBookApi.Source src : sources) {
            JsonObject extra = readFrom(src.namespace(), language);
            if (extra == null) extra = readFrom(src.namespace(), "en_us");
            if (extra == null || !extra.has("chapters")) continue;
            // The first source naming a book creates it, with that source's title, colour and icon
            // and an empty subtitle; later sources reuse it.
            if (!byId.containsKey(src.book())) byId.put(src.book(),
                    newBook(src.book(), src.title(), "", src.coverColor(), src.icon()));
            for (JsonElement c : extra.getAsJsonArray("chapters")) {
                JsonObject co = c.getAsJsonObject();
                // A chapter with the title of one already read adds its entries to it;
                // otherwise it is a chapter of its own in the source's book.
                JsonObject same = null;
                // The fallback "?" differs from "" so an untitled add-on chapter never merges into
                // an untitled one. When several chapters share the title the last one wins.
                for (JsonObject b : all) if (str(b, "title", "").equals(str(co, "title", "?"))) same = b;
                // A same-titled chapter with no entries is not merged but added as a chapter of
                // its own.
                if (same != null && co.has("entries")) {
                    if (!same.has("entries")) same.add("entries", new JsonArray());
                    for (JsonElement e : co.getAsJsonArray("entries")) same.getAsJsonArray("entries").add(e);
                } else { all.add(co); defaultBook.put(co, src.book()); }
            }
        }

        // Chapters whose parent exists are listed under it; the rest are top-level.
        Map<String, List<JsonObject>> children = new HashMap<>();
        List<JsonObject> tops = new ArrayList<>();
        for (JsonObject co : all) {
            String id = str(co, "id", "");
            // Hidden chapters stay out until unlocked.
            if (LOST_AND_HIDDEN.equals(id) && !lostAndHidden) continue;
            if (SACRED.equals(id) && !sacred) continue;
            // An explicit "parent" wins, even when null; otherwise PLACE may supply one, as it
            // does for "journal" under "welcome".
            String parent = co.has("parent") ? str(co, "parent", null) : place(co)[1];
            // A parent id that matches no chapter makes the chapter top-level rather than dropping
            // it.
            if (parent != null && all.stream().anyMatch(p -> parent.equals(str(p, "id", "")))) {
                children.computeIfAbsent(parent, k -> new ArrayList<>()).add(co);
            } else tops.add(co);
        }
        // The chapters under "welcome" follow WELCOME_ORDER, whatever the file puts first.
        children.computeIfPresent("welcome", (k, list) -> {
            // Stable sort: chapters not in WELCOME_ORDER rank 99 and keep their file order after
            // the listed ones.
            list.sort((a, b) -> Integer.compare(welcomeRank(a), welcomeRank(b)));
            return list;
        });
        for (JsonObject co : tops) {
            // An explicit "book" wins; else the add-on's own book; else PLACE, which itself
            // defaults to the main guide.
            String bookId = co.has("book") ? str(co, "book", MAIN) : defaultBook.getOrDefault(co, place(co)[0]);
            // A chapter naming an unknown book goes in the main guide.
            Book b = byId.get(bookId);
            if (b == null) b = byId.get(MAIN);
            b.chapters().add(chapter(co, false));
            // Children are placed straight after their parent, in the parent's book, whatever book
            // they name themselves; a child of a hidden chapter is never shown.
            for (JsonObject kid : children.getOrDefault(str(co, "id", ""), List.of()))
                b.chapters().add(chapter(kid, true));
        }
        // The items chapter is built from what is actually registered.
        addItemsChapter(byId.get(ITEMS));

        books = new ArrayList<>();
        // Books left with no chapters are not put on the shelf, which shifts the indexes of the
        // books after them.
        for (Book b : byId.values())
            if (!b.chapters().isEmpty()) books.add(b);
        if (lastBook >= books.size()) lastBook = 0;
    }

    /**
     * A chapter's place in WELCOME_ORDER, found by title, then by id; anything
     * else goes last.
     */
    private static int welcomeRank(JsonObject co) {
        int i = WELCOME_ORDER.indexOf(str(co, "title", ""));
        if (i < 0) i = WELCOME_ORDER.indexOf(str(co, "id", ""));
        // 99 only has to sort after every real index of WELCOME_ORDER.
        return i < 0 ? 99 : i;
    }

    private static String[] place(JsonObject co) {
        String[] p = PLACE.get(str(co, "id", ""));
        if (p == null) p = PLACE.get(str(co, "title", ""));
        // Unknown chapters go top-level in the main guide.
        return p == null ? new String[]{MAIN, null} : p;
    }

    private static Book newBook(String id, String title, String subtitle, int color, String icon) {
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(icon));
        return new Book(id,
                Component.m_264568_("guide.shadowslave.book." + id, title),
                Component.m_264568_("guide.shadowslave.book." + id + ".sub", subtitle),
                color, new ItemStack(item != null && item != Items.f_41852_ ? item : Items.f_42517_), new ArrayList<>());
    }

    private static Chapter chapter(JsonObject co, boolean child) {
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(str(co, "icon", "minecraft:book")));
        List<Entry> entries = new ArrayList<>();
        // A chapter or page missing its array is read as empty rather than failing.
        for (JsonElement e : co.has("entries") ? co.getAsJsonArray("entries") : new JsonArray()) {
            JsonObject eo = e.getAsJsonObject();
            List<String> ls = new ArrayList<>();
            JsonArray arr = eo.has("lines") ? eo.getAsJsonArray("lines") : new JsonArray();
            for (JsonElement l : arr) ls.add(l.getAsString());
            entries.add(entry(str(eo, "title", "?"), ls));
        }
        // Every chapter keeps at least one page, so the entry index 0 used by go, step and
        // currentEntry always exists.
        if (entries.isEmpty()) entries.add(entry("?", List.of()));
        return new Chapter(str(co, "id", ""), str(co, "title", "?"),
                new ItemStack(item != null && item != Items.f_41852_ ? item : Items.f_42517_), entries, child);
    }

    private static Entry entry(String title, List<String> ls) {
        // Bold markers are stripped and the text lower-cased once here, so a search can match
        // across "**" and ignore case.
        String search = (title + "\n" + String.join("\n", ls)).replace("**", "").toLowerCase(Locale.ROOT);
        return new Entry(title, ls, search);
    }

    /**
     * The items chapter, built from the registered items of the shadowslave and
     * ssriftbound namespaces: sorted by name, grouped by kind, and split into
     * pages of at most 40 lines.
     */
    private static void addItemsChapter(Book into) {
        if (into == null) return;
        Map<String, List<String>> kinds = new LinkedHashMap<>();
        for (String k : List.of("weapons", "armour", "tools", "food", "blocks", "other"))
            kinds.put(k, new ArrayList<>());
        Minecraft mc = Minecraft.m_91087_();
        List<Item> items = new ArrayList<>();
        // Items of our mod ids.
        for (Map.Entry<ResourceKey<Item>, Item> e : ForgeRegistries.ITEMS.getEntries()) {
            String ns = e.getKey().m_135782_().m_135827_();
            if (ns.equals("shadowslave") || ns.equals("ssriftbound")) items.add(e.getValue());
        }
        // Sorted by display name before grouping, so each kind's list and each page's letter range
        // come out alphabetical.
        items.sort((a, b) -> new ItemStack(a).m_41786_().getString()
                .compareToIgnoreCase(new ItemStack(b).m_41786_().getString()));
        for (Item item : items) {
            // Spawn eggs are left out.
            if (item instanceof SpawnEggItem) continue;
            try {
                ItemStack stack = new ItemStack(item);
                String name = stack.m_41786_().getString();
                // Untranslated names are left out.
                if (name.startsWith("item.") || name.startsWith("block.")) continue;
                // The first tooltip line is taken as what the item is for.
                List<Component> tip = new ArrayList<>();
                // Tooltip text may read the client level; with no world loaded that argument is
                // null. Any item whose name or tooltip throws is left out by the catch below.
                item.m_7373_(stack, mc.f_91073_, tip, TooltipFlag.Default.f_256752_);
                String what = tip.isEmpty() ? "" : tip.get(0).getString();

                String line = "- **" + name + "**" + (what.isBlank() ? "" : ": " + what);
                // Order matters: a BlockItem is a block even if it is also food, and a TieredItem
                // that is not a DiggerItem counts as a weapon.
                String kind = (item instanceof BlockItem) ? "blocks"
                        : (item instanceof ArmorItem) ? "armour"
                        : (item instanceof SwordItem || item instanceof BowItem
                            || item instanceof CrossbowItem || item instanceof TridentItem
                            || (item instanceof TieredItem && !(item instanceof DiggerItem))) ? "weapons"
                        : (item instanceof DiggerItem) ? "tools"
                        : item.m_41472_() ? "food" : "other";
                kinds.get(kind).add(line);
            } catch (Exception ignored) {}
        }
        List<Entry> entries = new ArrayList<>();
        entries.add(entry(Component.m_237115_("screen.shadowslave.guide.items.about").getString(),
                List.of(Component.m_237115_("screen.shadowslave.guide.items.about_text").getString())));
        for (Map.Entry<String, List<String>> k : kinds.entrySet()) {
            List<String> ls = k.getValue();
            if (ls.isEmpty()) continue;
            String label = Component.m_237115_("screen.shadowslave.guide.items." + k.getKey()).getString();
            // With 95 weapons this gives three pages of 40, 40 and 15 lines, each titled by the
            // first letters of its first and last line, such as "Weapons (A-F)".
            int per = 40;
            for (int i = 0; i < ls.size(); i += per) {
                List<String> part = ls.subList(i, Math.min(ls.size(), i + per));
                String title = ls.size() <= per ? label
                        : label + " (" + first(part.get(0)) + "-" + first(part.get(part.size() - 1)) + ")";
                // Copied so each Entry does not hold a view into the shared list.
                entries.add(entry(title, new ArrayList<>(part)));
            }
        }
        into.chapters().add(new Chapter("items",
                Component.m_237115_("screen.shadowslave.guide.items.title").getString(),
                new ItemStack(Items.f_42009_), entries, false));
    }

    /** "- **Diamond Sword**: …" to "D" --- for the letters a page's title spans. */
    private static String first(String line) {
        // Only the bullet and opening bold marker are removed, so the first character left is the
        // item name's.
        String s = line.replace("- **", "");
        return s.isEmpty() ? "?" : s.substring(0, 1).toUpperCase(Locale.ROOT);
    }

    private static String str(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }

    private static JsonObject read(String language) {
        JsonObject guide = readFrom("shadowslave", language);
        if (guide == null) return null;
        // RiftHooks gets the main guide before it is used.
        RiftHooks.guide(guide, language);
        return guide;
    }

    private static JsonObject readFrom(String namespace, String language) {
        // Returns null instead of throwing for a language code that is not a valid path.
        ResourceLocation id = ResourceLocation.m_214293_(namespace, "guide/" + language + ".json");
        if (id == null) return null;
        Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(id);
        if (res.isEmpty()) return null;
        try (InputStream in = res.get().m_215507_()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception ex) {
            TalnoLix.LOGGER.error("Couldn't read the guide {}: {}", id, ex.getMessage());
            return null;
        }
    }

    private Book current() { return books.get(book); }

    @Override
    protected void m_7856_() {
        load();
        // On an empty shelf or an index past the end, no widgets are made; m_88315_ shows the
        // missing message instead.
        if (books.isEmpty() || book >= books.size()) return;
        lastBook = book;
        // Clamps a saved place that the rebuilt book no longer has.
        chapter = Math.min(chapter, current().chapters().size() - 1);
        entry   = Math.min(entry,   current().chapters().get(chapter).entries().size() - 1);

        w = Math.min(f_96543_ - 16, 520);
        h = Math.min(f_96544_ - 16, 310);
        left = (f_96543_ - w) / 2;
        top  = (f_96544_ - h) / 2;
        // The contents column is a third of the panel, held between 120 and 170 pixels.
        navW = Math.max(120, Math.min(170, w / 3));

        search = new EditBox(f_96547_, left + 6, top + 6, navW - 12, 14, Component.m_237115_("screen.shadowslave.guide.search"));
        search.m_257771_(Component.m_237115_("screen.shadowslave.guide.search_all").m_130940_(ChatFormatting.DARK_GRAY));
        search.m_94144_(query);
        // Any change to the query scrolls the contents back to the top and rebuilds its rows.
        search.m_94151_(s -> { query = s.trim().toLowerCase(Locale.ROOT); navScroll = 0; layoutNav(); });
        m_142416_(search);

        int cx = left + navW + 8;
        m_142416_(Button.m_253074_(Component.m_237115_("screen.shadowslave.guide.previous"), b -> step(-1))
                .m_252987_(cx, top + h - 20, 60, 16).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.shadowslave.guide.next"), b -> step(1))
                .m_252987_(left + w - 66, top + h - 20, 60, 16).m_253136_());
        // Back to the shelf.
        m_142416_(Button.m_253074_(Component.m_237115_("screen.shadowslave.guide.books"),
                b -> Minecraft.m_91087_().m_91152_(new GuideShelfScreen()))
                .m_252987_(left + w - 56, top + 4, 50, 14).m_253136_());

        layoutNav();
        layoutContent();
    }

    /** The open book's chapters and the open chapter's pages, or the search hits in every book. */
    private void layoutNav() {
        rows.clear();
        int y = 0;
        if (query.isEmpty()) {
            // The book open lists its chapters, and the chapter open lists its pages.
            List<Chapter> chs = current().chapters();
            for (int c = 0; c < chs.size(); c++) {
                // A child chapter takes a shorter row
                int rh = chs.get(c).child() ? 14 : 18;
                rows.add(new Row(book, c, -1, y, rh));
                y += rh;
                if (c == chapter) {
                    for (int e = 0; e < chs.get(c).entries().size(); e++) {
                        // Only the open chapter lists its pages; the 3 extra pixels separate them
                        // from the next chapter.
                        rows.add(new Row(book, c, e, y, 11)); y += 11;
                    }
                    y += 3;
                }
            }
        } else {
            // The open book's hits first; the rest behind them, each under its own title.
            for (int pass = 0; pass < 2; pass++)
                for (int b = 0; b < books.size(); b++) {
                    // Pass 0 takes only the open book and pass 1 every other, so the open book's
                    // hits come first.
                    if ((pass == 0) != (b == book)) continue;
                    List<Chapter> chs = books.get(b).chapters();
                    for (int c = 0; c < chs.size(); c++) {
                        Chapter ch = chs.get(c);
                        boolean chapterHit = ch.title().toLowerCase(Locale.ROOT).contains(query);
                        for (int e = 0; e < ch.entries().size(); e++)
                            if (chapterHit || ch.entries().get(e).search().contains(query))
                                // A chapter matched by its title shows its first page, plus
                                // any page that matches by itself.
                                if (!chapterHit || e <= 0
                                        || ch.entries().get(e).search().contains(query)) {
                                    rows.add(new Row(b, c, e, y, 20)); y += 20;
                                }
                    }
                }
        }
        navHeight = y;
    }

    /** Wraps the open page into lines, once, against the width it will be drawn in. */
    private void layoutContent() {
        List<Line> out = new ArrayList<>();
        int width = contentWidth();
        Entry e = currentEntry();
        for (String raw : e.lines()) {
            // A blank line adds space under the previous line rather than a line of its own; a
            // blank at the top of a page is dropped.
            if (raw.isEmpty()) { if (!out.isEmpty()) out.set(out.size() - 1, withGap(out.get(out.size() - 1), 5)); continue; }
            if (raw.startsWith("### ")) {
                for (FormattedCharSequence s : f_96547_.m_92923_(Component.m_237113_(raw.substring(4)).m_130940_(ChatFormatting.BOLD), width))
                    out.add(new Line(s, 0, HEADING, false, 0));
                // Headings are wrapped in bold at the full width and get at least 2 pixels
                // beneath.
                out.set(out.size() - 1, withGap(out.get(out.size() - 1), 2));
                continue;
            }
            boolean bullet = raw.startsWith("- ");
            String text = bullet ? raw.substring(2) : raw;
            // Bullet text is wrapped 9 pixels narrower, and only its first wrapped line gets the
            // bullet.
            List<FormattedCharSequence> wrapped = f_96547_.m_92923_(markup(text), bullet ? width - 9 : width);
            for (int i = 0; i < wrapped.size(); i++)
                out.add(new Line(wrapped.get(i), bullet ? 9 : 0, TEXT, bullet && i == 0, 0));
            if (!out.isEmpty()) out.set(out.size() - 1, withGap(out.get(out.size() - 1), bullet ? 2 : 4));
        }
        lines = out;
        int hgt = 0;
        // Each line is 10 pixels plus its gap; the same step is used when drawing, so scroll
        // limits match the text.
        for (Line l : lines) hgt += 10 + l.gap();
        contentHeight = hgt;
        // A new page always opens scrolled to the top.
        contentScroll = 0;
    }

    private static Line withGap(Line l, int gap) {
        // Gaps take the larger value, so a blank line after a bullet gives 5 rather than 2+5.
        return new Line(l.text(), l.x(), l.color(), l.bullet(), Math.max(l.gap(), gap));
    }

    /** "**bold**" to white bold text. */
    private static Component markup(String text) {
        MutableComponent out = Component.m_237119_();
        boolean bold = false;
        // Split with limit -1 keeps empty parts, so every "**" toggles bold even at the ends or
        // twice in a row.
        for (String part : text.split("\\*\\*", -1)) {
            if (!part.isEmpty())
                out.m_7220_(Component.m_237113_(part).m_130948_(bold
                        ? Style.f_131099_.m_131136_(true).m_178520_(0xFFFFFF) : Style.f_131099_));
            bold = !bold;
        }
        return out;
    }

    private int contentWidth() { return w - navW - 8 - 14; }

    private Entry currentEntry() { return current().chapters().get(chapter).entries().get(entry); }

    /**
     * Every selection is saved for this book, so reopening it returns here.
     */
    private void select(int c, int e) { chapter = c; entry = e; lastPlace.put(book, new int[]{c, e}); layoutNav(); layoutContent(); }

    /** Jump to any row of the table of contents, wherever in the books that row is. */
    private void go(int b, int c, int e) {
        if (b == book) { select(c, e); return; }
        // The other book opens at the chosen place.
        lastPlace.put(b, new int[]{c, e});
        Minecraft.m_91087_().m_91152_(new GuideScreen(b));
    }

    /** Step through the pages in order; the end of a chapter walks into the next, and the last wraps to the first. */
    private void step(int dir) {
        List<Chapter> chs = current().chapters();
        int c = chapter, e = entry + dir;
        // Going back from the first page lands on the last page of the previous chapter, wrapping
        // from the first chapter to the last.
        if (e < 0) { c = (c - 1 + chs.size()) % chs.size(); e = chs.get(c).entries().size() - 1; }
        else if (e >= chs.get(c).entries().size()) { c = (c + 1) % chs.size(); e = 0; }
        select(c, e);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        // Covers a failed load, an empty shelf and a stale index, all shown as the missing
        // message.
        if (books == null || books.isEmpty() || book >= books.size()) {
            g.m_280653_(f_96547_, Component.m_237115_("screen.shadowslave.guide.missing"), f_96543_ / 2, f_96544_ / 2, TEXT);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }
        Book bk = current();

        // The book's own spine first, then the paper over it.
        int spine = 0xFF000000 | bk.color();
        g.m_280509_(left - 3, top - 3, left + w + 3, top + h + 3, spine);
        g.m_280509_(left - 1, top - 1, left + w + 1, top + h + 1, BORDER);
        g.m_280509_(left, top, left + w, top + h, PANEL);

        // The table of contents.
        g.m_280509_(left, top, left + navW, top + h, NAV_BG);
        int listTop = top + 26, listBottom = top + h - 4;
        g.m_280588_(left, listTop, left + navW, listBottom);
        for (Row r : rows) {
            int y = listTop + r.y() - navScroll;
            // Rows wholly outside the list are skipped; the scissor clips the ones partly inside.
            if (y + r.h() < listTop || y > listBottom) continue;
            boolean hover = mouseX >= left && mouseX < left + navW && mouseY >= y && mouseY < y + r.h()
                    && mouseY >= listTop && mouseY < listBottom;
            boolean here = r.book() == book && r.chapter() == chapter;
            // No row is highlighted as selected during a search, since hits can come from other
            // books.
            if (r.entry() >= 0 && here && r.entry() == entry && query.isEmpty())
                g.m_280509_(left + 2, y, left + navW - 2, y + r.h(), SELECTED);
            else if (hover)
                g.m_280509_(left + 2, y, left + navW - 2, y + r.h(), HOVER);
            Chapter ch = books.get(r.book()).chapters().get(r.chapter());
            if (r.entry() < 0) {
                if (ch.child()) {
                    // A child chapter: an elbow line and a smaller icon.
                    g.m_280509_(left + 9, y - 2, left + 10, y + 7, 0x60B48CFF);
                    g.m_280509_(left + 9, y + 6, left + 14, y + 7, 0x60B48CFF);
                    g.m_280168_().m_85836_();
                    g.m_280168_().m_252880_(left + 15, y + 1, 0.0F);
                    g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
                    g.m_280480_(ch.icon(), 0, 0);
                    g.m_280168_().m_85849_();
                    g.m_280056_(f_96547_, clip(ch.title(), navW - 34), left + 30, y + 3, here ? TITLE : DIM, false);
                } else {
                    g.m_280480_(ch.icon(), left + 4, y + 1);
                    g.m_280056_(f_96547_, clip(ch.title(), navW - 28), left + 23, y + 5, here ? TITLE : TEXT, false);
                }
            } else if (query.isEmpty()) {
                // Pages of a child chapter are indented further.
                int ix = ch.child() ? 30 : 14;
                g.m_280056_(f_96547_, clip(ch.entries().get(r.entry()).title(), navW - ix - 6), left + ix, y + 2, r.entry() == entry && here ? 0xFFFFFF : DIM, false);
            } else {
                // A search hit shows its book (if not this one) and chapter above the page title.
                String where = (r.book() == book ? "" : books.get(r.book()).title().getString() + " › ") + ch.title();
                g.m_280056_(f_96547_, clip(where, navW - 12), left + 6, y + 1, r.book() == book ? DIM : 0xC0A060, false);
                g.m_280056_(f_96547_, clip(ch.entries().get(r.entry()).title(), navW - 16), left + 10, y + 10, TEXT, false);
            }
        }
        if (rows.isEmpty() && !query.isEmpty())
            g.m_280614_(f_96547_, Component.m_237115_("screen.shadowslave.guide.nothing"), left + 8, listTop + 4, DIM, false);
        g.m_280618_();
        if (navHeight > listBottom - listTop) { // scrollbar
            int view = listBottom - listTop;
            int barH = Math.max(12, view * view / navHeight);
            // Long arithmetic keeps the product from overflowing; max(1, …) guards the division
            // when the content is just the view's height.
            int barY = listTop + (int) ((long) (view - barH) * navScroll / Math.max(1, navHeight - view));
            g.m_280509_(left + navW - 3, barY, left + navW - 1, barY + barH, 0x80B48CFF);
        }

        // The page: a heading and the text under it.
        int cx = left + navW + 8;
        int cw = contentWidth();
        // The chapter's title above the page's own.
        g.m_280614_(f_96547_, Component.m_237113_(clip(current().chapters().get(chapter).title().toUpperCase(Locale.ROOT), cw - 56))
                .m_130940_(ChatFormatting.BOLD), cx, top + 6, DIM, false);
        g.m_280614_(f_96547_, Component.m_237113_(clip(currentEntry().title(), cw)).m_130940_(ChatFormatting.BOLD), cx, top + 19, TITLE, false);

        int textTop = top + 32, textBottom = top + h - 24;
        g.m_280588_(cx, textTop, cx + cw + 12, textBottom);
        int y = textTop - contentScroll;
        for (Line l : lines) {
            if (y + 10 >= textTop && y <= textBottom) {
                if (l.bullet()) g.m_280056_(f_96547_, "•", cx + 1, y, TITLE, false);
                g.m_280649_(f_96547_, l.text(), cx + l.x(), y, l.color(), false);
            }
            y += 10 + l.gap();
        }
        g.m_280618_();
        if (contentHeight > textBottom - textTop) {
            int view = textBottom - textTop;
            int barH = Math.max(12, view * view / contentHeight);
            int barY = textTop + (int) ((long) (view - barH) * contentScroll / Math.max(1, contentHeight - view));
            g.m_280509_(left + w - 5, textTop, left + w - 3, textBottom, 0x30FFFFFF);
            g.m_280509_(left + w - 5, barY, left + w - 3, barY + barH, 0xFF8A72B0);
        }

        // This page's number among all the pages of the book.
        int total = 0, at = 0;
        List<Chapter> chs = current().chapters();
        // Page number counts across the whole book; for chapters of 3 and 4 pages, page 2 of the
        // second chapter reads "5 / 7".
        for (int i = 0; i < chs.size(); i++) { if (i == chapter) at = total + entry + 1; total += chs.get(i).entries().size(); }
        g.m_280653_(f_96547_, Component.m_237113_(at + " / " + total), cx + cw / 2, top + h - 16, DIM);

        // The book's title above the panel, if there is room.
        if (top >= 12)
            g.m_280653_(f_96547_, bk.title().m_6881_().m_130940_(ChatFormatting.ITALIC), f_96543_ / 2, top - 12, DIM);

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private String clip(String s, int width) {
        if (f_96547_.m_92895_(s) <= width) return s;
        // The ellipsis width is reserved first, and a width smaller than that gives just "...".
        return f_96547_.m_92834_(s, Math.max(0, width - f_96547_.m_92895_("..."))) + "...";
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        if (books == null || books.isEmpty()) return false;
        int listTop = top + 26, listBottom = top + h - 4;
        if (mouseX >= left && mouseX < left + navW && mouseY >= listTop && mouseY < listBottom) {
            for (Row r : rows) {
                int y = listTop + r.y() - navScroll;
                if (mouseY >= y && mouseY < y + r.h()) {
                    // A chapter row has entry -1, which opens its first page.
                    go(r.book(), r.chapter(), Math.max(0, r.entry()));
                    playClick();
                    return true;
                }
            }
        }
        return false;
    }

    private void playClick() {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_11713_, 1.0F));
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (books == null || books.isEmpty()) return false;
        if (mouseX < left + navW) {
            // These view heights are the visible list and text areas, top+26 to top+h-4 and top+32
            // to top+h-24.
            int view = h - 30;
            navScroll = clamp(navScroll - (int) (delta * 18), 0, Math.max(0, navHeight - view));
        } else {
            int view = h - 56;
            contentScroll = clamp(contentScroll - (int) (delta * 20), 0, Math.max(0, contentHeight - view));
        }
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (search != null && search.m_93696_()) {
            // Enter opens the top hit.
            if ((key == 257 || key == 335) && !rows.isEmpty() && !query.isEmpty()) {
                Row r = rows.get(0);
                search.m_93692_(false);
                go(r.book(), r.chapter(), Math.max(0, r.entry()));
                return true;
            }
            // Every key but ESC goes to the search box.
            if (key != 256) return super.m_7933_(key, scan, modifiers);
        }
        if (books == null || books.isEmpty()) return super.m_7933_(key, scan, modifiers);
        if (key == 262 || key == 267) { step(1);  return true; } // right / page-down
        if (key == 263 || key == 266) { step(-1); return true; } // left  / page-up
        if (key == 264) { contentScroll = clamp(contentScroll + 20, 0, Math.max(0, contentHeight - (h - 56))); return true; } // down
        if (key == 265) { contentScroll = clamp(contentScroll - 20, 0, Math.max(0, contentHeight - (h - 56))); return true; } // up
        // Backspace goes back to the shelf.
        if (key == 259) {
            Minecraft.m_91087_().m_91152_(new GuideShelfScreen());
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    @Override
    public boolean m_7043_() { return false; }
}
