/*
 * Runs a two-step modal choice on the client. Step 1 offers the two infection modes. Step 2 offers
 * Commoner or a clan, and its final click sends one SpellChoicePacket to the server and closes the
 * screen. The current step and the chosen mode live in fields, and each step button rebuilds the
 * widgets so m_7856_ lays out the other step. The render method draws the title and the wrapped
 * body lines that m_7856_ computes.
 */
package com.talnolix.client;

import com.talnolix.network.ModNetwork;
import com.talnolix.network.SpellChoicePacket;
import com.talnolix.nightmare.FirstGate;
import com.talnolix.soul.InfectionMode;
import com.talnolix.soul.Origin;
import com.talnolix.spell.Clans;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * The First Gate's two-step client screen: first the infection-risk choice
 * (accept vs chance), then heritage — Commoner or one of the Clans. The
 * Accept tooltip differs when entering through the Gateway. The screen
 * cannot be closed with Escape.
 */
public class SpellScreen extends Screen {
    private static final int BUTTON_W = 150;
    private static final int BUTTON_H = 20;
    private static final int TEXT_COLOR = 0xD8C8FF;

    /**
     * These flags only set the active state of each step-1 button, so a disallowed option stays
     * visible but cannot be clicked.
     */
    private final boolean allowAccept;
    private final boolean allowChance;
    /**
     * Either 1 or 2; m_7856_ reads it to pick which buttons to build, so any change must be
     * followed by a widget rebuild.
     */
    private int step = 1;
    /**
     * Set only by chooseMode; finish refuses to send while it is still null.
     */
    @Nullable
    private InfectionMode chosenMode = null;
    private List<FormattedCharSequence> bodyLines = List.of();
    private int bodyTop;

    public SpellScreen(boolean allowAccept, boolean allowChance) {
        super(Component.m_237115_("screen.shadowslave.spell.title"));
        this.allowAccept = allowAccept;
        this.allowChance = allowChance;
    }

    @Override
    protected void m_7856_() {
        int cx = this.f_96543_ / 2;
        // Places the block about 90 pixels above the vertical centre but never above y 20; a
        // height of 240 gives a top of 30.
        int top = Math.max(20, this.f_96544_ / 2 - 90);
        Component body = Component.m_237115_(step == 1
                ? "screen.shadowslave.spell.step1" : "screen.shadowslave.spell.step2");
        // Wraps the step text to at most 300 pixels, or to the width minus a 20-pixel margin on
        // narrow screens; render reuses these lines.
        this.bodyLines = this.f_96547_.m_92923_(body, Math.min(300, this.f_96543_ - 40));
        this.bodyTop = top + 20;
        // Buttons start below the wrapped text at 10 pixels per line plus a 14-pixel gap; with top
        // 30 and three lines, bodyTop is 50 and y is 94.
        int y = bodyTop + this.bodyLines.size() * 10 + 14;

        if (step == 1) {
            Button accept = Button.m_253074_(
                    Component.m_237115_("screen.shadowslave.spell.accept"),
                    b -> chooseMode(InfectionMode.ACCEPT))
                    .m_252987_(cx - BUTTON_W / 2, y, BUTTON_W, BUTTON_H)
                    .m_257505_(Tooltip.m_257550_(Component.m_237115_(FirstGate.gatewayEntry()
                            ? "screen.shadowslave.spell.accept.tooltip.gateway"
                            : "screen.shadowslave.spell.accept.tooltip")))
                    .m_253136_();
            accept.f_93623_ = allowAccept;
            this.m_142416_(accept);

            Button chance = Button.m_253074_(
                    Component.m_237115_("screen.shadowslave.spell.chance"),
                    b -> chooseMode(InfectionMode.CHANCE))
                    .m_252987_(cx - BUTTON_W / 2, y + BUTTON_H + 6, BUTTON_W, BUTTON_H)
                    .m_257505_(Tooltip.m_257550_(Component.m_237115_("screen.shadowslave.spell.chance.tooltip")))
                    .m_253136_();
            chance.f_93623_ = allowChance;
            this.m_142416_(chance);
        } else {
            // The legacy choice: Commoner, or one of the Clans.
            // Commoner spans the same two-column width as the clan grid.
            int listW = 2 * BUTTON_W + 8;
            int left = cx - listW / 2;
            this.m_142416_(Button.m_253074_(
                    Component.m_237115_("screen.shadowslave.spell.commoner"),
                    b -> finish(Origin.COMMONER, null))
                    .m_252987_(left, y, listW, BUTTON_H)
                    .m_257505_(Tooltip.m_257550_(Component.m_237115_("screen.shadowslave.spell.commoner.tooltip")))
                    .m_253136_());

            // Two columns of clans.
            int columnGap = BUTTON_W + 8;
            int rowGap = BUTTON_H + 4;
            int grid = y + BUTTON_H + 8;
            List<Clans.Clan> all = Clans.ALL;
            for (int i = 0; i < all.size(); i++) {
                Clans.Clan clan = all.get(i);
                // Clans fill two per row, left to right: index 3 lands in column 1 of row 1, at
                // left + 158 and grid + 24.
                int bx = left + (i % 2) * columnGap;
                int by = grid + (i / 2) * rowGap;
                // Each clan button sends LEGACY with that clan's id, while Commoner sends a null
                // clan.
                this.m_142416_(Button.m_253074_(
                        Component.m_237115_(clan.translationKey()),
                        b -> finish(Origin.LEGACY, clan.id()))
                        .m_252987_(bx, by, BUTTON_W, BUTTON_H)
                        .m_257505_(Tooltip.m_257550_(Component.m_237115_(clan.translationKey() + ".desc")))
                        .m_253136_());
            }

            // Rounds up so an odd clan count still reserves its half-filled last row; 5 clans give
            // 3 rows, which keeps Back below the grid.
            int rows = (all.size() + 1) / 2;
            this.m_142416_(Button.m_253074_(
                    Component.m_237115_("gui.back"),
                    b -> {
                        // Goes back to step 1 but keeps chosenMode, which the next step-1 click
                        // overwrites.
                        step = 1;
                        this.m_232761_();
                    })
                    .m_252987_(cx - 50, grid + rows * rowGap + 8, 100, BUTTON_H)
                    .m_253136_());
        }
    }

    /**
     * Stores the mode and switches to step 2; the rebuild removes the step-1 buttons and lays out
     * the heritage list.
     */
    private void chooseMode(InfectionMode mode) {
        this.chosenMode = mode;
        this.step = 2;
        this.m_232761_();
    }

    private void finish(Origin origin, @Nullable ResourceLocation clan) {
        // Without a mode no packet is sent and the screen stays open.
        if (chosenMode == null) {
            return;
        }
        ModNetwork.sendToServer(new SpellChoicePacket(chosenMode, origin, clan));
        this.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws the background first, then the title and body text, then super draws the buttons
        // on top.
        this.m_280273_(g);
        int cx = this.f_96543_ / 2;
        // The title sits 20 pixels above the body, so it follows the same top that m_7856_
        // computed.
        g.m_280653_(this.f_96547_, this.f_96539_, cx, bodyTop - 20, 0xB48CFF);
        for (int i = 0; i < bodyLines.size(); i++) {
            g.m_280364_(this.f_96547_, bodyLines.get(i), cx, bodyTop + i * 10, TEXT_COLOR);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6913_() {
        // No cancel path: the choice has to be made.
        return false;
    }
}
