package com.talnolix.client;

import com.talnolix.aspect.Aspects;
import com.talnolix.network.AspectAnswerPacket;
import com.talnolix.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Offers a single aspect to accept or decline and reports the answer to the
 * server. Closing it without an answer sends a decline. See {@link AspectAnswerPacket}.
 */
public class AspectOfferScreen extends Screen {

    private static final int TITLE = 0xF2D36B;
    private static final int TEXT = 0xE6E0F2;
    private static final int DIM = 0x9A8AB0;
    private static final int FLAW = 0xE07070;

    private final ResourceLocation aspect;
    @Nullable
    private final ResourceLocation current;

    /** Set once an answer has been sent, so onClose doesn't send a second one. */
    private boolean answered = false;

    private int left;
    private int width2;
    private int top;

    public AspectOfferScreen(ResourceLocation aspect, @Nullable ResourceLocation current) {
        super(Component.m_237115_("screen.shadowslave.aspect_offer.title"));
        this.aspect = aspect;
        this.current = current;
    }

    public static void open(ResourceLocation aspect, @Nullable ResourceLocation current) {
        // The server's new offer has already replaced the old one, so the screen it replaces here
        // sends no decline, which would clear the new offer.
        if (Minecraft.m_91087_().f_91080_ instanceof AspectOfferScreen old) old.answered = true;
        Minecraft.m_91087_().m_91152_(new AspectOfferScreen(aspect, current));
    }

    @Override
    protected void m_7856_() {
        // Panel is at most 300 wide and keeps a 10-pixel margin each side on narrow screens; a
        // screen 200 wide gives width2 180 and left 10.
        width2 = Math.min(300, f_96543_ - 20);
        left = f_96543_ / 2 - width2 / 2;
        // Content starts 90 above the centre but never closer than 16 to the top edge, so the
        // fixed 150 offset of the buttons below stays on screen for heights down to about 200.
        top = Math.max(16, f_96544_ / 2 - 90);

        // The two 100-wide buttons sit 104 left and 4 right of centre, leaving an 8-pixel gap
        // between them.
        m_142416_(Button.m_253074_(Component.m_237115_("screen.shadowslave.aspect_offer.accept"),
                        b -> answer(true))
                .m_252987_(f_96543_ / 2 - 104, top + 150, 100, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.shadowslave.aspect_offer.decline"),
                        b -> answer(false))
                .m_252987_(f_96543_ / 2 + 4, top + 150, 100, 20).m_253136_());
    }

    private void answer(boolean accept) {
        // Flag is set before anything else so the close that follows cannot add a second, contrary
        // answer.
        answered = true;
        ModNetwork.sendToServer(new AspectAnswerPacket(accept));
        // Setting no screen closes this one without going through onClose, so this is the only
        // packet sent on this path.
        Minecraft.m_91087_().m_91152_(null);
    }

    /** Closing without an answer counts as a refusal. */
    @Override
    public void m_7379_() {
        // Escape or any other close path with no button pressed sends exactly one decline.
        if (!answered) {
            answered = true;
            ModNetwork.sendToServer(new AspectAnswerPacket(false));
        }
        super.m_7379_();
    }

    /** Being replaced by another screen without an answer also counts as a refusal, unless a new
     *  offer replaces it (see open). */
    @Override
    public void m_7861_() {
        if (!answered) {
            answered = true;
            ModNetwork.sendToServer(new AspectAnswerPacket(false));
        }
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        // False keeps the game running while the offer is open rather than pausing in single
        // player.
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);

        String key = Aspects.translationKey(aspect);
        int y = top;

        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, y, TITLE);
        g.m_280653_(f_96547_, Component.m_237115_(key), f_96543_ / 2, y + 16, TITLE);
        g.m_280653_(f_96547_, Component.m_237110_("screen.shadowslave.aspect.rank",
                Component.m_237115_(Aspects.rankKey(aspect))), f_96543_ / 2, y + 28, TITLE);

        y += 42;
        if (Aspects.isLost(aspect)) {
            g.m_280653_(f_96547_, Component.m_237115_("screen.shadowslave.aspect.lost"),
                    f_96543_ / 2, y - 2, 0xE08A2E);
            y += 10;
            // Every wrap result is the y just below its block, plus a small gap, so the following
            // blocks stack under text of any length.
            y = wrap(g, Component.m_237115_("screen.shadowslave.aspect.lost.desc"), y, 0xE08A2E) + 4;
        }

        y = wrap(g, Component.m_237115_(key + ".desc"), y, TEXT) + 6;

        g.m_280614_(f_96547_, Component.m_237110_("screen.shadowslave.aspect.flaw",
                Component.m_237115_(key + ".flaw")), left, y, FLAW, false);
        y += 11;
        y = wrap(g, Component.m_237115_(key + ".flaw.desc"), y, DIM) + 8;

        // Tell whether accepting replaces the current aspect.
        Component warning = current == null
                ? Component.m_237115_("screen.shadowslave.aspect_offer.no_current")
                : Component.m_237110_("screen.shadowslave.aspect_offer.replaces",
                        Component.m_237115_(Aspects.translationKey(current)));
        // Last block, so its returned y is not needed.
        wrap(g, warning, y, DIM);

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** Word-wraps to the panel width and returns the y just below the block. */
    private int wrap(GuiGraphics g, Component text, int y, int color) {
        g.m_280554_(f_96547_, text, left, y, width2, color);
        return y + f_96547_.m_239133_(text, width2);
    }
}
