/*
 * Edits which charm memories are slotted. It draws the slot grid and up to five loose charms from
 * the player's SoulData, which is re-read on every frame and click. It never changes that data
 * itself. Instead it sends SoulSeaActionPacket requests carrying an index into data.getMemories():
 * SUMMON_MEMORY from a loose row's button and DISMISS_MEMORY from a click on a filled cell. When
 * the resulting data changes, the tick compares a signature string and rebuilds the buttons, so
 * their captured indices match the new list. The grid geometry helpers serve both drawing and
 * hit-testing, so the two agree.
 */
package com.talnolix.client;

import com.talnolix.memory.CharmSlots;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.SoulSeaActionPacket;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The charm editor: which memories are slotted into the player's charm capacity.
 *
 * There is no drag-and-drop - clicking a slotted cell returns the memory to the
 * pool, and a button beside each loose charm slots it.
 */
public class CharmScreen extends Screen {

    private static final int TITLE = 0xB48CFF;
    private static final int TEXT = 0xE6E0F2;
    private static final int DIM = 0x9A8AB0;
    private static final int SLOT = 0xFF120E1A;
    private static final int EDGE = 0xFF7A5FB0;

    /**
     * Panel width, cell size and cells per row; cells sit CELL + 2 = 24 px apart.
     */
    private static final int W = 230;
    private static final int CELL = 22;
    private static final int COLS = 5;

    @Nullable
    private final Screen parent;

    /**
     * Set on each init from the screen size before any grid helper is used.
     */
    private int left, top;

    /** What the list looked like when it was last built; a change rebuilds it. */
    private String signature = "";

    public CharmScreen(@Nullable Screen parent) {
        super(Component.m_237115_("screen.shadowslave.charms.title"));
        this.parent = parent;
    }

    @Nullable
    private static SoulData data() {
        var mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? null : SoulDataHelper.get(mc.f_91074_).orElse(null);
    }

    /** The charms currently slotted, as {@link CharmSlots#slotted} reports them. */
    private List<MemoryEntry> slotted(SoulData data) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            // Without a player nothing is slotted, so the grid draws empty and clicks fall
            // through.
            return java.util.List.of();
        }
        return com.talnolix.memory.CharmSlots.slotted(mc.f_91074_, data);
    }

    /** How many slots this soul has, for display; 20 when there is no player. */
    private int capacity() {
        var mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? 20 : com.talnolix.memory.CharmSlots.capacity(mc.f_91074_);
    }

    @Override
    protected void m_7856_() {
        left = (f_96543_ - W) / 2;
        // Centres a 220 px tall panel, but no closer than 8 px to the top.
        top = Math.max(8, (f_96544_ - 220) / 2);

        SoulData data = data();
        if (data != null) {
            // Stored when the buttons are built, so the tick can tell when they are stale.
            signature = signature(data);

            // One button per held charm that is not yet slotted (up to five), to
            // send it to a cell. Adding is explicit where removing is a click on the cell.
            List<MemoryEntry> in = slotted(data);
            // False once the slotted count reaches capacity; it is copied onto every slot button
            // below, and those buttons are still added.
            boolean room = in.size() < capacity();
            int y = gridBottom() + 18;
            int shown = 0;
            // The index i is a position in the full memory list, not among loose charms, because
            // the server packet takes that index. At most five buttons are made, one per loose
            // charm in list order, matching the five drawn rows.
            for (int i = 0; i < data.getMemories().size() && shown < 5; i++) {
                MemoryEntry m = data.getMemories().get(i);
                if (!m.charm || in.contains(m)) {
                    continue;
                }
                // Copied to a local that is never reassigned so the lambda can capture it.
                int index = i;
                var slot = m_142416_(Button.m_253074_(Component.m_237115_("screen.shadowslave.charms.slot"),
                        b -> ModNetwork.sendToServer(new SoulSeaActionPacket(
                                SoulSeaActionPacket.Action.SUMMON_MEMORY, index)))
                        .m_252987_(left + W - 56, y + shown * 20, 56, 16).m_253136_());
                slot.f_93623_ = room;
                shown++;
            }
        }

        // Kept at least 26 px above the bottom edge on short screens.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), b -> m_7379_())
                .m_252987_(f_96543_ / 2 - 50, Math.min(f_96544_ - 26, top + 204), 100, 20).m_253136_());
    }

    /** Where the grid is drawn, for drawing and for hit-testing alike. */
    private int gridTop() {
        return top + 30;
    }

    private int gridBottom() {
        // Ceiling division with at least one row, capped at four rows, which is the 20 cells
        // drawn; e.g. capacity 7 gives (7 + 4) / 5 = 2 rows, so the grid is 48 px tall.
        int rows = (Math.max(capacity(), 1) + COLS - 1) / COLS;
        return gridTop() + Math.min(rows, 4) * (CELL + 2);
    }

    private int gridLeft() {
        // Centres the 5 * 24 = 120 px grid in the panel: (230 - 120) / 2 = 55 px in.
        return left + (W - COLS * (CELL + 2)) / 2;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Rebuild the buttons when the held charms, the slotted ones or the
        // capacity change.
        SoulData data = data();
        // Recomputed every tick, and any difference from the stored signature triggers a rebuild.
        if (data != null && !signature(data).equals(signature)) {
            m_232761_();
        }
    }

    private String signature(SoulData data) {
        StringBuilder sb = new StringBuilder();
        for (MemoryEntry m : data.getMemories()) {
            if (m.charm) {
                // Held charms contribute id, nonce, tier and level, slotted ones only their id,
                // and capacity comes last. A change to any of these alters the string.
                sb.append(m.id).append(m.nonce).append(m.tier).append(m.level).append(';');
            }
        }
        sb.append('|');
        for (MemoryEntry m : slotted(data)) {
            sb.append(m.id).append(';');
        }
        return sb.append(capacity()).toString();
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        SoulData data = data();
        if (data != null) {
            List<MemoryEntry> in = slotted(data);
            // Returns -1 outside the grid, which fails the check below.
            int cell = cellAt(mx, my);
            // Slotted memories fill cells from 0 in list order, as drawn, so only cells below
            // in.size() hold one.
            if (cell >= 0 && cell < in.size()) {
                // A filled cell returns its memory to the pool; empty cells fall
                // through to the default handling.
                int index = data.getMemories().indexOf(in.get(cell));
                if (index >= 0) {
                    ModNetwork.sendToServer(new SoulSeaActionPacket(
                            SoulSeaActionPacket.Action.DISMISS_MEMORY, index));
                }
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    /** The grid cell under the cursor, or -1. */
    private int cellAt(double mx, double my) {
        int cap = capacity();
        // Uses the same positions as rendering, capped at 20 cells; the 2 px gaps between cells
        // match nothing.
        for (int i = 0; i < Math.min(cap, 20); i++) {
            int x = gridLeft() + (i % COLS) * (CELL + 2);
            int y = gridTop() + (i / COLS) * (CELL + 2);
            if (mx >= x && mx < x + CELL && my >= y && my < y + CELL) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, top, TITLE);

        SoulData data = data();
        if (data == null) {
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }

        List<MemoryEntry> in = slotted(data);
        int cap = capacity();
        // The count's wording depends on CharmSlots.ownSlots(), while the numbers are slotted
        // count and capacity either way.
        Component count = Component.m_237110_(
                CharmSlots.ownSlots() ? "screen.shadowslave.charms.count"
                        : "screen.shadowslave.charms.count_curios", in.size(), cap);
        g.m_280653_(f_96547_, count, f_96543_ / 2, top + 14, DIM);

        // The slot grid, showing at most 20 cells of the player's capacity.
        MemoryEntry hovered = null;
        for (int i = 0; i < Math.min(cap, 20); i++) {
            int x = gridLeft() + (i % COLS) * (CELL + 2);
            int y = gridTop() + (i / COLS) * (CELL + 2);
            // The edge is filled 1 px larger and the slot drawn over it, leaving a 1 px border.
            g.m_280509_(x - 1, y - 1, x + CELL + 1, y + CELL + 1, EDGE);
            g.m_280509_(x, y, x + CELL, y + CELL, SLOT);

            if (i < in.size()) {
                ItemStack icon = MemoryDef.icon(in.get(i));
                if (!icon.m_41619_()) {
                    g.m_280480_(icon, x + 3, y + 3);
                }
                // Only filled cells produce a tooltip; it is drawn last so it sits above the
                // buttons.
                if (mouseX >= x && mouseX < x + CELL && mouseY >= y && mouseY < y + CELL) {
                    hovered = in.get(i);
                }
            }
        }

        // The pool: charms that aren't slotted.
        int y = gridBottom() + 4;
        List<MemoryEntry> loose = new ArrayList<>();
        for (MemoryEntry m : data.getMemories()) {
            if (m.charm && !in.contains(m)) {
                loose.add(m);
            }
        }

        // The "none" text appears only when the player holds no charms at all.
        if (loose.isEmpty() && in.isEmpty()) {
            g.m_280554_(f_96547_, Component.m_237115_("screen.shadowslave.charms.none"),
                    left, y + 2, W, DIM);
        } else {
            g.m_280614_(f_96547_, Component.m_237115_("screen.shadowslave.charms.loose"),
                    left, y, TITLE, false);
            if (loose.isEmpty()) {
                g.m_280614_(f_96547_, Component.m_237115_("screen.shadowslave.charms.loose_none"),
                        left, y + 18, DIM, false);
            }
            for (int i = 0; i < loose.size() && i < 5; i++) {
                MemoryEntry m = loose.get(i);
                int ry = y + 14 + i * 20;
                ItemStack icon = MemoryDef.icon(m);
                if (!icon.m_41619_()) {
                    g.m_280480_(icon, left, ry);
                }
                // Names are trimmed to 150 px so they end at left + 170, before the slot button at
                // left + 174.
                g.m_280056_(f_96547_, f_96547_.m_92834_(m.displayName().getString(), 150),
                        left + 20, ry + 1, TEXT, false);
                g.m_280614_(f_96547_, MemoryDef.tierLine(m.tier, m.level),
                        left + 20, ry + 10, DIM, false);
            }
            if (loose.size() > 5) {
                // Placed below the fifth row, which starts at y + 94.
                g.m_280614_(f_96547_, Component.m_237110_("screen.shadowslave.charms.more",
                        loose.size() - 5), left, y + 14 + 100, DIM, false);
            }
        }

        g.m_280554_(f_96547_, Component.m_237115_("screen.shadowslave.charms.help"),
                left, Math.min(f_96544_ - 60, top + 170), W, DIM);

        super.m_88315_(g, mouseX, mouseY, partialTick);

        if (hovered != null) {
            List<Component> tip = List.of(hovered.displayName(),
                    MemoryDef.tierLine(hovered.tier, hovered.level),
                    Component.m_237115_("screen.shadowslave.charms.click_to_return"));
            g.m_280666_(f_96547_, tip, mouseX, mouseY);
        }
    }

    @Override
    public void m_7379_() {
        // Going back restores the parent screen, which may be null.
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
