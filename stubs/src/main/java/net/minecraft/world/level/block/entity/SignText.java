// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.network.chat.Component;

// One face of a sign: its four lines; immutable, every change gives a new text.
public class SignText {
    private final Component[] messages;

    public SignText() { this(new Component[]{Component.m_237119_(), Component.m_237119_(), Component.m_237119_(), Component.m_237119_()}); }
    private SignText(Component[] messages) { this.messages = messages; }

    public SignText m_276913_(int line, Component text) { // setMessage
        Component[] next = Arrays.copyOf(messages, messages.length);
        next[line] = text;
        return new SignText(next);
    }
    public Component m_276945_(int line, boolean filtered) { return messages[line]; } // getMessage
}
