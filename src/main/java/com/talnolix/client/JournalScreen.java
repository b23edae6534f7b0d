/*
 * Builds and draws the journal entirely from a server-sent CompoundTag held in the static state
 * field. Each init pass lays out the panel, adds one button per Tab, then fills rows (the left
 * list) and lines (the wrapped right-hand detail) from the current tab's data, and finally adds
 * action buttons for the selected entry. Tab switches, row clicks and new snapshots from onState
 * all rebuild the widgets, which runs init again, so layout, lists and buttons are always
 * regenerated together. Static fields (state, tab, selected, openNextTick) outlive each screen
 * object, so reopening shows the last tab, the last selection and the cached data. Action buttons
 * only send JournalActionPacket requests; the view changes when the server answers with a new
 * snapshot.
 */
package com.talnolix.client;

import com.talnolix.creature.Research;
import com.talnolix.memory.MemoryDef;
import com.talnolix.network.JournalActionPacket;
import com.talnolix.network.ModNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The player's journal: tabs for the story, side and daily quests, the server
 * goal and the bestiary; a list of entries on the left, the selected entry's
 * detail on the right, and the action buttons under the panel.
 *
 * <p>All content comes from the state tag the server sends, so this class only
 * builds widgets and two scrolling line lists.
 */
public class JournalScreen extends Screen {

    /**
     * ARGB colours: the top byte is alpha, so PANEL is nearly opaque while ROW and ROW_SEL are
     * translucent overlays drawn over the panel fill.
     */
    private static final int PANEL = 0xF0201A2C;
    private static final int EDGE = 0xFF7A5FB0;
    private static final int ROW = 0x30FFFFFF;
    private static final int ROW_SEL = 0x607A5FB0;
    private static final int TITLE = 0xFFB48CFF;
    private static final int TEXT = 0xFFE6E0F2;
    private static final int DIM = 0xFF9A8AB0;
    private static final int GOLD = 0xFFF2D36B;
    private static final int GREEN = 0xFF8FE08F;
    private static final int RED = 0xFFE0605A;
    private static final int BAR = 0xFF3A2F50;
    /**
     * Pixel heights of one list row and one detail line; visibleRows and visibleLines divide the
     * pane heights by these, and mouse clicks map to rows by the same ROW_H.
     */
    private static final int ROW_H = 20;
    private static final int LINE_H = 10;

    /** The state currently shown; {@code null} while waiting for the first sync. */
    private static CompoundTag state;

    /** The journal's tabs, in the order they are laid out. */
    enum Tab {
        /** The story quests. */
        STORY("story"),
        /** The side quests. */
        QUESTS("quests"),
        /** The daily quests. */
        DAILY("daily"),
        /** The goal the whole server works on together. */
        SERVER("server"),
        /** The creatures researched through kills. */
        BESTIARY("bestiary");

        /**
         * Suffix of this tab's button translation key.
         */
        final String key;

        Tab(String key) {
            this.key = key;
        }
    }

    /**
     * The open tab; static, so a new screen opens on the last tab used. Init forces it to BESTIARY
     * when a synced state has quests disabled.
     */
    private static Tab tab = Tab.STORY;

    /** The selected entry id per tab — opening a tab shows where you left it. */
    private static final String[] selected = new String[Tab.values().length];

    /** Set by {@link #openSoon()}; consumed on the next client tick that has a
     *  player and no other screen open. */
    private static boolean openNextTick;

    // ---- computed layout & content ----

    private int left;
    /**
     * Panel origin and size, recomputed on every init from the window size.
     */
    private int top;
    private int w;
    private int h;

    /** The left list. */
    private int listX;
    /**
     * Set in init. listW is 0 on the server tab, which hides the list and turns off list clicks
     * and list scrolling.
     */
    private int listY;
    private int listW;
    private int listH;

    /** The right detail pane, scrolled with the mouse wheel over itself. */
    private int detailX;
    private int detailY;
    private int detailW;
    private int detailH;

    /**
     * Index of the first row and first detail line drawn, kept within 0..(size - visible) when
     * scrolled or refreshed. detailLines caches lines.size() after buildDetail.
     */
    private int listScroll;
    private int detailScroll;
    private int detailLines;

    /**
     * Both are refilled from state on each init. Rows mix headings with entries, so a row index is
     * not an entry index.
     */
    private final List<Row> rows = new ArrayList<>();
    private final List<Line> lines = new ArrayList<>();

    /**
     * One entry in the list. {@code tag} is the server's ready-to-read entry
     * tag; {@code null} marks a group heading (not selectable, label only).
     */
    private record Row(@Nullable CompoundTag tag, ItemStack icon, Component label, int color) {
    }

    /** One laid-out detail line: pre-wrapped (FormattedCharSequence) or a
     *  filled-progress bar the renderer draws itself. */
    private record Line(FormattedCharSequence text, int color, int indent, @Nullable Bar bar) {
    }

    /** A progress bar: the filled fraction (0..1) and its colour. */
    private record Bar(float frac, int color) {
    }

    public JournalScreen() {
        // The title is a translation key; render draws it centred at the top of the panel.
        super(Component.m_237115_("screen.shadowslave.journal.title"));
    }

    /** Opens the journal now. */
    public static void open() {
        // Replaces whatever screen is currently shown.
        Minecraft.m_91087_().m_91152_(new JournalScreen());
    }

    /** Ask for the journal to open on the next client tick with no other screen. */
    public static void openSoon() {
        openNextTick = true;
    }

    static void tick(Minecraft mc) {
        // If another screen is up or there is no player, the flag stays set and the check repeats
        // on the next call.
        if (openNextTick && mc.f_91080_ == null && mc.f_91074_ != null) {
            openNextTick = false;
            open();
        }
    }

    /** Drop the cached state. */
    static void forget() {
        // The next journal opened then shows the loading line and asks the server for state from
        // init.
        state = null;
    }

    /** Called when a snapshot arrives; refreshes a journal that is already
     *  open, or opens it if asked to. Refreshes keep the scroll position. */
    public static void onState(CompoundTag data, boolean open) {
        // Stored before touching any screen, so the refresh or a new screen's init reads the new
        // data. With another screen open, or open false, the data is only cached.
        state = data;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof JournalScreen screen) {
            screen.refresh();
        } else if (open && mc.f_91074_ != null) {
            mc.m_91152_(new JournalScreen());
        }
    }

    // ---- localisation helpers ----

    /** Parse a stored component JSON string for display; unparsable text is shown as is. */
    static Component text(String json) {
        // Null and empty strings become an empty component without reaching the parser.
        if (json == null || json.isEmpty()) {
            return Component.m_237119_();
        }

        // Any RuntimeException from the parser, such as malformed JSON, falls back to the raw
        // string as literal text; a null parse result becomes empty.
        try {
            Component c = Component.Serializer.m_130701_(json);
            return c == null ? Component.m_237119_() : c;
        } catch (RuntimeException e) {
            return Component.m_237113_(json);
        }
    }

    /** Clock text — {@code m:ss}, with {@code h:mm:ss} past an hour. */
    static String clock(long ticks) {
        // Ticks are counted at 20 per second and negatives are clamped to zero. Example: 75000
        // ticks is 3750 s, which is at least 3600, so it prints 1:02:30; 1500 ticks is 75 s and
        // prints 1:15.
        long s = Math.max(0, ticks) / 20;

        return s >= 3600
                ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format("%d:%02d", s / 60, s % 60);
    }

    private boolean questsOn() {
        // False before the first sync, which leaves only the bestiary tab button active.
        return state != null && state.m_128471_("enabled");
    }

    // ---- lifecycle ----

    @Override
    protected void m_7856_() {
        // The panel fits the window with an 8-pixel margin on each side, is capped at 380 by 236,
        // and is centred. Example: a 300-pixel-wide window gives w=284 and left=8.
        this.w = Math.min(this.f_96543_ - 16, 380);
        this.h = Math.min(this.f_96544_ - 16, 236);
        this.left = (this.f_96543_ - this.w) / 2;
        this.top = (this.f_96544_ - this.h) / 2;

        // Only after a sync: quests being off forces the bestiary tab. Before a sync the last tab
        // is kept.
        if (state != null && !questsOn()) {
            tab = Tab.BESTIARY;
        }

        // Five equal slots across the panel, less 6 pixels of padding on each side; each button is
        // 2 pixels narrower than its slot to leave a gap. With w=380, tabW is 73.
        int tabW = (this.w - 12) / Tab.values().length;

        for (Tab t : Tab.values()) {
            Button b = Button.m_253074_(Component.m_237115_("screen.shadowslave.journal.tab." + t.key),
                            btn -> {
                                tab = t;
                                listScroll = 0;
                                detailScroll = 0;
                                this.m_232761_();
                            })
                    .m_252987_(this.left + 6 + t.ordinal() * tabW, this.top + 18, tabW - 2, 16)
                    .m_253136_();
            // The current tab's button is inactive to mark it as selected. Quest tabs stay
            // inactive unless quests are on.
            b.f_93623_ = t != tab && (t == Tab.BESTIARY || questsOn());
            this.m_142416_(b);
        }

        this.listX = this.left + 6;
        this.listY = this.top + 40;
        // The server tab has no list; the goal detail fills the whole pane.
        this.listW = tab == Tab.SERVER ? 0 : Math.min(130, w * 2 / 5);
        // The list takes the panel height less the 40-pixel header and 8 pixels at the bottom. The
        // detail pane is 26 pixels shorter, leaving a strip for the action buttons.
        this.listH = this.h - 48;
        this.detailX = tab == Tab.SERVER ? this.left + 8 : this.listX + this.listW + 8;
        this.detailY = this.listY + 2;
        // The detail runs from detailX to 8 pixels inside the right edge, so on the server tab it
        // spans nearly the whole panel.
        this.detailW = this.left + this.w - 8 - this.detailX;
        this.detailH = this.listH - 26;

        // Order matters: buildDetail and addButtons both call selection(), which scans the rows
        // built first.
        this.buildRows();
        this.buildDetail();
        this.addButtons();

        // Data arrives over the network; ask if we have none yet.
        if (state == null) {
            ModNetwork.sendToServer(new JournalActionPacket(JournalActionPacket.Op.OPEN, ""));
        }
    }

    /** Rebuild the content and widgets in place while the screen is open. */
    private void refresh() {
        // After the rebuild, the old positions are clamped to the new content so a smaller
        // snapshot cannot leave the view past the end. Example: 30 rows with listH 188 give 9
        // visible rows, so listScroll is capped at 21.
        int keepList = this.listScroll;
        int keepDetail = this.detailScroll;
        this.m_232761_();
        this.listScroll = Math.min(keepList, Math.max(0, this.rows.size() - this.visibleRows()));
        this.detailScroll = Math.min(keepDetail, Math.max(0, this.detailLines - this.visibleLines()));
    }

    @Override
    public void m_274333_() {
        // Pairs with the null check in init: an opening that shows cached state also asks for a
        // fresh one, while an opening without state asks from init.
        super.m_274333_();
        // A cached state is shown right away; ask the server for a fresh one.
        if (state != null) {
            ModNetwork.sendToServer(new JournalActionPacket(JournalActionPacket.Op.OPEN, ""));
        }
    }

    private int visibleRows() {
        // At least one, so even a very short pane draws a row and clamps scrolling sensibly.
        return Math.max(1, this.listH / ROW_H);
    }

    private int visibleLines() {
        return Math.max(1, this.detailH / LINE_H);
    }

    /** The entry shown in the detail pane: the selected one, else the first. */
    @Nullable
    private CompoundTag selection() {
        // Headings (null tag) are skipped. The first entry is used when nothing is stored for this
        // tab, or when the stored id is no longer listed (a null id never matches). Returns null
        // when the tab has no entries.
        String id = selected[tab.ordinal()];
        CompoundTag first = null;

        for (Row r : this.rows) {
            if (r.tag == null) {
                continue;
            }

            if (first == null) {
                first = r.tag;
            }

            if (r.tag.m_128461_("id").equals(id)) {
                return r.tag;
            }
        }

        return first;
    }

    // ---- list building ----

    private void buildRows() {
        // Headings and entries are appended in display order; with no state the list stays empty.
        this.rows.clear();

        if (state == null) {
            return;
        }

        switch (tab) {
            case STORY -> {
                // Type 10 selects the compound elements of the list.
                for (Tag t : state.m_128437_("story", 10)) {
                    questRow((CompoundTag) t);
                }

                // Locked story quests appear only as a count in a trailing heading, not as
                // entries.
                int locked = state.m_128451_("story_locked");
                if (locked > 0) {
                    heading(Component.m_237110_("screen.shadowslave.journal.story_locked", locked));
                }
            }
            case QUESTS -> {
                List<CompoundTag> side = new ArrayList<>();
                for (Tag t : state.m_128437_("side", 10)) {
                    side.add((CompoundTag) t);
                }

                // Shows active against allowed side quests; the same two numbers decide in
                // addButtons whether Accept has room.
                heading(Component.m_237110_("screen.shadowslave.journal.side_count",
                        state.m_128451_("side_active"), state.m_128451_("side_max")));

                // Group by state: hand-ins first, then in-progress, offers, done.
                for (int s : new int[]{2, 1, 0, 3}) {
                    // Each pass takes the quests of one state, so every quest with state 0 to 3 is
                    // listed once; a quest with any other state is not listed.
                    for (CompoundTag q : side) {
                        if (q.m_128451_("state") == s) {
                            questRow(q);
                        }
                    }
                }

                // The empty note goes below the count heading.
                if (side.isEmpty()) {
                    heading(Component.m_237115_("screen.shadowslave.journal.side_none"));
                }
            }
            case DAILY -> {
                // The reset time arrives as a tick count and is formatted by clock.
                heading(Component.m_237110_("screen.shadowslave.journal.daily_reset",
                        clock(state.m_128454_("daily_reset"))));

                ListTag daily = state.m_128437_("daily", 10);

                for (Tag t : daily) {
                    questRow((CompoundTag) t);
                }

                if (daily.isEmpty()) {
                    heading(Component.m_237115_("screen.shadowslave.journal.daily_none"));
                }
            }
            case BESTIARY -> {
                List<CompoundTag> all = new ArrayList<>();
                for (Tag t : state.m_128437_("bestiary", 10)) {
                    all.add((CompoundTag) t);
                }

                // Known creatures first, locked last, each group alphabetical.
                all.sort(Comparator.comparingInt((CompoundTag c1) -> c1.m_128451_("level") == 0 ? 1 : 0)
                        .thenComparing(c1 -> creatureName(c1).getString()));

                // Known means a level above zero, matching the sort key; the heading reads known
                // out of total.
                long known = all.stream().filter(c -> c.m_128451_("level") > 0).count();
                heading(Component.m_237110_("screen.shadowslave.journal.bestiary_count", known, all.size()));

                // Unknown creatures get a fixed item instead of their egg, and creatureName hides
                // their identity.
                for (CompoundTag c : all) {
                    int level = c.m_128451_("level");
                    this.rows.add(new Row(c,
                            level > 0 ? egg(c.m_128461_("id")) : new ItemStack(Items.f_42517_),
                            creatureName(c), levelColor(level)));
                }
            }
            case SERVER -> {
                // The server tab has no list; its content is all detail.
            }
        }
    }

    private void heading(Component c) {
        // An empty stack makes render skip the icon and indent the label less. A null tag makes
        // the row unclickable and unhighlighted.
        this.rows.add(new Row(null, ItemStack.f_41583_, c, DIM));
    }

    private void questRow(CompoundTag q) {
        // State codes used throughout the screen, per the status keys in questDetail: 0 offered, 1
        // in progress, 2 ready to hand in, 3 done.
        int s = q.m_128451_("state");
        int color = switch (s) {
            case 2 -> GREEN; // hand-in ready
            case 0 -> GOLD;  // offer
            case 3 -> DIM;   // done
            default -> TEXT;
        };

        // An icon id that is absent, unregistered or resolves to air falls back to a fixed default
        // item.
        Item icon = q.m_128441_("icon") ? ForgeRegistries.ITEMS.getValue(new ResourceLocation(q.m_128461_("icon"))) : null;

        this.rows.add(new Row(q, new ItemStack(icon == null || icon == Items.f_41852_ ? Items.f_42614_ : icon),
                text(q.m_128461_("title")), color));
    }

    private static Component creatureName(CompoundTag c) {
        // Level 0 hides the name behind a generic key. Otherwise it shows the registered entity
        // name, or the raw id if the type is not registered.
        if (c.m_128451_("level") == 0) {
            return Component.m_237115_("screen.shadowslave.journal.unknown_creature");
        }

        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(c.m_128461_("id")));

        return type == null ? Component.m_237113_(c.m_128461_("id")) : type.m_20676_();
    }

    private static ItemStack egg(String id) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id));
        // Falls back to a fixed item when the type is unknown or has no spawn egg.
        SpawnEggItem egg = type == null ? null : ForgeSpawnEggItem.fromEntityType(type);

        return egg == null ? new ItemStack(Items.f_42500_) : new ItemStack(egg);
    }

    private static int levelColor(int level) {
        // Colour per research level; any other level, 4 and up or negative, is GOLD.
        return switch (level) {
            case 0 -> DIM;     // unknown
            case 1 -> TEXT;
            case 2 -> 0xFF7FD6F2;
            case 3 -> 0xFFC9A0FF;
            default -> GOLD;
        };
    }

    // ---- detail building ----

    private void buildDetail() {
        // Exactly one branch fills the pane. A null selection leaves it empty, except on the quest
        // tabs, which explain when quests are off.
        this.lines.clear();

        if (state == null) {
            add(Component.m_237115_("screen.shadowslave.journal.loading"), DIM, 0);
        } else if (tab == Tab.SERVER) {
            serverDetail();
        } else if (tab == Tab.BESTIARY) {
            CompoundTag c = selection();
            if (c != null) {
                creatureDetail(c);
            }
        } else {
            CompoundTag q = selection();
            if (q != null) {
                questDetail(q);
            } else if (!questsOn()) {
                add(Component.m_237115_("screen.shadowslave.journal.quests_off"), DIM, 0);
            }
        }

        // Cached for scroll clamping in refresh and in mouse scrolling.
        this.detailLines = this.lines.size();
    }

    private void add(Component c, int color, int indent) {
        // Wraps to the pane width less the indent, never narrower than 20 pixels, and adds one
        // Line per wrapped row so scrolling moves in whole lines.
        for (FormattedCharSequence s : this.f_96547_.m_92923_(c, Math.max(20, this.detailW - indent))) {
            this.lines.add(new Line(s, color, indent, null));
        }
    }

    private void gap() {
        // An empty line that takes up one LINE_H slot.
        this.lines.add(new Line(FormattedCharSequence.f_13691_, TEXT, 0, null));
    }

    /** A progress bar rendered as a line, with the fill in {@code color}. */
    private void bar(float frac, int color) {
        // The fraction is clamped to 0..1, so overshoot or negative progress still draws inside
        // the track; the empty text keeps it one line high.
        this.lines.add(new Line(FormattedCharSequence.f_13691_, color, 0,
                new Bar(Mth.m_14036_(frac, 0.0F, 1.0F), color)));
    }

    private void questDetail(CompoundTag q) {
        // The state drives both the status text and its colour: ready is green, offered is gold,
        // the rest are dim.
        int s = q.m_128451_("state");

        add(text(q.m_128461_("title")), GOLD, 0);

        Component status = Component.m_237115_("screen.shadowslave.journal.state."
                + switch (s) { case 0 -> "offered"; case 2 -> "ready"; case 3 -> "done"; default -> "active"; });
        add(status, s == 2 ? GREEN : s == 0 ? GOLD : DIM, 0);

        // The giver line appears only when a giver key is present; the name comes from giver_name,
        // and near switches to the nearby wording in green.
        if (q.m_128441_("giver")) {
            Component giver = text(q.m_128461_("giver_name"));
            boolean near = q.m_128471_("near");
            add(Component.m_237110_(near ? "screen.shadowslave.journal.giver_near" : "screen.shadowslave.journal.giver", giver),
                    near ? GREEN : DIM, 0);
        }

        gap();
        add(text(q.m_128461_("desc")), TEXT, 0);

        if (q.m_128441_("done")) {
            gap();
            add(text(q.m_128461_("done")).m_6881_().m_130940_(ChatFormatting.ITALIC), DIM, 0);
        }

        gap();
        add(Component.m_237115_("screen.shadowslave.journal.objectives"), TITLE, 0);

        for (Tag t : q.m_128437_("objectives", 10)) {
            CompoundTag o = (CompoundTag) t;
            int have = o.m_128451_("have");
            int need = o.m_128451_("need");
            // An objective is done once have reaches need, so a need of 0 is done at once. The
            // count suffix appears only when need exceeds 1, e.g. "3/5".
            boolean done = have >= need;

            MutableComponent line = Component.m_237113_(done ? "✔ " : "▫ ")
                    .m_7220_(text(o.m_128461_("text")));
            if (need > 1) {
                line.m_7220_(Component.m_237113_("  " + have + "/" + need));
            }

            add(line, done ? GREEN : TEXT, 4);
        }

        gap();
        add(Component.m_237110_("screen.shadowslave.journal.rewards", text(q.m_128461_("rewards"))), GOLD, 0);
    }

    private void creatureDetail(CompoundTag c) {
        int level = c.m_128451_("level");
        int kills = c.m_128451_("kills");
        int next = c.m_128451_("next");

        // The current tier; the next tier's name comes from level + 1 while kills are still
        // needed.
        Research.Level lv = Research.Level.byOrdinal(level);

        add(creatureName(c), levelColor(level), 0);
        add(Component.m_237110_("screen.shadowslave.journal.research",
                Component.m_237115_(lv.translationKey())), levelColor(level), 0);

        // next > 0 means another tier remains. Otherwise the creature is at the top tier and the
        // bar is drawn full.
        if (next > 0) {
            add(Component.m_237110_("screen.shadowslave.journal.kills_next",
                    kills, next, Component.m_237115_(Research.Level.byOrdinal(level + 1).translationKey())),
                    DIM, 0);

            // Progress within this research tier.
            int[] th = state.m_128465_("thresholds");
            // The bar starts at the current tier's threshold: thresholds[level-1], or 0 at level 0
            // or when the array is too short. Example: thresholds 1,5,15,40 at level 2 with 9
            // kills and next 15 give from=5 and a fill of 4/10. Math.max keeps the divisor at
            // least 1.
            int from = level == 0 || th.length < level ? 0 : th[level - 1];
            bar((float) (kills - from) / Math.max(1, next - from), levelColor(level + 1));
        } else {
            add(Component.m_237110_("screen.shadowslave.journal.kills", kills), DIM, 0);
            bar(1f, GOLD);
        }

        gap();

        // Unknown creatures stop here, after the progress bar and a hint.
        if (level == 0) {
            add(Component.m_237115_("screen.shadowslave.journal.unknown_hint"), DIM, 0);
            return;
        }

        add(Component.m_237110_("screen.shadowslave.journal.rank_class",
                Component.m_237115_("creature_rank.shadowslave." + c.m_128461_("rank")),
                Component.m_237115_("creature_class.shadowslave." + c.m_128461_("class"))), TEXT, 0);

        if (c.m_128471_("boss")) {
            add(Component.m_237115_("screen.shadowslave.journal.boss"), RED, 0);
        }

        gap();
        // Thresholds give the kill counts in the locked messages below, with fixed fallbacks of 5,
        // 15 and 40 when the array is too short.
        int[] th = state.m_128465_("thresholds");

        // Each section appears when its key is present in the tag; otherwise a locked line names
        // the kills needed to unlock it.
        if (c.m_128441_("drops")) {
            add(Component.m_237115_("screen.shadowslave.journal.drops"), TITLE, 0);
            // Type 8 selects string elements, each an item id; an unregistered id is shown as raw
            // text.
            for (Tag t : c.m_128437_("drops", 8)) {
                Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(t.m_7916_()));
                add(Component.m_237113_("▫ ").m_7220_(item == null ? Component.m_237113_(t.m_7916_()) : item.m_41466_()),
                        TEXT, 4);
            }

            if (c.m_128454_("coins") > 0) {
                add(Component.m_237113_("▫ ").m_7220_(Component.m_237110_("screen.shadowslave.journal.coins", c.m_128454_("coins"))),
                        TEXT, 4);
            }

            // Ichor is stored as a fraction and shown as a percentage through trim.
            if (c.m_128441_("ichor")) {
                add(Component.m_237113_("▫ ").m_7220_(Component.m_237110_("screen.shadowslave.journal.ichor",
                        trim(c.m_128457_("ichor") * 100f))), 0xFFF2C14E, 4);
            }
        } else {
            add(Component.m_237110_("screen.shadowslave.journal.locked.drops",
                    th.length > 1 ? th[1] : 5), DIM, 0);
        }

        gap();

        if (c.m_128441_("memories")) {
            add(Component.m_237115_("screen.shadowslave.journal.memories"), TITLE, 0);

            // A present but empty list shows a "none" line instead of entries; the echo line
            // follows either way.
            ListTag mems = c.m_128437_("memories", 10);
            if (mems.isEmpty()) {
                add(Component.m_237115_("screen.shadowslave.journal.memories_none"), DIM, 4);
            }

            for (Tag t : mems) {
                CompoundTag m = (CompoundTag) t;
                // The chance is a fraction shown as a percentage, e.g. 0.125 becomes " (12.5%)".
                MutableComponent line = Component.m_237113_("▫ ")
                        .m_7220_(Component.m_237115_(MemoryDef.nameKey(new ResourceLocation(m.m_128461_("id")))))
                        .m_7220_(Component.m_237113_(String.format(" (%s%%)", trim(m.m_128457_("chance") * 100f))));

                // An optional condition adds a translated suffix chosen by the condition string.
                if (m.m_128441_("condition")) {
                    line.m_130946_(" ").m_7220_(Component.m_237115_("screen.shadowslave.journal.condition."
                            + m.m_128461_("condition")));
                }

                add(line, 0xFFC9A0FF, 4);
            }

            add(Component.m_237115_(c.m_128471_("echo") ? "screen.shadowslave.journal.echo"
                            : "screen.shadowslave.journal.no_echo"),
                    c.m_128471_("echo") ? 0xFF7FD6F2 : DIM, 0);
        } else {
            add(Component.m_237110_("screen.shadowslave.journal.locked.memories",
                    th.length > 2 ? th[2] : 15), DIM, 0);
        }

        gap();

        if (c.m_128441_("bonus")) {
            add(Component.m_237110_("screen.shadowslave.journal.mastered", c.m_128451_("bonus")), GOLD, 0);
        } else {
            add(Component.m_237110_("screen.shadowslave.journal.locked.mastery",
                    th.length > 3 ? th[3] : 40), DIM, 0);
        }
    }

    private static String trim(float f) {
        // Whole numbers print without decimals and others with one: 25.0 gives "25", 12.5 gives
        // "12.5".
        return f == Math.round(f) ? Integer.toString(Math.round(f)) : String.format("%.1f", f);
    }

    /** The server-wide goal — the shared number climbing toward the target. */
    private void serverDetail() {
        // A missing goal tag reads as empty, so enabled is false and the off message shows.
        CompoundTag g = state.m_128469_("goal");

        if (!g.m_128471_("enabled")) {
            add(Component.m_237115_("screen.shadowslave.journal.goal_off"), DIM, 0);
        } else if (g.m_128441_("active")) {
            CompoundTag a = g.m_128469_("active");

            add(text(a.m_128461_("title")), 0xFFFF9F5A, 0);
            add(Component.m_237110_("screen.shadowslave.journal.goal_ends",
                    clock(a.m_128454_("ends_in"))), DIM, 0);

            gap();
            add(text(a.m_128461_("desc")), TEXT, 0);

            gap();
            long p = a.m_128454_("progress");
            // The target is at least 1 to avoid division by zero, and bar clamps any overshoot.
            // Example: 2,500 of 10,000 fills a quarter of the track. %,d adds thousands
            // separators.
            long t = Math.max(1, a.m_128454_("target"));

            add(Component.m_237110_("screen.shadowslave.journal.goal_progress",
                    text(a.m_128461_("objective")), String.format("%,d", p), String.format("%,d", t)), TEXT, 0);
            bar((float) p / t, 0xFFFF9F5A);

            add(Component.m_237110_("screen.shadowslave.journal.goal_mine", String.format("%,d", a.m_128454_("mine")), a.m_128451_("helpers")),
                    a.m_128454_("mine") > 0 ? GREEN : DIM, 0);

            gap();
            add(Component.m_237110_("screen.shadowslave.journal.goal_rewards", text(a.m_128461_("rewards"))), GOLD, 0);
        } else {
            add(Component.m_237115_("screen.shadowslave.journal.goal_none"), TEXT, 0);
            if (g.m_128441_("next_in")) {
                add(Component.m_237110_("screen.shadowslave.journal.goal_next",
                        clock(g.m_128454_("next_in"))), DIM, 0);
            }
        }

        // The last goal's outcome shows after whichever branch ran above, even when goals are off.
        if (g.m_128441_("last")) {
            CompoundTag l = g.m_128469_("last");

            gap();
            add(Component.m_237110_(l.m_128471_("reached") ? "screen.shadowslave.journal.goal_last_reached"
                            : "screen.shadowslave.journal.goal_last_failed",
                    text(l.m_128461_("title")), String.format("%,d", l.m_128454_("progress")),
                    String.format("%,d", l.m_128454_("target")), l.m_128451_("helpers")), DIM, 0);
        }
    }

    // ---- action buttons ----

    private void addButtons() {
        // No buttons appear before the first sync.
        if (state == null) {
            return;
        }

        // Buttons sit 26 pixels above the panel bottom, in the strip left free under the detail
        // pane.
        int y = this.top + this.h - 26;
        List<Button> buttons = new ArrayList<>();

        if (tab == Tab.SERVER) {
            // Server goal: track/untrack is the only action.
            CompoundTag g = state.m_128469_("goal");
            if (g.m_128441_("active")) {
                boolean tracked = g.m_128471_("tracked");
                buttons.add(action(tracked ? "untrack" : "track",
                        JournalActionPacket.Op.TRACK, "goal", true, null));
            }
        } else if (tab == Tab.BESTIARY) {
            // The bestiary is read-only.
        } else {
            CompoundTag q = selection();

            if (q != null) {
                String id = q.m_128461_("id");
                int s = q.m_128451_("state");
                String type = q.m_128461_("type");
                boolean near = q.m_128471_("near");

                // Tracking is offered only for quests in progress or ready.
                if (s == 1 || s == 2) {
                    buttons.add(action(q.m_128471_("tracked") ? "untrack" : "track",
                            JournalActionPacket.Op.TRACK, id, true, null));
                }

                if (type.equals("side")) {
                    Component giver = text(q.m_128461_("giver_name"));
                    if (s == 0) {
                        // Accept is active only near the giver with a free side slot. The tooltip
                        // names the first failing reason, checking distance before a full log.
                        boolean room = state.m_128451_("side_active") < state.m_128451_("side_max");

                        buttons.add(action("accept", JournalActionPacket.Op.ACCEPT, id, near && room,
                                !near ? Component.m_237110_("screen.shadowslave.journal.go_to", giver)
                                        : !room ? Component.m_237115_("screen.shadowslave.journal.full") : null));
                    } else if (s == 1 || s == 2) {
                        // Hand-in needs state 2 and being near, and the tooltip checks not-yet
                        // before distance. Abandon is always active, with a warning tooltip.
                        buttons.add(action("hand_in", JournalActionPacket.Op.TURN_IN, id, s == 2 && near,
                                s != 2 ? Component.m_237115_("screen.shadowslave.journal.not_yet")
                                        : !near ? Component.m_237110_("screen.shadowslave.journal.go_to", giver) : null));

                        buttons.add(action("abandon", JournalActionPacket.Op.ABANDON, id, true,
                                Component.m_237115_("screen.shadowslave.journal.abandon_tip")));
                    }
                } else if (type.equals("daily") && (s == 1 || s == 2)) {
                    // Daily claims need no giver, only state 2.
                    buttons.add(action("claim", JournalActionPacket.Op.TURN_IN, id, s == 2,
                            s != 2 ? Component.m_237115_("screen.shadowslave.journal.not_yet") : null));
                }
            }
        }

        int bw = 64;
        // Right-aligns the row: each button takes 64 pixels plus a 4-pixel gap, and adding 4 back
        // drops the trailing gap. Example: w=380, left=0 and two buttons start x at
        // 380-8-136+4=240, so the second ends at 372.
        int x = this.left + this.w - 8 - buttons.size() * (bw + 4) + 4;

        for (Button b : buttons) {
            b.m_252865_(x);
            b.m_253211_(y);
            b.m_93674_(bw);
            this.m_142416_(b);
            x += bw + 4;
        }
    }

    private Button action(String key, JournalActionPacket.Op op, String id, boolean active, @Nullable Component tip) {
        // Built at the origin with a fixed size; addButtons positions each one afterwards. A click
        // only sends the op and id, and the screen updates when the next state arrives.
        Button b = Button.m_253074_(Component.m_237115_("screen.shadowslave.journal.button." + key),
                        btn -> ModNetwork.sendToServer(new JournalActionPacket(op, id)))
                .m_252987_(0, 0, 64, 18).m_253136_();
        b.f_93623_ = active;

        if (tip != null) {
            b.m_257544_(Tooltip.m_257550_(tip));
        }

        return b;
    }

    // ---- input ----

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // The hit test covers only the list area and is skipped while the list is hidden.
        if (this.listW > 0 && mx >= this.listX && mx < this.listX + this.listW
                && my >= this.listY && my < this.listY + this.listH) {
            // The row index comes from the pixel offset plus the scroll. Example: listY 40, a
            // click at y 87 and listScroll 3 give 3 + 47/20 = 5.
            int i = this.listScroll + (int) ((my - this.listY) / ROW_H);

            // Heading rows and clicks past the last row fall through to normal widget handling.
            if (i >= 0 && i < this.rows.size() && this.rows.get(i).tag != null) {
                // Storing the id and then rebuilding makes selection(), the detail and the buttons
                // follow the clicked entry.
                selected[tab.ordinal()] = this.rows.get(i).tag.m_128461_("id");
                this.detailScroll = 0;
                // Keep the list scroll position across the rebuild.
                int keep = this.listScroll;
                this.m_232761_();
                this.listScroll = keep;
                return true;
            }
        }

        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Anything left of the list's right edge scrolls the list one row per notch; everything to
        // the right scrolls the detail three lines per notch. Only the sign of delta counts, and
        // the event is always consumed.
        if (this.listW > 0 && mx < this.listX + this.listW) {
            this.listScroll = Mth.m_14045_(this.listScroll - (int) Math.signum(delta), 0,
                    Math.max(0, this.rows.size() - this.visibleRows()));
        } else {
            this.detailScroll = Mth.m_14045_(this.detailScroll - (int) Math.signum(delta) * 3, 0,
                    Math.max(0, this.detailLines - this.visibleLines()));
        }

        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // The journal key also closes the journal.
        if (KeyBindings.JOURNAL.m_90832_(key, scan)) {
            // Closes the screen, just as the journal key opens it.
            this.m_7379_();
            return true;
        }

        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_7043_() {
        // The screen does not pause the game while open.
        return false;
    }

    // ---- rendering ----

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Background first, then the panel fill and its four 1-pixel edges.
        this.m_280273_(g);

        g.m_280509_(this.left, this.top, this.left + this.w, this.top + this.h, PANEL);
        g.m_280509_(this.left, this.top, this.left + this.w, this.top + 1, EDGE);
        g.m_280509_(this.left, this.top + this.h - 1, this.left + this.w, this.top + this.h, EDGE);
        g.m_280509_(this.left, this.top, this.left + 1, this.top + this.h, EDGE);
        g.m_280509_(this.left + this.w - 1, this.top, this.left + this.w, this.top + this.h, EDGE);

        g.m_280653_(this.f_96547_, this.f_96539_, this.left + this.w / 2, this.top + 6, TITLE);

        // List.
        if (this.listW > 0) {
            // A 1-pixel divider between the list and the detail pane.
            g.m_280509_(this.listX + this.listW + 3, this.listY, this.listX + this.listW + 4,
                    this.listY + this.listH, EDGE);

            String sel = selected[tab.ordinal()];
            CompoundTag current = selection();

            int vis = this.visibleRows();
            for (int i = 0; i < vis && this.listScroll + i < this.rows.size(); i++) {
                Row r = this.rows.get(this.listScroll + i);
                int ry = this.listY + i * ROW_H;
                // The selected row is matched by identity with the tag returned by selection(), so
                // only that exact row is highlighted even if ids repeat.
                boolean isSel = r.tag != null && current != null && r.tag == current;

                if (r.tag != null) {
                    // Only entry rows get a background. The hover test stops one pixel short of
                    // the next row, matching the drawn gap.
                    boolean hover = mouseX >= this.listX && mouseX < this.listX + this.listW
                            && mouseY >= ry && mouseY < ry + ROW_H - 1;
                    g.m_280509_(this.listX, ry, this.listX + this.listW, ry + ROW_H - 1,
                            isSel ? ROW_SEL : hover ? ROW : 0x18FFFFFF);
                }

                int tx = this.listX + 3;
                // Rows with an icon shift the label right past the 16-pixel item.
                if (!r.icon.m_41619_()) {
                    g.m_280480_(r.icon, this.listX + 2, ry + 1);
                    tx = this.listX + 21;
                }

                List<FormattedCharSequence> label = this.f_96547_.m_92923_(r.label, this.listX + this.listW - tx - 2);
                // Entry labels that wrap show their first two lines; headings and single-line
                // labels draw one line near mid-row.
                if (label.size() > 1 && r.tag != null) {
                    g.m_280649_(this.f_96547_, label.get(0), tx, ry + 1, r.color, false);
                    g.m_280649_(this.f_96547_, label.get(1), tx, ry + 10, r.color, false);
                } else if (!label.isEmpty()) {
                    g.m_280649_(this.f_96547_, label.get(0), tx, ry + 6, r.color, false);
                }
            }

            // A scrollbar appears only when the rows overflow the visible count.
            if (this.rows.size() > vis) {
                scrollbar(g, this.listX + this.listW, this.listY, this.listH, this.listScroll,
                        this.rows.size(), vis);
            }

            // Remember the default selection once there is one.
            if (sel == null && current != null) {
                // This runs during render, after the detail and buttons were built from the same
                // fallback, so later snapshots keep this entry selected instead of falling back
                // again.
                selected[tab.ordinal()] = current.m_128461_("id");
            }
        }

        // Detail.
        int vis = this.visibleLines();
        for (int i = 0; i < vis && this.detailScroll + i < this.lines.size(); i++) {
            Line l = this.lines.get(this.detailScroll + i);
            int ly = this.detailY + i * LINE_H;

            if (l.bar != null) {
                // The track spans the pane less 6 pixels, leaving room for the detail scrollbar;
                // the fill covers frac of that width.
                g.m_280509_(this.detailX, ly + 2, this.detailX + this.detailW - 6, ly + 7, BAR);
                g.m_280509_(this.detailX, ly + 2,
                        this.detailX + Math.round((this.detailW - 6) * l.bar.frac), ly + 7, l.bar.color);
            } else {
                g.m_280649_(this.f_96547_, l.text, this.detailX + l.indent, ly, l.color, false);
            }
        }

        if (this.lines.size() > vis) {
            scrollbar(g, this.left + this.w - 6, this.detailY, this.detailH, this.detailScroll,
                    this.lines.size(), vis);
        }

        // Super draws the widgets last, on top of the panel.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private static void scrollbar(GuiGraphics g, int x, int y, int height, int scroll, int total, int visible) {
        // Thumb height is proportional to visible/total but at least 8 pixels; its position maps
        // scroll 0..total-visible onto the track. Example: height 188 with 30 rows and 9 visible
        // gives a 56-pixel thumb, which at scroll 21 sits at y+132.
        int barH = Math.max(8, height * visible / total);
        int barY = y + (height - barH) * scroll / Math.max(1, total - visible);

        g.m_280509_(x, y, x + 2, y + height, 0x40FFFFFF);
        g.m_280509_(x, barY, x + 2, barY + barH, EDGE);
    }
}
