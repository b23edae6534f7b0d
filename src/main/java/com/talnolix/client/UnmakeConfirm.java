/*
 * Asks the player to confirm an unmake offer by showing its title and summary lines in a confirm
 * dialog, sending the unmake request only on yes; either answer returns to the screen that was
 * open before.
 */
package com.talnolix.client;

import com.talnolix.network.ModNetwork;
import com.talnolix.network.UnmakeOfferPacket;
import com.talnolix.network.UnmakePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Confirmation screen for an unmake offer, listing its summary lines. */
public final class UnmakeConfirm {

    private UnmakeConfirm() {}

    public static void open(UnmakeOfferPacket offer) {
        Minecraft mc = Minecraft.m_91087_();
        // Captured before the dialog replaces it, so either answer can restore it.
        Screen back = mc.f_91080_;
        MutableComponent body = Component.m_237119_();
        for (int i = 0; i < offer.lines().size(); i++) {
            // Breaks go between lines, not before the first, so n lines give n-1 breaks.
            if (i > 0) {
                body.m_130946_("\n");
            }
            body.m_7220_(offer.lines().get(i));
        }
        mc.m_91152_(new ConfirmScreen(yes -> {
            if (yes) {
                // The offer's id ties the reply to this offer; nothing is sent on cancel.
                ModNetwork.sendToServer(new UnmakePacket(true, offer.id()));
            }
            mc.m_91152_(back);
        }, Component.m_237110_("unmake.shadowslave.offer.title", offer.name()),
                body,
                Component.m_237115_("unmake.shadowslave.offer.yes"),
                Component.m_237115_("gui.cancel")));
    }
}
