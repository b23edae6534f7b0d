// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends net.minecraft.client.gui.components.AbstractButton {
    protected final OnPress f_93717_; // onPress

    /**
     * No narration creator is taken, whereas Minecraft's Button constructor also takes a
     * CreateNarration, which its Builder fills with the default message narration.
     */
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.f_93717_ = onPress;
    }
    @Override public void m_5691_() { f_93717_.m_93750_(this); } // onPress

    public static Builder m_253074_(Component message, OnPress onPress) { return new Builder(message, onPress); } // builder
    public static Builder builder(Component message, OnPress onPress) { return m_253074_(message, onPress); }

    public interface OnPress {
        void m_93750_(Button button); // onPress
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x, y, width = 150, height = 20;

        public Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }
        public Builder m_252794_(int x, int y) { this.x = x; this.y = y; return this; }          // pos
        public Builder m_252780_(int width) { this.width = width; return this; }                 // width
        public Builder m_253046_(int width, int height) { this.width = width; this.height = height; return this; } // size
        public Builder m_252987_(int x, int y, int width, int height) { return m_252794_(x, y).m_253046_(width, height); } // bounds
        public Builder bounds(int x, int y, int width, int height) { return m_252987_(x, y, width, height); }
        public Builder m_257505_(Tooltip tooltip) { this.tooltip = tooltip; return this; }      // tooltip
        public Button m_253136_() {                                                              // build
            Button b = new Button(x, y, width, height, message, onPress);
            b.m_257544_(tooltip);
            return b;
        }
        public Button build() { return m_253136_(); }
    }
}
