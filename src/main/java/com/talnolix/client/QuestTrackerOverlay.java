package com.talnolix.client;

import com.talnolix.config.ClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The quest tracker on the right side of the screen: each tracked quest's title and objectives
 * with their counts, the hand-in line once a quest is ready, and the server goal when tracked.
 * It draws the last snapshot the server pushed (see {@code Quests.sendTracker}).
 */
public final class QuestTrackerOverlay implements IGuiOverlay {

    public static final QuestTrackerOverlay INSTANCE = new QuestTrackerOverlay();

    /** Panel width and the gap kept from the right edge. */
    private static final int W = 150;
    private static final int MARGIN = 6;
    private static final int LINE = 10;

    private static final int TITLE = 0xFFE6C27A;
    private static final int GOAL_TITLE = 0xFFFF9F5A;
    private static final int TEXT = 0xFFE6E0F2;
    private static final int DONE = 0xFF8FE08F;
    private static final int DIM = 0xFF9A8AB0;

    /** The last snapshot; empty until the first push and after leaving a world. */
    private static CompoundTag state = new CompoundTag();

    /** Replaces the snapshot; a push always carries the whole tracker. */
    public static void onState(CompoundTag tag) {
        // The tag is held as given. Nothing here copies it.
        state = tag;
    }

    /** Drops the snapshot, so nothing from the last world shows in the next one. */
    public static void forget() {
        state = new CompoundTag();
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Hidden with F1, on the debug screen, in spectator mode, while chatting, or when off.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_
                || mc.f_91074_.m_5833_() || mc.f_91080_ instanceof ChatScreen || !shown()) {
            return;
        }
        // Entries are compound tags (type 10). A snapshot without entries yields an empty list.
        ListTag entries = state.m_128437_("entries", 10);
        boolean goal = state.m_128441_("goal");
        // Nothing at all is drawn until the server has sent quests or a goal.
        if (entries.isEmpty() && !goal) return;

        Font font = mc.f_91062_;
        // The panel is right-aligned. On a 400-wide screen it starts at x 244.
        int x = width - W - MARGIN;
        // The config value is a fraction of the screen height. For example, 0.30 of 240 places the
        // top at 72.
        int y = (int) (height * top());
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag e = entries.m_128728_(i);
            y = text(g, font, read(e.m_128461_("title")), x, y, TITLE);
            ListTag lines = e.m_128437_("lines", 10);
            for (int j = 0; j < lines.size(); j++) {
                CompoundTag l = lines.m_128728_(j);
                int have = l.m_128451_("have"), need = l.m_128451_("need");
                // A met objective turns green; its count never shows more than it needs.
                Component line = Component.m_237113_(" " + Math.min(have, need) + "/" + need + " ")
                        .m_7220_(read(l.m_128461_("text")));
                // An objective with a need of 0 counts as met.
                y = text(g, font, line, x, y, have >= need ? DONE : TEXT);
            }
            // The ready line is drawn only when the server sent one.
            if (e.m_128441_("ready")) y = text(g, font, read(e.m_128461_("ready")), x, y, DONE);
            // A 4-pixel gap separates one quest from the next.
            y += 4;
        }
        if (goal) {
            CompoundTag t = state.m_128469_("goal");
            y = text(g, font, read(t.m_128461_("title")), x, y, GOAL_TITLE);
            y = text(g, font, Component.m_237113_(" ").m_7220_(read(t.m_128461_("objective"))), x, y, TEXT);
            y = text(g, font, Component.m_237110_("hud.shadowslave.tracker.goal_progress",
                    t.m_128454_("progress"), t.m_128454_("target"), t.m_128454_("mine")), x, y, TEXT);
            // The end is a game time; ticks left become whole seconds, rounded up, then h:mm:ss.
            long left = Math.max(0, t.m_128454_("ends_at") - mc.f_91073_.m_46467_());
            // For example, 73,000 ticks left is 3,650 s, shown as 1:00:50. Hours are not padded. A
            // deadline already passed shows 0:00:00.
            long s = (left + 19) / 20;
            text(g, font, Component.m_237110_("hud.shadowslave.tracker.goal_ends",
                    s / 3600 + ":" + String.format("%02d:%02d", s / 60 % 60, s % 60)), x, y, DIM);
        }
    }

    /** Draws one line, wrapped to the panel width, and returns the y below it. */
    private static int text(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        g.m_280554_(font, text, x, y, W, color);
        // A line that wraps advances by all its rows plus the same extra gap. That gap is LINE
        // less the font's line height.
        return y + font.m_239133_(text, W) + (LINE - font.f_92710_);
    }

    /** A component sent as JSON; broken text shows as nothing rather than failing the frame. */
    private static Component read(String json) {
        // Empty text skips the parser.
        if (json.isEmpty()) return Component.m_237119_();
        try {
            Component c = Component.Serializer.m_130701_(json);
            // The parser can return null, and that too shows as nothing.
            return c == null ? Component.m_237119_() : c;
        } catch (RuntimeException bad) {
            return Component.m_237119_();
        }
    }

    private static boolean shown() {
        // While reading the config throws IllegalStateException, the tracker shows.
        try { return ClientConfig.HUD_TRACKER.get(); }
        catch (IllegalStateException notLoaded) { return true; }
    }

    private static double top() {
        // Falls back to 30% down the screen while the config cannot be read.
        try { return ClientConfig.HUD_TRACKER_Y.get(); }
        catch (IllegalStateException notLoaded) { return 0.30; }
    }

    private QuestTrackerOverlay() {}
}
