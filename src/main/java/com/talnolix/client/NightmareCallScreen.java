package com.talnolix.client;

import com.talnolix.network.ModNetwork;
import com.talnolix.network.NightmareAnswerPacket;
import com.talnolix.network.NightmareCallPacket;
import com.talnolix.nightmare.second.NightmareTiers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The countdown a Second Nightmare call shows to the invited: who calls, into which nightmare,
 * how many have joined and how long is left, with Join and Decline. Closing it gives no answer;
 * the chat link still joins until the call ends.
 */
public class NightmareCallScreen extends Screen {

    private static final int TITLE = 0xF2D36B;
    private static final int TEXT = 0xE6E0F2;
    private static final int DIM = 0x9A8AB0;

    private final long id;
    private final Component from;
    private final int tier;
    private int joined;
    private int max;
    /** Ticks left, counted down here between the server's updates. */
    private int ticks;

    private NightmareCallScreen(NightmareCallPacket p) {
        super(Component.m_237115_("screen.shadowslave.nightmare_call.title"));
        this.id = p.id();
        this.from = p.from();
        this.tier = p.tier();
        // The constructor takes its counts and clock from the opening packet, the same way a later
        // update does.
        update(p);
    }

    private void update(NightmareCallPacket p) {
        joined = p.joined();
        max = p.max();
        // The server sends whole seconds, and each update resets the local countdown to that
        // value, so drift between updates never builds up. For example, 30 s becomes 600 ticks.
        ticks = p.seconds() * 20;
    }

    /** Mode 0 opens the screen, 1 updates an open one for the same call, 2 closes it. */
    public static void onPacket(NightmareCallPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        // Opening replaces whatever screen is up, including the screen of another call.
        if (p.mode() == 0) {
            mc.m_91152_(new NightmareCallScreen(p));
            return;
        }
        // Updates and closes only touch the screen of the same call; anything else open stays.
        if (!(mc.f_91080_ instanceof NightmareCallScreen open) || open.id != p.id()) return;
        // Any mode other than 0 or 1 closes the screen.
        if (p.mode() == 1) open.update(p);
        else mc.m_91152_(null);
    }

    @Override
    protected void m_7856_() {
        // Kept at 16 or more so the title stays on short windows. A height of 300 gives 100, and a
        // height of 100 gives 16. The renderer must use the same formula so the text lines up
        // above the buttons.
        int top = Math.max(16, f_96544_ / 2 - 50);
        // The two 100-wide buttons sit 104 left and 4 right of centre, 8 pixels apart.
        m_142416_(Button.m_253074_(Component.m_237115_("screen.shadowslave.nightmare_call.join"),
                        b -> answer(true))
                .m_252987_(f_96543_ / 2 - 104, top + 70, 100, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.shadowslave.nightmare_call.decline"),
                        b -> answer(false))
                .m_252987_(f_96543_ / 2 + 4, top + 70, 100, 20).m_253136_());
    }

    /**
     * The call id goes with the answer so the server can match it to its call; the screen closes
     * once the answer is sent.
     */
    private void answer(boolean accept) {
        ModNetwork.sendToServer(new NightmareAnswerPacket(id, accept));
        Minecraft.m_91087_().m_91152_(null);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Stops at zero, so the display ends on 0:00 while it waits for the server to close the
        // screen.
        if (ticks > 0) ticks--;
    }

    @Override
    public boolean m_7043_() {
        // The game keeps running: the call's clock is the server's.
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        // Must match the top computed in the init method, or the text and the buttons drift apart.
        int top = Math.max(16, f_96544_ / 2 - 50);
        int cx = f_96543_ / 2;
        g.m_280653_(f_96547_, f_96539_, cx, top, TITLE);
        g.m_280653_(f_96547_, Component.m_237110_("screen.shadowslave.nightmare_call.from",
                from, NightmareTiers.name(tier)), cx, top + 16, TEXT);
        g.m_280653_(f_96547_, Component.m_237110_("screen.shadowslave.nightmare_call.joined",
                joined, max), cx, top + 32, TEXT);
        // Whole seconds rounded up, as minutes and two-digit seconds: 61 s shows as 1:01.
        int seconds = (ticks + 19) / 20;
        g.m_280653_(f_96547_, Component.m_237110_("screen.shadowslave.nightmare_call.left",
                seconds / 60 + ":" + String.format("%02d", seconds % 60)), cx, top + 46, DIM);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
