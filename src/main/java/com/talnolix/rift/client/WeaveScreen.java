/*
 * Draws a bordered panel listing every slot of ClientWeave.book() with select and clear buttons.
 * In loom mode it adds a right-hand panel for choosing a form, an element and modifiers for the
 * slot being edited, plus an inscribe picker. All hit areas are Btn records rebuilt on every
 * render, and the click handler tests the list left by the last frame, so a button is clickable
 * only if the previous render added it. Each action ends in a ClientWeave.send call with an action
 * code followed by string arguments. The picker indices live only in this screen's fields and are
 * clamped against ClientWeave's lists on each render.
 */
package com.talnolix.rift.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

/** The weave UI: a small book view, and the loom crafting page. */
public class WeaveScreen extends Screen {
    /**
     * Set at construction; chooses the title key and whether init and render build the loom panel,
     * the name box and the row-edit hitboxes.
     */
    private final boolean loom;
    private record Btn(int x, int y, int w, int h, Component label, Runnable action) {}
    private final List<Btn> btns = new ArrayList<>();
    private int left, top, pw, ph;

    // loom state
    private int edit = 0, form = 0, elem = 0, inscribe = 0;
    /**
     * One entry per modifier picker, where -1 means none. pick turns -1 into an empty id, which
     * name shows as the none label.
     */
    private final int[] mods = {-1, -1, -1};
    private EditBox nameBox;

    public WeaveScreen(boolean loom) {
        super(Component.m_237115_(loom ? "ssriftbound.weave.title.loom" : "ssriftbound.weave.title.book"));
        this.loom = loom;
    }

    @Override public boolean m_7043_() { return false; }

    @Override protected void m_7856_() {
        // The panel takes the preferred width (420 for loom, 230 for book) or the screen size less
        // a 24-pixel margin, whichever is smaller, and is then centred. Example: a 300-wide screen
        // in loom mode gives pw 276 and left 12.
        pw = Math.min(f_96543_ - 24, loom ? 420 : 230);
        ph = Math.min(f_96544_ - 24, 250);
        left = (f_96543_ - pw) / 2;
        top = (f_96544_ - ph) / 2;
        if (loom) {
            // The name box fills the right panel column, pw - 240 wide, starting just right of the
            // book rows.
            nameBox = new EditBox(f_96547_, left + 228, top + 128, pw - 240, 16, Component.m_237119_());
            nameBox.m_94199_(24);
            nameBox.m_257771_(Component.m_237113_("Name (optional)"));
            m_142416_(nameBox);
        }
    }

    /**
     * Returns an empty id for any out-of-range index, including -1 from a modifier set to none, so
     * callers never read past a list.
     */
    private static String pick(List<String> l, int i) { return i >= 0 && i < l.size() ? l.get(i) : ""; }

    private Component name(String id) {
        return id.isEmpty() ? Component.m_237115_("ssriftbound.weave.ui.none") : ClientWeave.label(id);
    }

    private void button(int x, int y, int w, int h, Component label, Runnable r) { btns.add(new Btn(x, y, w, h, label, r)); }

    private void picker(GuiGraphics g, int x, int y, int w, Component title, Component value, Runnable prev, Runnable next) {
        g.m_280614_(f_96547_, title, x, y, -6642502, false);
        button(x, y + 10, 14, 14, Component.m_237113_("<"), prev);
        button(x + w - 14, y + 10, 14, 14, Component.m_237113_(">"), next);
        g.m_280653_(f_96547_, value, x + w / 2, y + 14, -1);
    }

    /**
     * Steps i by d and wraps past either end. The lowest value is -1 when a none choice is allowed
     * and 0 otherwise, and an empty list yields that lowest value. Example with n = 3 and
     * allowNone: 2 + 1 wraps to -1, and -1 - 1 wraps to 2. Only one-step moves wrap exactly, and
     * every caller passes ±1.
     */
    private static int wrap(int i, int n, int d, boolean allowNone) {
        int lo = allowNone ? -1 : 0;
        if (n == 0) return lo;
        int hi = n - 1;
        i += d;
        return i > hi ? lo : i < lo ? hi : i;
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        // Buttons are rebuilt from scratch each frame, so their positions follow the current book
        // size and panel layout.
        btns.clear();
        g.m_280509_(left, top, left + pw, top + ph, -435417581);
        g.m_280509_(left, top, left + pw, top + 1, -14275526);
        g.m_280509_(left, top + ph - 1, left + pw, top + ph, -14275526);
        g.m_280509_(left, top, left + 1, top + ph, -14275526);
        g.m_280509_(left + pw - 1, top, left + pw, top + ph, -14275526);
        g.m_280614_(f_96547_, f_96539_, left + 8, top + 6, -1512718, false);

        // Weaver level, top right.
        g.m_280056_(f_96547_, "Weaver " + ClientWeave.state.m_128451_("level"), left + pw - 60, top + 6, -10825528, false);

        ListTag book = ClientWeave.book();
        // Clamps the edit row into the book; an empty book gives 0.
        edit = Math.max(0, Math.min(edit, Math.max(0, book.size() - 1)));

        // Left: the book.
        for (int i = 0; i < book.size(); i++) {
            CompoundTag s = book.m_128728_(i);
            // Rows are 26 pixels apart and 24 tall, starting 22 pixels below the panel top.
            int y = top + 22 + i * 26;
            boolean sel = i == ClientWeave.selected();
            g.m_280509_(left + 6, y, left + 216, y + 24, i == edit && loom ? -14801354 : -15525852);
            if (sel) g.m_280509_(left + 6, y, left + 9, y + 24, -10825528);
            // A slot counts as filled only when both its form and elem strings are non-empty.
            boolean filled = !s.m_128461_("form").isEmpty() && !s.m_128461_("elem").isEmpty();
            Component title = filled
                    ? Component.m_237113_(s.m_128461_("title")) : Component.m_237115_("ssriftbound.weave.empty");
            g.m_280614_(f_96547_, title, left + 13, y + 3, filled ? -1 : -10064254, false);
            if (filled) {
                int cd = s.m_128451_("cd");
                // A positive cd is shown as cd / 20 + 1 seconds, so 45 reads 3s and any value from
                // 1 to 19 reads 1s; otherwise the slot's cost is shown.
                Component sub = cd > 0
                    ? Component.m_237113_(cd / 20 + 1 + "s").m_130940_(ChatFormatting.RED)
                    : Component.m_237110_("ssriftbound.weave.ui.cost", s.m_128451_("cost")).m_130940_(ChatFormatting.DARK_GRAY);
                g.m_280614_(f_96547_, sub, left + 13, y + 14, -1, false);
            }
            // Copies i into an effectively final local so each lambda keeps its own row index.
            int slot = i;
            button(left + 150, y + 3, 30, 17, Component.m_237115_("ssriftbound.weave.ui.select"),
                    () -> ClientWeave.send(1, String.valueOf(slot)));
            button(left + 183, y + 3, 30, 17, Component.m_237115_("ssriftbound.weave.ui.clear"),
                    () -> ClientWeave.send(3, String.valueOf(slot)));
            // A 140-wide hitbox over the row text that sets the edit row locally. The draw loop
            // below skips it because its label is empty and its width exceeds 100.
            if (loom) button(left + 6, y, 140, 24, Component.m_237119_(), () -> edit = slot);
        }

        // Right: loom panel.
        if (loom) {
            int x = left + 226;
            int w = pw - 238;
            List<String> forms = ClientWeave.known("form");
            List<String> elems = ClientWeave.known("element");
            List<String> ms = ClientWeave.known("modifier");
            // Keeps form and elem inside their lists when those lists shrink. An empty list clamps
            // to 0, and pick then returns an empty id.
            form = Math.min(form, Math.max(0, forms.size() - 1));
            elem = Math.min(elem, Math.max(0, elems.size() - 1));

            g.m_280614_(f_96547_, Component.m_237110_("ssriftbound.weave.ui.slot", edit + 1), x, top + 20, -1512718, false);
            picker(g, x, top + 30, w, Component.m_237115_("ssriftbound.weave.ui.form"), name(pick(forms, form)),
                    () -> form = wrap(form, forms.size(), -1, false), () -> form = wrap(form, forms.size(), 1, false));
            picker(g, x, top + 56, w, Component.m_237115_("ssriftbound.weave.ui.element"), name(pick(elems, elem)),
                    () -> elem = wrap(elem, elems.size(), -1, false), () -> elem = wrap(elem, elems.size(), 1, false));
            for (int i = 0; i < ClientWeave.modSlots(); i++) {
                int k = i;
                // The row offset is multiplied by 0, so all modifier pickers share one row and are
                // spread across thirds of the panel width instead.
                int y = top + 82 + i * 0;
                g.m_280056_(f_96547_, Component.m_237115_("ssriftbound.weave.ui.mod").getString() + " " + (i + 1), x + i * (w / 3), y, -6642502, false);
                int bx = x + i * (w / 3), bw = w / 3 - 4;
                button(bx, y + 10, 12, 14, Component.m_237113_("<"), () -> mods[k] = wrap(mods[k], ms.size(), -1, true));
                button(bx + bw - 12, y + 10, 12, 14, Component.m_237113_(">"), () -> mods[k] = wrap(mods[k], ms.size(), 1, true));
                String id = pick(ms, mods[k]);
                g.m_280137_(f_96547_, f_96547_.m_92834_(name(id).getString(), bw - 28), bx + bw / 2, y + 14, -1);
            }
            // Sends code 0 with the edit slot, the form, the element, the three modifier ids
            // (empty for none) and the name box text, or an empty name when there is no box.
            button(x, top + 148, w, 18, Component.m_237115_("ssriftbound.weave.ui.weave"), () -> {
                String m0 = pick(ms, mods[0]), m1 = pick(ms, mods[1]), m2 = pick(ms, mods[2]);
                ClientWeave.send(0, String.valueOf(edit),
                    pick(forms, form), pick(elems, elem), m0, m1, m2, nameBox == null ? "" : nameBox.m_94155_());
            });

            // Inscribe.
            List<String> all = new ArrayList<>(forms); all.addAll(elems); all.addAll(ms);
            inscribe = Math.min(inscribe, Math.max(0, all.size() - 1));
            String ins = pick(all, inscribe);
            picker(g, x, top + 176, w, Component.m_237115_("ssriftbound.weave.ui.inscribe"), name(ins),
                    () -> inscribe = wrap(inscribe, all.size(), -1, false), () -> inscribe = wrap(inscribe, all.size(), 1, false));
            CompoundTag info = ClientWeave.info(ins);
            // The taught note shows only when the info tag has taught set and share unset.
            if (info.m_128471_("taught") && !info.m_128471_("share")) {
                g.m_280614_(f_96547_, Component.m_237115_("ssriftbound.weave.ui.taught").m_130940_(ChatFormatting.DARK_GRAY), x, top + 204, -1, false);
            }
            // Nothing is sent when the combined list is empty, since ins is then empty.
            button(x, top + 216, w, 18, Component.m_237113_("Inscribe (1 Paper, 1 Wraith Thread)"),
                    () -> { if (!ins.isEmpty()) ClientWeave.send(4, ins); });
        }

        for (Btn b : btns) {
            // Skips painting only the invisible row hitboxes; they stay clickable in the mouse
            // handler.
            if (b.label().getString().isEmpty() && b.w() > 100) continue;
            boolean hot = mx >= b.x() && mx < b.x() + b.w() && my >= b.y() && my < b.y() + b.h();
            g.m_280509_(b.x(), b.y(), b.x() + b.w(), b.y() + b.h(), hot ? -13090212 : -14538180);
            g.m_280653_(f_96547_, b.label(), b.x() + b.w() / 2, b.y() + (b.h() - 8) / 2, -1);
        }
        // Called after the custom drawing so whatever the superclass draws lands on top of the
        // panel.
        super.m_88315_(g, mx, my, pt);
    }

    @Override public boolean m_6375_(double mx, double my, int button) {
        // The superclass gets the click first. Custom buttons are then tested from the last added
        // to the first, so where two overlap, the one added later wins.
        if (super.m_6375_(mx, my, button)) return true;
        for (int i = btns.size() - 1; i >= 0; i--) {
            Btn b = btns.get(i);
            if (mx >= b.x() && mx < b.x() + b.w() && my >= b.y() && my < b.y() + b.h()) {
                b.action().run();
                return true;
            }
        }
        return false;
    }
}
