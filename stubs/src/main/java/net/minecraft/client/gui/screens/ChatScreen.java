// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The chat input. */
public class ChatScreen extends net.minecraft.client.gui.screens.Screen {
    /**
     * initial is ignored here; Minecraft's ChatScreen puts it in the input box.
     */
    public ChatScreen(String initial) { super(Component.m_237115_("chat_screen.title")); }
}
