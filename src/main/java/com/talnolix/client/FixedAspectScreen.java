/*
 * Lets the user pick a player row and an aspect, then sends a set, clear or refresh action packet
 * to the server. State rows arrive through receive, which either swaps them into an already open
 * screen or opens a new one, while the aspect catalogue is built once in the constructor. Layout
 * fields are computed in the setup override m_7856_ and then read by the render, click and scroll
 * handlers, so those handlers rely on it having run. Selection is held as a player UUID and an
 * aspect id rather than as indices, so it survives row replacement and filtering.
 */
package com.talnolix.client;

import com.talnolix.aspect.Aspects;
import com.talnolix.network.FixedAspectActionPacket;
import com.talnolix.network.FixedAspectStatePacket;
import com.talnolix.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Screen for choosing a player and setting or clearing their fixed aspect; the aspect list can be
 * filtered with the search box.
 */
public class FixedAspectScreen extends Screen {

    // Palette
    private static final int TITLE = 0xF2D36B, TEXT = 0xE6E0F2, DIM = 0x9A8AB0, SECRET = 0xC77DFF,
            FIXED = 0xF2D36B, PANEL = 0xC0100C18, ROW_HOVER = 0x40FFFFFF,
            ROW_SELECTED = 0x806A4FB0, BORDER = 0xFF3A2E52;

    /**
     * Height in pixels of one list row, used both to place rows when drawing and to turn a click's
     * y offset into a row index, so both stay in step.
     */
    private static final int ROW = 11;

    /**
     * Not final because receive replaces it while the screen stays open; the selection is matched
     * by UUID, so it carries over to the new list.
     */
    private List<FixedAspectStatePacket.Row> rows;
    /**
     * Full sorted catalogue; shown is either this same list or a filtered copy of it.
     */
    private final List<ResourceLocation> aspects;
    /**
     * Aspects currently listed after filtering; click indexes and aspectScroll refer to this list,
     * not to aspects.
     */
    private List<ResourceLocation> shown;

    /**
     * Stays set even if a refreshed list no longer contains the player, in which case selectedRow
     * returns null and both actions are disabled.
     */
    @Nullable
    private UUID selectedPlayer;
    /**
     * May point at an aspect hidden by the current filter; SET still sends it.
     */
    @Nullable
    private ResourceLocation selectedAspect;
    /**
     * First visible row of each list; the wheel handlers change these freely and the render
     * methods clamp them back into range.
     */
    private int playerScroll;
    private int aspectScroll;

    // Columns
    private int left, top, w, h;
    /**
     * Player list box as x, y, width and height, derived from the panel by m_7856_.
     */
    private int plX, plY, plW, plH;
    /**
     * Aspect list box, starting 20 pixels below plY so the search box fits above it.
     */
    private int asX, asY, asW, asH;

    private EditBox search;
    private Button setButton;
    private Button clearButton;

    /**
     * Preselects the first row, so a non-empty list opens with a player and their fixed aspect
     * already chosen.
     */
    public FixedAspectScreen(List<FixedAspectStatePacket.Row> rows) {
        super(Component.m_237115_("screen.shadowslave.fixed_aspects.title"));
        this.rows = rows;
        // Unique known aspects, sorted by display name.
        this.aspects = Aspects.POOL.stream().map(Aspects.Entry::id).distinct()
                .filter(Aspects::isKnown)
                .sorted((a, b) -> name(a).compareToIgnoreCase(name(b))).toList();
        this.shown = aspects;
        if (!rows.isEmpty()) select(rows.get(0));
    }

    /** Refresh open, or open with fresh data (called when the state packet arrives). */
    public static void receive(List<FixedAspectStatePacket.Row> rows) {
        // If a screen of this type is already open, only its rows are replaced, which keeps the
        // search text, scroll and selection; otherwise a new screen is opened.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof FixedAspectScreen open) open.rows = rows;
        else mc.m_91152_(new FixedAspectScreen(rows));
    }

    /**
     * Rebuilds the layout and widgets; for a 500 by 300 area the panel is 400 by 250 at (50, 25),
     * the player column is min(130, 133) = 130 wide, and the aspect column gets 400 - 146 - 8 =
     * 246.
     */
    @Override
    protected void m_7856_() {
        w = Math.min(400, f_96543_ - 20);
        h = Math.min(250, f_96544_ - 20);
        left = (f_96543_ - w) / 2;
        top = (f_96544_ - h) / 2;

        plX = left + 8;
        plY = top + 34;
        plW = Math.min(130, w / 3);

        asX = plX + plW + 8;
        asW = left + w - 8 - asX;
        // The lists end 58 pixels above the panel bottom, leaving the two info lines at h - 52 and
        // the buttons at h - 26.
        int bottom = top + h - 58;
        plH = bottom - plY;
        asY = plY + 20; // room for the search box above the aspect list
        asH = bottom - asY;

        // The old box's text is carried into the new one so that rebuilding the layout keeps the
        // query; on the first run search is null and the query starts empty.
        String query = search != null ? search.m_94155_() : "";
        search = new EditBox(f_96547_, asX, plY, asW, 16,
                Component.m_237115_("screen.shadowslave.fixed_aspects.search"));
        search.m_257771_(Component.m_237115_("screen.shadowslave.fixed_aspects.search")
                .m_130938_(s -> s.m_178520_(DIM)));
        search.m_94144_(query);
        // The callback reruns filter on each change, which also sends the aspect list back to its
        // top.
        search.m_94151_(s -> filter());
        m_142416_(search);

        // Four equal buttons share the width minus the 8 pixel margins and three 4 pixel gaps; for
        // w = 400, bw = (400 - 28) / 4 = 93.
        int by = top + h - 26, bw = (w - 16 - 12) / 4;
        setButton = m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.shadowslave.fixed_aspects.set"),
                        b -> send(FixedAspectActionPacket.Op.SET))
                .m_252987_(left + 8, by, bw, 20).m_253136_());
        clearButton = m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.shadowslave.fixed_aspects.clear"),
                        b -> send(FixedAspectActionPacket.Op.CLEAR))
                .m_252987_(left + 8 + (bw + 4), by, bw, 20).m_253136_());
        m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.shadowslave.fixed_aspects.refresh"),
                        b -> ModNetwork.sendToServer(FixedAspectActionPacket.refresh()))
                .m_252987_(left + 8 + (bw + 4) * 2, by, bw, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> m_7379_())
                .m_252987_(left + 8 + (bw + 4) * 3, by, bw, 20).m_253136_());

        // Applies any carried-over query and sets the button states before the first draw.
        filter();
        updateButtons();
    }

    /**
     * Matches the trimmed, lowercased query against the translated name or the id path; the exact
     * words secret and lost also pull in every secret or lost aspect. A blank query reuses the
     * full list without copying it.
     */
    private void filter() {
        String q = search == null ? "" : search.m_94155_().trim().toLowerCase(Locale.ROOT);
        shown = q.isEmpty() ? aspects : aspects.stream()
                .filter(id -> name(id).toLowerCase(Locale.ROOT).contains(q)
                        || id.m_135815_().contains(q)
                        || (q.equals("secret") && Aspects.SECRET.contains(id))
                        || (q.equals("lost") && Aspects.isLost(id)))
                .toList();
        // Scroll resets because the old offset could point past a shorter result.
        aspectScroll = 0;
    }

    /**
     * Does nothing without a listed selected player, and SET also needs an aspect; CLEAR always
     * sends a null aspect.
     */
    private void send(FixedAspectActionPacket.Op op) {
        FixedAspectStatePacket.Row row = selectedRow();
        if (row == null) return;
        if (op == FixedAspectActionPacket.Op.SET && selectedAspect == null) return;
        ModNetwork.sendToServer(new FixedAspectActionPacket(op, row.id(), row.name(),
                op == FixedAspectActionPacket.Op.SET ? selectedAspect : null));
    }

    @Nullable
    private FixedAspectStatePacket.Row selectedRow() {
        if (selectedPlayer == null) return null;
        for (FixedAspectStatePacket.Row r : rows) if (r.id().equals(selectedPlayer)) return r;
        return null;
    }

    /**
     * Only a fixed aspect that is still known gets preselected, so an unknown id leaves nothing
     * highlighted.
     */
    private void select(FixedAspectStatePacket.Row row) {
        selectedPlayer = row.id();
        selectedAspect = (row.fixed() != null && Aspects.isKnown(row.fixed()))
                ? row.fixed() : null; // pre-highlight the player's current fixed aspect
    }

    /**
     * SET is enabled only when the chosen aspect differs from the player's fixed one, so the same
     * value cannot be resent; CLEAR is enabled only when something is fixed. The null checks guard
     * against the buttons not existing yet.
     */
    private void updateButtons() {
        FixedAspectStatePacket.Row row = selectedRow();
        if (setButton != null) {
            setButton.f_93623_ = row != null && selectedAspect != null
                    && !selectedAspect.equals(row.fixed());
        }
        if (clearButton != null) clearButton.f_93623_ = row != null && row.fixed() != null;
    }

    @Override
    public void m_86600_() {
        // Button states are also refreshed here, so rows swapped in by receive update the buttons
        // without waiting for a click.
        search.m_94120_();
        updateButtons();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        g.m_280509_(left, top, left + w, top + h, PANEL);
        g.m_280637_(left, top, w, h, BORDER);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, top + 7, TITLE);

        g.m_280614_(f_96547_,
                Component.m_237115_("screen.shadowslave.fixed_aspects.players"), plX, plY - 11, DIM, false);
        g.m_280614_(f_96547_,
                Component.m_237110_("screen.shadowslave.fixed_aspects.aspects", shown.size()),
                asX, plY - 11, DIM, false);

        // Looked up once and shared by the aspect list and the info lines.
        FixedAspectStatePacket.Row sel = selectedRow();
        renderPlayers(g, mouseX, mouseY);
        ResourceLocation hovered = renderAspects(g, mouseX, mouseY, sel);
        renderInfo(g, sel);

        super.m_88315_(g, mouseX, mouseY, partialTick);

        // Tooltip last so it draws above the widgets.
        if (hovered != null) renderAspectTooltip(g, hovered, mouseX, mouseY);
    }

    private void renderPlayers(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280637_(plX - 1, plY - 1, plW + 2, plH + 2, BORDER);
        // Clamps scroll so the last page stays full; with h = 250 the list is 158 high and fits 14
        // rows, so 30 players allow scroll values from 0 to 16.
        playerScroll = Mth.m_14045_(playerScroll, 0, Math.max(0, rows.size() - plH / ROW));
        g.m_280588_(plX, plY, plX + plW, plY + plH);
        if (rows.isEmpty()) {
            g.m_280614_(f_96547_, Component.m_237115_("screen.shadowslave.fixed_aspects.no_players"),
                    plX + 3, plY + 2, DIM, false);
        }
        for (int i = playerScroll; i < rows.size(); i++) {
            int y = plY + (i - playerScroll) * ROW;
            if (y >= plY + plH) break;
            FixedAspectStatePacket.Row r = rows.get(i);
            boolean isSel = r.id().equals(selectedPlayer);
            // The selected highlight takes precedence over the hover highlight.
            if (isSel) g.m_280509_(plX, y, plX + plW, y + ROW, ROW_SELECTED);
            else if (inside(mouseX, mouseY, plX, y, plW, ROW)) g.m_280509_(plX, y, plX + plW, y + ROW, ROW_HOVER);
            // The diamond marks players with a fixed aspect, and the text colour follows the same
            // priority: fixed first, then online, then offline.
            String mark = r.fixed() != null ? "◆ " : "  ";
            String text = f_96547_.m_92834_(mark + r.name(), plW - 6);
            g.m_280056_(f_96547_, text, plX + 3, y + 2,
                    r.fixed() != null ? FIXED : r.online() ? TEXT : DIM, false);
        }
        g.m_280618_();
    }

    /**
     * Returns the aspect under the mouse so that render can draw its tooltip after the widgets.
     */
    @Nullable
    private ResourceLocation renderAspects(GuiGraphics g, int mouseX, int mouseY,
                                           @Nullable FixedAspectStatePacket.Row sel) {
        g.m_280637_(asX - 1, asY - 1, asW + 2, asH + 2, BORDER);
        aspectScroll = Mth.m_14045_(aspectScroll, 0, Math.max(0, shown.size() - asH / ROW));
        ResourceLocation hovered = null;
        g.m_280588_(asX, asY, asX + asW, asY + asH);
        if (shown.isEmpty()) {
            g.m_280614_(f_96547_, Component.m_237115_("screen.shadowslave.fixed_aspects.no_match"),
                    asX + 3, asY + 2, DIM, false);
        }
        for (int i = aspectScroll; i < shown.size(); i++) {
            int y = asY + (i - aspectScroll) * ROW;
            if (y >= asY + asH) break;
            ResourceLocation id = shown.get(i);
            boolean over = inside(mouseX, mouseY, asX, y, asW, ROW);
            if (id.equals(selectedAspect)) g.m_280509_(asX, y, asX + asW, y + ROW, ROW_SELECTED);
            else if (over) g.m_280509_(asX, y, asX + asW, y + ROW, ROW_HOVER);
            if (over) hovered = id;

            boolean secret = Aspects.SECRET.contains(id);
            String tag = "";
            // Tags build up in a fixed order: fixed or current for the selected player, with fixed
            // taking priority, then secret, then lost, joined by spaces.
            if (sel != null && id.equals(sel.fixed())) {
                tag = I18n.m_118938_("screen.shadowslave.fixed_aspects.tag_fixed");
            } else if (sel != null && id.equals(sel.current())) {
                tag = I18n.m_118938_("screen.shadowslave.fixed_aspects.tag_current");
            }
            if (secret) tag = (tag.isEmpty() ? "" : tag + " ")
                    + I18n.m_118938_("screen.shadowslave.fixed_aspects.tag_secret");
            boolean lost = Aspects.isLost(id);
            if (lost) tag = (tag.isEmpty() ? "" : tag + " ")
                    + I18n.m_118938_("screen.shadowslave.fixed_aspects.tag_lost");
            // Reserves the tag's measured size plus 6 pixels from the name's space, because the
            // tag is drawn right-aligned at asX + asW - 3 minus that same size.
            int tagW = tag.isEmpty() ? 0 : f_96547_.m_92895_(tag) + 6;

            // Name colour priority is fixed for the selected player, then secret, then lost, then
            // plain; the tag uses the same order without the fixed case.
            int color = (sel != null && id.equals(sel.fixed())) ? FIXED : secret ? SECRET : lost ? 0xE08A2E : TEXT;
            g.m_280056_(f_96547_, f_96547_.m_92834_(name(id), asW - 6 - tagW), asX + 3, y + 2, color, false);
            if (!tag.isEmpty()) {
                g.m_280056_(f_96547_, tag, asX + asW - 3 - f_96547_.m_92895_(tag), y + 2,
                        secret ? SECRET : lost ? 0xE08A2E : DIM, false);
            }
        }
        g.m_280618_();
        return hovered;
    }

    /**
     * Draws two lines: the player's name with their fixed and current aspect, then a hint
     * describing what SET would do or that the aspect is already fixed.
     */
    private void renderInfo(GuiGraphics g, @Nullable FixedAspectStatePacket.Row sel) {
        int y = top + h - 52;
        if (sel == null) {
            g.m_280614_(f_96547_, Component.m_237115_("screen.shadowslave.fixed_aspects.pick_player"),
                    left + 8, y, DIM, false);
            return;
        }
        Component fixed = sel.fixed() == null
                ? Component.m_237115_("screen.shadowslave.fixed_aspects.none")
                : Component.m_237113_(Aspects.isKnown(sel.fixed()) ? name(sel.fixed()) : sel.fixed().toString());
        // Offline players get an offline note instead of their current aspect, even when one is
        // recorded.
        Component current = !sel.online()
                ? Component.m_237115_("screen.shadowslave.fixed_aspects.offline")
                : sel.current() == null
                ? Component.m_237115_("screen.shadowslave.fixed_aspects.no_aspect_yet")
                : Component.m_237113_(name(sel.current()));
        g.m_280614_(f_96547_, Component.m_237110_("screen.shadowslave.fixed_aspects.info",
                        sel.name(), fixed, current), left + 8, y, TEXT, false);

        Component hint = selectedAspect == null
                ? Component.m_237115_("screen.shadowslave.fixed_aspects.pick_aspect")
                : selectedAspect.equals(sel.fixed())
                ? Component.m_237110_("screen.shadowslave.fixed_aspects.already", name(selectedAspect))
                : Component.m_237110_("screen.shadowslave.fixed_aspects.will_set",
                sel.name(), name(selectedAspect));
        g.m_280614_(f_96547_, hint, left + 8, y + 12, DIM, false);
    }

    /**
     * Lines are the coloured name, the raw id, a lost note where it applies, and then the
     * description, but only if the translation key with .desc appended exists; wrapped text is 220
     * wide.
     */
    private void renderAspectTooltip(GuiGraphics g, ResourceLocation id, int mouseX, int mouseY) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        lines.add(Component.m_237113_(name(id))
                .m_130938_(s -> s.m_178520_(Aspects.SECRET.contains(id) ? SECRET
                        : Aspects.isLost(id) ? 0xE08A2E : FIXED)).m_7532_());
        lines.add(Component.m_237113_(id.toString())
                .m_130938_(s -> s.m_178520_(DIM)).m_7532_());
        if (Aspects.isLost(id)) {
            lines.addAll(f_96547_.m_92923_(Component.m_237115_("screen.shadowslave.aspect.lost.desc")
                    .m_130938_(s -> s.m_178520_(0xE08A2E)), 220));
        }
        String desc = Aspects.translationKey(id) + ".desc";
        if (I18n.m_118936_(desc)) lines.addAll(f_96547_.m_92923_(Component.m_237115_(desc), 220));
        g.m_280245_(f_96547_, lines, mouseX, mouseY);
    }

    /**
     * A left click maps its y offset to a row: with plY 59, a click at y 83 and scroll 2 gives 2 +
     * 24 / 11 = 4. Clicks below the last row fall through to the superclass.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            if (inside(mouseX, mouseY, plX, plY, plW, plH)) {
                int i = playerScroll + (int) ((mouseY - plY) / ROW);
                if (i >= 0 && i < rows.size()) {
                    select(rows.get(i));
                    updateButtons();
                    return true;
                }
            }
            if (inside(mouseX, mouseY, asX, asY, asW, asH)) {
                int i = aspectScroll + (int) ((mouseY - asY) / ROW);
                if (i >= 0 && i < shown.size()) {
                    selectedAspect = shown.get(i);
                    updateButtons();
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Each notch moves three rows, and a positive delta scrolls up; the next render's clamp
        // handles the bounds.
        int step = delta > 0 ? -3 : 3;
        if (inside(mouseX, mouseY, plX, plY, plW, plH)) {
            playerScroll += step;
            return true;
        }
        if (inside(mouseX, mouseY, asX, asY, asW, asH)) {
            aspectScroll += step;
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Half-open test, so the pixel at bx + bw lies outside, which matches the row index
     * arithmetic.
     */
    private static boolean inside(double x, double y, int bx, int by, int bw, int bh) {
        return x >= bx && x < bx + bw && y >= by && y < by + bh;
    }

    /**
     * Translated names drive sorting, filtering and drawing, so the sort order follows the
     * language active when the screen was constructed.
     */
    private static String name(ResourceLocation id) {
        return I18n.m_118938_(Aspects.translationKey(id));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
