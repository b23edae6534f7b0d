/*
 * Shows the local player's aspect in a scrolling panel. Each frame it reads SoulData, then draws
 * the name and rank, an optional lost note, the description, five ability slots and the flaw. Each
 * ability's cost and cooldown come from the ClientSoulState arrays indexed by slot. It counts as
 * awake when the player's rank is at least Abilities.requiredRank for that slot. Rendering
 * measures the content height into contentH, and the mouse-wheel handler clamps the scroll against
 * it. The clamp therefore reflects the last drawn frame. The back button restores the parent
 * screen.
 */
package com.talnolix.client;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.Aspects;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The player's aspect in detail: its rank, each ability with its cost, cooldown
 * and the rank that wakes it, and its flaw. Abilities the player's rank has
 * already woken are drawn brighter.
 */
public class AspectScreen extends Screen {

    private static final int TITLE_COLOR = 0xB48CFF;
    private static final int RANK_COLOR = 0xF2D36B;
    private static final int TEXT_COLOR = 0xE6E0F2;
    private static final int DIM_COLOR = 0x9A8AB0;
    private static final int LOCKED_COLOR = 0x6A5E7A;
    private static final int FLAW_COLOR = 0xE07070;

    /**
     * The screen handed back on close; null is passed through as is.
     */
    @Nullable
    private final Screen parent;

    private int left;
    private int panelW;
    /**
     * Pixel offset of the content, kept between 0 and maxScroll() by the wheel handler.
     */
    private int scroll = 0;
    /**
     * Content height measured by the last render; it stays 0 until then, so no scrolling is
     * possible before the first frame.
     */
    private int contentH = 0;

    /** Top of the scroll viewport. */
    private int top;

    public AspectScreen(@Nullable Screen parent) {
        super(Component.m_237115_("screen.shadowslave.aspect.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        panelW = Math.min(340, f_96543_ - 40);
        left = f_96543_ / 2 - panelW / 2;
        // Centres the viewport top 120 px above the middle, but never closer than 12 px to the
        // screen's top edge.
        top = Math.max(12, f_96544_ / 2 - 120);

        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), b -> m_7379_())
                .m_252987_(f_96543_ / 2 - 50, f_96544_ - 28, 100, 20).m_253136_());
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);

        var mc = Minecraft.m_91087_();
        // Null when there is no player or no soul data; aspect then becomes null and only the
        // "none" message is drawn.
        SoulData data = mc.f_91074_ == null ? null
                : SoulDataHelper.get(mc.f_91074_).orElse(null);
        ResourceLocation aspect = data == null ? null : data.getAspect();

        // The backdrop uses top rather than y, so it does not move when the content scrolls.
        g.m_280509_(left - 10, top - 8, left + panelW + 10, viewBottom() + 4, 0xB0100818);
        // Subtracting scroll moves every line up as scroll grows.
        int y = top - scroll;

        // This early return skips clipping and the gauge, and contentH keeps its previous value.
        if (aspect == null) {
            g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, y, TITLE_COLOR);
            g.m_280653_(f_96547_, Component.m_237115_("screen.shadowslave.aspect.none"),
                    f_96543_ / 2, y + 24, DIM_COLOR);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }

        // Everything below scrolls, clipped to the viewport; the back button
        // below it stays put, so there's always a way out.
        g.m_280588_(0, top - 6, f_96543_, viewBottom());
        String key = Aspects.translationKey(aspect);
        g.m_280653_(f_96547_, Component.m_237115_(key), f_96543_ / 2, y, TITLE_COLOR);
        y += 12;
        g.m_280653_(f_96547_, Component.m_237110_("screen.shadowslave.aspect.rank",
                Component.m_237115_(Aspects.rankKey(aspect))), f_96543_ / 2, y, RANK_COLOR);
        y += 14;

        // Lost aspects are flagged plainly.
        if (Aspects.isLost(aspect)) {
            g.m_280653_(f_96547_, Component.m_237115_("screen.shadowslave.aspect.lost"),
                    f_96543_ / 2, y - 2, 0xE08A2E);
            y += 10;
            y = wrap(g, Component.m_237115_("screen.shadowslave.aspect.lost.desc"), y, 0xE08A2E) + 4;
        }

        y = wrap(g, Component.m_237115_(key + ".desc"), y, DIM_COLOR) + 8;

        // Abilities, in slot order.
        Rank rank = data.getRank();
        // Always five slots, 0 to 4, and the costs and cooldownMax arrays are indexed by slot, so
        // both must hold at least five entries.
        for (int slot = 0; slot < 5; slot++) {
            String ability = Aspects.abilityKey(aspect, slot);
            Rank needs = Abilities.requiredRank(slot);
            boolean awake = rank.atLeast(needs);

            if (ability == null) {
                // No ability in this slot - only the rank it would wake at is shown.
                g.m_280614_(f_96547_, Component.m_237110_("screen.shadowslave.aspect.unknown_ability",
                        Component.m_237115_(needs.translationKey())), left, y,
                        LOCKED_COLOR, false);
                y += 14;
                continue;
            }

            // Cost and cooldown are shown for sleeping abilities too; only the colour marks them
            // locked.
            Component header = Component.m_237115_(ability)
                    .m_7220_(Component.m_237113_("  "))
                    .m_7220_(Component.m_237110_("screen.shadowslave.aspect.stats",
                            ClientSoulState.costs[slot], formatSeconds(ClientSoulState.cooldownMax[slot])));
            g.m_280614_(f_96547_, header, left, y, awake ? TEXT_COLOR : LOCKED_COLOR, false);

            // The rank that wakes it, right-aligned so it scans in a column.
            Component wakes = Component.m_237110_(awake ? "screen.shadowslave.aspect.awake"
                    : "screen.shadowslave.aspect.wakes_at",
                    Component.m_237115_(needs.translationKey()));
            // Starting at the panel's right edge minus the text width makes the text end exactly
            // at left + panelW.
            g.m_280614_(f_96547_, wakes, left + panelW - f_96547_.m_92852_(wakes), y,
                    awake ? DIM_COLOR : LOCKED_COLOR, false);
            y += 11;
            y = wrap(g, Component.m_237115_(ability + ".desc"), y,
                    awake ? DIM_COLOR : LOCKED_COLOR) + 6;
        }

        y += 4;
        g.m_280614_(f_96547_, Component.m_237110_("screen.shadowslave.aspect.flaw",
                Component.m_237115_(key + ".flaw")), left, y, FLAW_COLOR, false);
        y += 11;
        y = wrap(g, Component.m_237115_(key + ".flaw.desc"), y, DIM_COLOR);
        // Ends the clipping started before the title, so the gauge and the back button drawn after
        // it are not cut off.
        g.m_280618_();

        // A scroll gauge on the right edge, so it is obvious there is more.
        contentH = y + scroll - top;
        // Since y ended at top - scroll + height, adding scroll and subtracting top gives the
        // height regardless of scroll; e.g. top 40, scroll 30, y 310 gives contentH 300.
        int max = maxScroll();
        if (max > 0) {
            int viewH = viewBottom() - top;
            // The bar's share of the track matches the visible share of content, with a 12 px
            // minimum; e.g. viewH 200, max 100 gives 200*200/300 = 133.
            int barH = Math.max(12, viewH * viewH / (viewH + max));
            // The bar moves from top to top + viewH - barH as scroll goes from 0 to max; e.g.
            // scroll 50 of 100 with the numbers above gives top + 33.
            int barY = top + (viewH - barH) * scroll / max;
            g.m_280509_(left + panelW + 6, barY, left + panelW + 8, barY + barH, 0xFF6A5E7A);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** The viewport's lower edge, leaving the back button below it. */
    private int viewBottom() {
        // Reserves 36 px at the bottom for the back button placed at height - 28.
        return f_96544_ - 36;
    }

    private int maxScroll() {
        // Zero whenever the content fits the viewport, which also pins scroll to 0.
        return Math.max(0, contentH - (viewBottom() - top));
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Each wheel unit moves 12 px, and a positive delta scrolls up. The int cast truncates, so
        // a delta of 0.5 moves 6 px; the result is clamped to 0..maxScroll().
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (delta * 12)));
        // Always reports the wheel event as handled.
        return true;
    }

    /** Word-wraps, returning the y just below the block so blocks can stack. */
    private int wrap(GuiGraphics g, Component text, int y, int color) {
        g.m_280554_(f_96547_, text, left, y, panelW, color);
        // Adds the wrapped block's height at panel width to y, so the next block starts right
        // below it.
        return y + f_96547_.m_239133_(text, panelW);
    }

    private static String formatSeconds(int ticks) {
        // Rounds ticks up to whole seconds at 20 per second; e.g. 21 ticks gives 2 and 0 gives 0.
        int s = (ticks + 19) / 20;
        // Whole minutes drop the seconds: 120 s gives "2m", 90 s gives "1m 30s" and 45 s gives
        // "45s".
        if (s >= 60 && s % 60 == 0) {
            return (s / 60) + "m";
        }
        return s >= 60 ? (s / 60) + "m " + (s % 60) + "s" : s + "s";
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
