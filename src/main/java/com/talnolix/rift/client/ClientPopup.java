/*
 * Turns a gate popup message into an on-screen toast. The message kind picks the branch: 0 is the
 * gate opening, 1 is the gate closing, and any other value falls to the closed popup. Each branch
 * chooses a title key, a text line, a title color and an icon item. The result is queued as a
 * GateToast that stays up for 9000 ms.
 */
package com.talnolix.rift.client;

import com.talnolix.rift.net.GatePopup;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** S→C popup: shows a gate toast picked by the message kind. */
public final class ClientPopup {
    private ClientPopup() {}

    public static void show(GatePopup m) {
        Component title;
        Component line;
        int color;
        ItemStack icon;
        switch (m.kind()) {
            case 0 -> {
                title = Component.m_237115_("ssriftbound.toast.open.title");
                line = Component.m_237110_(
                        m.eligible() ? "ssriftbound.toast.open.eligible" : "ssriftbound.toast.open.locked",
                        m.days());
                color = 0xFFAA00;
                icon = new ItemStack(Items.f_42545_);
            }
            case 1 -> {
                title = Component.m_237115_("ssriftbound.toast.closing.title");
                line = Component.m_237115_("ssriftbound.toast.closing.line");
                color = 0xFFFF55;
                icon = new ItemStack(Items.f_42524_);
            }
            default -> {
                title = Component.m_237115_("ssriftbound.toast.closed.title");
                line = Component.m_237115_("ssriftbound.toast.closed.line");
                color = 0xAA0000;
                icon = new ItemStack(Items.f_41999_);
            }
        }
        Minecraft.m_91087_().m_91300_().m_94922_(new GateToast(title, line, icon, color, 9000));
    }
}
