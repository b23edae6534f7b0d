/*
 * Renders a scrollable stats panel from the snapshot cached in ClientStatState and asks the server
 * for a fresh one on setup and every 20 ticks after that. Each frame and each click rebuild the
 * same flat row list from the snapshot with rows(), so the heights from height() place rows for
 * drawing and also locate them for click hit-testing. The static OPEN set holds the keys of
 * unfolded rows, and both rendering and clicks read it. The layout fields are set in the setup
 * method, and render, click and scroll all depend on them.
 */
package com.talnolix.client;

import com.talnolix.network.ModNetwork;
import com.talnolix.network.StatRequestPacket;
import com.talnolix.stats.StatCategory;
import com.talnolix.stats.StatSnapshot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * The stats window. An inventory-style panel: the player portrait and header figures fixed at
 * the top, the data scrolling beneath; clicking a STAT row with contributions unfolds it
 * into source lines. An Attributes button opens the soul attributes screen, and a Done
 * button closes the window. Rows that can explain themselves carry a category-coloured tooltip,
 * header figures that do not fit are cut off with an ellipsis, and a hovered unfoldable stat row
 * lights up.
 */
public class StatWindowScreen extends Screen {

    /**
     * LINE is the base row height and also the unit for a scroll step; HEADER_H is the height of
     * the fixed band above the scrolling view.
     */
    private static final int LINE = 11, HEADER_H = 74;

    private static final int TITLE    = 0xB48CFF;
    private static final int SECTION  = 0xE0C080;
    private static final int LABEL    = 0x9A8AB0;
    private static final int VALUE    = 0xF2D46B;
    private static final int TOTAL    = 0xFFFFFF;
    private static final int DIM      = 0x6E6480;
    /**
     * Fill colours carry alpha in the top byte, while the text colours above are plain RGB.
     */
    private static final int PANEL    = 0xE00E0B14;
    private static final int FRAME    = 0xFF4A3A66;
    private static final int FRAME_LIGHT = 0xFF8A72B0;
    private static final int HEADER   = 0x60201830;
    private static final int RULE     = 0x50E0C080;
    private static final int HOVER    = 0x20FFFFFF;

    /**
     * Kind chooses both a row's height and its layout in drawRow; only STAT rows that carry a key
     * can be unfolded.
     */
    private enum Kind { SECTION, PAIR, STAT, SOURCE, PLAIN, NOTE }

    /**
     * Only PAIR rows use left2 and right2, for a second column. key names the unfoldable group: a
     * STAT row and the SOURCE rows beneath it share one key.
     */
    private record Row(Kind kind, Component left, String right, int leftColor, int rightColor,
            @Nullable Component tooltip, @Nullable String key,
            @Nullable Component left2, String right2) {
        Row(Kind kind, Component left, String right, int leftColor, int rightColor,
                @Nullable Component tooltip, @Nullable String key) {
            // Single-column rows get a null second label and an empty second value.
            this(kind, left, right, leftColor, rightColor, tooltip, key, null, "");
        }
    }

    @Nullable private final Screen parent;
    /**
     * Computed in the setup method; viewTop and viewBottom bound the scrolling viewport beneath
     * the header.
     */
    private int left, panelW, top, bottom, viewTop, viewBottom;
    /**
     * Pixel offset into the row list, kept between 0 and contentHeight minus the viewport height.
     */
    private double scroll = 0;
    /**
     * Recomputed on every render that has a snapshot, so a scroll before the first such render
     * clamps to 0.
     */
    private int contentHeight = 0;
    private int ticks = 0;
    /**
     * Static, so unfolded rows stay unfolded across instances of the screen; keys are prefixed
     * "s:" or "b:" so a stat and a bonus with the same name do not share state.
     */
    private static final Set<String> OPEN = new HashSet<>();

    public StatWindowScreen(@Nullable Screen parent) {
        super(Component.m_237115_("screen.shadowslave.stats.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // On a 400-wide screen panelW is 250 and left is 75; on a 200-wide screen panelW drops to
        // 176.
        panelW = Math.min(250, f_96543_ - 24);
        left = (f_96543_ - panelW) / 2;
        top = 6;
        bottom = f_96544_ - 30;
        viewTop = top + HEADER_H + 4;
        viewBottom = bottom - 2;

        // With panelW 250, (250 - 8) / 2 is 121, so each button is capped at 110 and the two sit 8
        // px apart around the centre.
        int bw = Math.min(110, (panelW - 8) / 2);
        m_142416_(Button.m_253074_(Component.m_237115_("screen.shadowslave.stats.attributes_button"),
                b -> Minecraft.m_91087_().m_91152_(new SoulAttributesScreen(this)))
                .m_252987_(f_96543_ / 2 - bw - 4, f_96544_ - 25, bw, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_())
                .m_252987_(f_96543_ / 2 + 4, f_96544_ - 25, bw, 20).m_253136_());
        // Requests data immediately so the loading text is replaced as soon as the server answers.
        ModNetwork.sendToServer(new StatRequestPacket());
    }

    @Override
    public void m_86600_() {
        // Pre-incrementing means the first periodic request goes out on the 20th tick, not the
        // first.
        if (++ticks % 20 == 0) ModNetwork.sendToServer(new StatRequestPacket());
    }

    private List<Row> rows(StatSnapshot s) {
        List<Row> rows = new ArrayList<>();

        List<StatSnapshot.Line> soul = s.soul();
        if (soul.size() > 1) {
            rows.add(section("soul"));
            for (int i = 1; i < soul.size(); i += 2) {
                StatSnapshot.Line a = soul.get(i);
                StatSnapshot.Line b = i + 1 < soul.size() ? soul.get(i + 1) : null;
                rows.add(new Row(Kind.PAIR, a.label(), a.value().getString(), LABEL, VALUE, a.detail(), null,
                        b == null ? null : b.label(), b == null ? "" : b.value().getString()));
            }
        }

        rows.add(section("attributes"));
        for (StatSnapshot.Stat stat : s.stats()) {
            // A stat with no sources is drawn dim and gets no tooltip and no key, so it cannot be
            // unfolded.
            boolean any = !stat.sources().isEmpty();
            String key = "s:" + stat.name().getString();
            rows.add(new Row(Kind.STAT, stat.name(), stat.total(), any ? TOTAL : DIM, any ? TOTAL : DIM,
                    any ? summary(stat.base(), stat.sources()) : null, any ? key : null));
            // An unfolded stat lists its base value first, then each source, all tagged with the
            // stat's key.
            if (any && OPEN.contains(key)) {
                rows.add(new Row(Kind.SOURCE, Component.m_237115_("screen.shadowslave.stats.base"), stat.base(),
                        StatCategory.BASE.color, StatCategory.BASE.color, null, key));
                for (StatSnapshot.Source src : stat.sources()) rows.add(source(src, key));
            }
        }

        // The bonuses section disappears when there are no bonuses, while the active section
        // always shows, with a note when empty.
        if (!s.bonuses().isEmpty()) {
            rows.add(section("bonuses"));
            for (StatSnapshot.Bonus b : s.bonuses()) {
                String key = "b:" + b.name().getString();
                boolean any = !b.sources().isEmpty();
                rows.add(new Row(Kind.STAT, b.name(), b.total(), TOTAL, TOTAL,
                        any ? summary(null, b.sources()) : null, any ? key : null));
                if (any && OPEN.contains(key)) {
                    for (StatSnapshot.Source src : b.sources()) rows.add(source(src, key));
                }
            }
        }

        rows.add(section("active"));
        if (s.active().isEmpty()) rows.add(new Row(Kind.NOTE,
                Component.m_237115_("screen.shadowslave.stats.nothing_active"), "", DIM, DIM, null, null));
        for (StatSnapshot.Source src : s.active()) {
            rows.add(new Row(Kind.PLAIN, src.label(), src.value(), src.category().color, VALUE, tooltip(src), null));
        }
        return rows;
    }

    // ------------------------------------------------------------------ hover text

    private static Component summary(@Nullable String base, List<StatSnapshot.Source> sources) {
        // The tooltip lists the base if one is given, then each source in its category colour, and
        // always ends with the click-to-unfold hint on its own line.
        MutableComponent out = Component.m_237119_();
        if (base != null) out.m_7220_(Component.m_237115_("screen.shadowslave.stats.base")
                .m_130946_(": " + base));
        for (StatSnapshot.Source src : sources) {
            // A newline is added only once something has been appended, so a summary without a
            // base does not start with a blank line.
            if (!out.m_7360_().isEmpty()) out.m_130946_("\n");
            out.m_7220_(src.label().m_6881_().m_130938_(st -> st.m_178520_(src.category().color)))
               .m_130946_(": " + src.value());
        }
        out.m_130946_("\n").m_7220_(Component.m_237115_("screen.shadowslave.stats.click_unfold")
                .m_130938_(st -> st.m_178520_(DIM)));
        return out;
    }

    private static Row section(String key) {
        return new Row(Kind.SECTION, Component.m_237115_("screen.shadowslave.stats.section." + key),
                "", SECTION, SECTION, null, null);
    }

    private static Row source(StatSnapshot.Source src, String key) {
        // Values that start with "-" or "×0", such as "-5" or "×0.8", are drawn red; all others
        // use VALUE.
        return new Row(Kind.SOURCE, src.label(), src.value(), src.category().color,
                (src.value().startsWith("-") || src.value().startsWith("×0")) ? 0xFF7070 : VALUE,
                tooltip(src), key);
    }

    private static Component tooltip(StatSnapshot.Source src) {
        Component cat = Component.m_237115_(src.category().translationKey())
                .m_130938_(s -> s.m_178520_(src.category().color));
        // The category name in its own colour, followed by the detail on a new line when the
        // source has one.
        return src.detail() == null ? cat : cat.m_6881_().m_130946_("\n").m_7220_(src.detail());
    }

    // ------------------------------------------------------------------ render

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);

        // ornate panel frame
        int l = left - 8, r = left + panelW + 8;
        g.m_280509_(l - 2, top - 2, r + 2, bottom + 2, FRAME);
        g.m_280509_(l - 1, top - 1, r + 1, bottom + 1, 0xFF000000);
        g.m_280509_(l, top, r, bottom, PANEL);
        g.m_280509_(l, top, r, top + HEADER_H, HEADER);
        g.m_280509_(l, top + HEADER_H, r, top + HEADER_H + 1, FRAME_LIGHT);
        // Small gold squares mark the four corners.
        for (int[] c : new int[][] {{l, top}, {r - 3, top}, {l, bottom - 3}, {r - 3, bottom - 3}}) {
            g.m_280509_(c[0], c[1], c[0] + 3, c[1] + 3, 0xFFE0C080);
        }

        StatSnapshot snap = ClientStatState.snapshot;
        drawHeader(g, mouseX, mouseY, snap);

        Component tip = null;
        if (snap == null) {
            g.m_280653_(f_96547_, Component.m_237115_("screen.shadowslave.stats.loading"),
                    f_96543_ / 2, viewTop + 20, DIM);
        } else {
            // Rows are rebuilt every frame, so a new snapshot or a toggle in OPEN shows at once.
            List<Row> rows = rows(snap);
            contentHeight = rows.stream().mapToInt(StatWindowScreen::height).sum();
            clampScroll();
            // Clips row drawing to the viewport until the matching call after the loop, so that
            // buttons and tooltips drawn later are not cut off.
            g.m_280588_(l, viewTop, r, viewBottom);
            int y = viewTop - (int) scroll;
            for (Row row : rows) {
                int h = height(row);
                // Only rows that overlap the viewport are drawn, but y advances for every row so
                // later rows keep their positions.
                if (y + h >= viewTop && y < viewBottom) {
                    // The hover range is clipped to the viewport, so a row that is half scrolled
                    // out cannot be hovered over the header or the buttons.
                    boolean hovered = mouseY >= Math.max(y, viewTop) && mouseY < Math.min(y + h, viewBottom)
                            && mouseX >= left && mouseX < left + panelW;
                    if (hovered && row.kind() == Kind.STAT && row.key() != null) {
                        g.m_280509_(left - 3, y, left + panelW + 3, y + h, HOVER);
                    }
                    drawRow(g, row, y);
                    // An open STAT row shows no tooltip, because its sources are already listed
                    // beneath it.
                    if (hovered && row.tooltip() != null
                            && !(row.kind() == Kind.STAT && OPEN.contains(row.key()))) {
                        tip = row.tooltip();
                    }
                }
                y += h;
            }
            g.m_280618_();

            // slim scrollbar
            if (contentHeight > viewBottom - viewTop) {
                int track = viewBottom - viewTop;
                // The bar length is proportional to the visible share: a 200 px track over 400 px
                // of content gives a 100 px bar, and scroll 100 of a possible 200 puts it 50 px
                // down.
                int bar = Math.max(12, track * track / contentHeight);
                int barY = viewTop + (int) ((track - bar) * (scroll / (contentHeight - track)));
                g.m_280509_(r - 4, viewTop, r - 2, viewBottom, 0x30FFFFFF);
                g.m_280509_(r - 4, barY, r - 2, barY + bar, 0xA0B48CFF);
            }
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
        // Drawn after the widgets and wrapped at 240 px, so the tooltip sits above the buttons.
        if (tip != null) g.m_280245_(f_96547_, f_96547_.m_92923_(tip, 240), mouseX, mouseY);
    }

    private void drawHeader(GuiGraphics g, int mouseX, int mouseY, @Nullable StatSnapshot snap) {
        var mc = Minecraft.m_91087_();
        // paper-doll portrait
        int figX = left + 22, figBottom = top + HEADER_H - 4;
        g.m_280509_(left - 2, top + 4, left + 46, top + HEADER_H - 3, 0x50000000);
        if (mc.f_91074_ != null) {
            // The figure's gaze follows the mouse offset from the portrait.
            InventoryScreen.m_274545_(g, figX, figBottom, 30,
                    (float) (figX - mouseX), (float) (top + 20 - mouseY), mc.f_91074_);
        }

        int tx = left + 54;
        int tw = panelW - 56;
        // screen title, player name and rank, each fitted to its lane
        g.m_280614_(f_96547_, f_96539_.m_6881_()
                .m_130938_(s -> s.m_131155_(true)), tx, top + 6, DIM, false);
        Component name = mc.f_91074_ == null ? Component.m_237119_() : mc.f_91074_.m_7755_();
        // The name is drawn at 1.5 scale by pushing, translating, scaling and popping the pose.
        // The width budget is divided by 1.5 so the scaled text still fits tw; for example, tw 194
        // gives 129 unscaled pixels.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(tx, top + 18, 0);
        g.m_280168_().m_85841_(1.5f, 1.5f, 1f);
        g.m_280649_(f_96547_, fit(name, (int) (tw / 1.5f)), 0, 0, 0xFFFFFF, false);
        g.m_280168_().m_85849_();

        if (snap != null && !snap.soul().isEmpty()) {
            StatSnapshot.Line rank = snap.soul().get(0);
            g.m_280649_(f_96547_, fit(rank.value(), tw), tx, top + 36, VALUE, false);
            g.m_280649_(f_96547_, fit(rank.label(), tw), tx, top + 47, LABEL, false);
        }

        // always-on HP readout
        if (mc.f_91074_ != null) {
            // Current and maximum health are rounded to whole numbers.
            String hp = Math.round(mc.f_91074_.m_21223_()) + " / " + Math.round(mc.f_91074_.m_21233_());
            g.m_280056_(f_96547_, "❤ " + hp, tx, top + 60, 0xFF7070, false);
        }
    }

    /**
     * The same heights drive drawing, the scroll range and click hit-testing.
     */
    private static int height(Row r) {
        return switch (r.kind()) {
            case SECTION -> 20;
            case PAIR -> 24;
            case STAT -> 14;
            default -> LINE;
        };
    }

    private void drawRow(GuiGraphics g, Row r, int y) {
        int right = left + panelW;
        switch (r.kind()) {
            case SECTION -> {
                int tw = f_96547_.m_92852_(r.left());
                int cx = left + panelW / 2;
                g.m_280509_(left, y + 8, cx - tw / 2 - 6, y + 9, RULE);
                g.m_280509_(cx + tw / 2 + 6, y + 8, right, y + 9, RULE);
                g.m_280653_(f_96547_, r.left(), cx, y + 4, r.leftColor());
            }
            case STAT -> {
                // The value is right-aligned, and the label gets the remaining width minus 18 px,
                // which leaves room for the marker column and a gap.
                int vw = f_96547_.m_92895_(r.right());
                // Blank when the row cannot unfold, a down arrow when it is open, and a right
                // arrow when it is closed.
                String mark = r.key() == null ? " " : (OPEN.contains(r.key()) ? "▾" : "▸");
                g.m_280056_(f_96547_, mark, left, y + 3, DIM, false);
                g.m_280649_(f_96547_, fit(r.left(), panelW - vw - 18), left + 9, y + 3, r.leftColor(), false);
                g.m_280056_(f_96547_, r.right(), right - vw, y + 3, r.rightColor(), false);
                g.m_280509_(left + 9, y + LINE + 2, right, y + LINE + 3, 0x18FFFFFF);
            }
            case PAIR -> {
                int half = panelW / 2;
                g.m_280649_(f_96547_, fit(r.left(), half - 6), left, y + 1, LABEL, false);
                // Each column gets half the panel minus 6 px for both its label and its value.
                g.m_280649_(f_96547_, fit(Component.m_237113_(r.right()), half - 6), left, y + 11, VALUE, false);
                if (r.left2() != null) {
                    g.m_280649_(f_96547_, fit(r.left2(), half - 6), left + half + 4, y + 1, LABEL, false);
                    g.m_280649_(f_96547_, fit(Component.m_237113_(r.right2()), half - 6), left + half + 4,
                            y + 11, VALUE, false);
                }
            }
            case SOURCE -> {
                int indent = 18;
                int vw = f_96547_.m_92895_(r.right());
                // OR-ing in 0xFF000000 makes the RGB category colour opaque for the fill swatch.
                g.m_280509_(left + 11, y + 3, left + 14, y + 6, 0xFF000000 | r.leftColor());
                g.m_280649_(f_96547_, fit(r.left(), panelW - indent - vw - 8), left + indent, y,
                        r.leftColor(), false);
                g.m_280056_(f_96547_, r.right(), right - vw, y, r.rightColor(), false);
            }
            default -> {
                int vw = f_96547_.m_92895_(r.right());
                g.m_280649_(f_96547_, fit(r.left(), panelW - vw - 8), left, y, r.leftColor(), false);
                g.m_280056_(f_96547_, r.right(), right - vw, y, r.rightColor(), false);
            }
        }
    }

    private FormattedCharSequence fit(Component text, int width) {
        // Text that fits is returned whole; otherwise it is cut to the width minus the ellipsis
        // width, and the ellipsis is appended. The max guards widths narrower than the ellipsis.
        if (f_96547_.m_92852_(text) <= width) return text.m_7532_();
        FormattedText cut = f_96547_.m_92854_(text, Math.max(0, width - f_96547_.m_92895_("…")));
        return Language.m_128107_().m_5536_(FormattedText.m_130773_(cut, FormattedText.m_130775_("…")));
    }

    // ------------------------------------------------------------------ input

    private void clampScroll() {
        int max = Math.max(0, contentHeight - (viewBottom - viewTop));
        scroll = Math.max(0, Math.min(max, scroll));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        StatSnapshot snap = ClientStatState.snapshot;
        // Clicks count up to 4 px either side of the content column and only inside the viewport.
        if (snap == null || mouseY < viewTop || mouseY >= viewBottom
                || mouseX < left - 4 || mouseX >= left + panelW + 4) return false;
        int y = viewTop - (int) scroll;
        // Rows are rebuilt the way render builds them, so a click lands on the row drawn at that
        // height.
        for (Row r : rows(snap)) {
            int h = height(r);
            if (mouseY >= y && mouseY < y + h) {
                if (r.kind() == Kind.STAT && r.key() != null) {
                    // remove returns false when the key was absent, in which case it is added; one
                    // call toggles the row.
                    if (!OPEN.remove(r.key())) OPEN.add(r.key());
                    Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance
                            .m_119755_(SoundEvents.f_12490_.m_203334_(), 1.4f, 0.4f));
                    return true;
                }
                // A click on any other kind of row is not consumed.
                return false;
            }
            y += h;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // One wheel notch (delta 1) moves 33 px, three rows of LINE, toward the top.
        scroll -= delta * LINE * 3;
        clampScroll();
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The stats key binding closes the window as well as opening it.
        if (KeyBindings.STATS.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Returns to the screen that opened this one, which may be null.
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
