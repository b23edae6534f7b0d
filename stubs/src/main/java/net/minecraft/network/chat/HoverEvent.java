// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.Objects;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) { this.action = action; this.value = value; }
    public Action<?> m_130820_() { return action; }                                       // getAction
    @SuppressWarnings("unchecked")
    public <T> T m_130823_(Action<T> action) { return this.action == action ? (T) value : null; } // getValue

    @Override public boolean equals(Object o) { return o instanceof HoverEvent h && h.action == action && Objects.equals(h.value, value); }
    @Override public int hashCode() { return Objects.hash(action, value); }
    @Override public String toString() { return "HoverEvent{action=" + action + ", value='" + value + "'}"; }

    public static class Action<T> {
        /**
         * Only show_text exists in this stub; Minecraft's Action also defines show_item and
         * show_entity.
         */
        public static final Action<Component> f_130831_ = new Action<>("show_text");       // SHOW_TEXT
        public static final Action<Component> SHOW_TEXT = f_130831_;
        private final String name;

        private Action(String name) { this.name = name; }
        public String m_130861_() { return name; }                                        // getName
        @Override public String toString() { return "<action " + name + ">"; }
    }
}
