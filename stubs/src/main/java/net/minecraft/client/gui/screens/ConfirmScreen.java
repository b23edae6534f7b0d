// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Asks a yes/no question; the callback hears the answer. */
public class ConfirmScreen extends net.minecraft.client.gui.screens.Screen {
    protected final BooleanConsumer f_95649_; // callback
    private final Component message, yesButton, noButton;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yes, Component no) {
        super(title);
        this.f_95649_ = callback; this.message = message; this.yesButton = yes; this.noButton = no;
    }
    @Override protected void m_7856_() {
        m_142416_(Button.m_253074_(yesButton, b -> f_95649_.accept(true)).m_252987_(f_96543_ / 2 - 155, f_96544_ / 6 + 96, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(noButton, b -> f_95649_.accept(false)).m_252987_(f_96543_ / 2 + 5, f_96544_ / 6 + 96, 150, 20).m_253136_());
    }
    @Override public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        // No background is drawn first here. Minecraft's ConfirmScreen calls renderBackground
        // before drawing the title and message.
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 70, 0xFFFFFF);
        g.m_280554_(f_96547_, message, f_96543_ / 2 - 150, 90, 300, 0xFFFFFF);
        super.m_88315_(g, mx, my, partialTick);
    }
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        if (key == 256) { f_95649_.accept(false); return true; }
        return super.m_7933_(key, scan, modifiers);
    }
}
