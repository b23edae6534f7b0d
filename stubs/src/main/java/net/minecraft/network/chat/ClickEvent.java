// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.Locale;
import java.util.Objects;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) { this.action = action; this.value = value; }
    public Action m_130622_() { return action; }                                          // getAction
    public String m_130623_() { return value; }                                           // getValue

    @Override public boolean equals(Object o) { return o instanceof ClickEvent c && c.action == action && Objects.equals(c.value, value); }
    @Override public int hashCode() { return Objects.hash(action, value); }
    @Override public String toString() { return "ClickEvent{action=" + action + ", value='" + value + "'}"; }

    public enum Action {
        /**
         * Vanilla marks OPEN_FILE as not allowed from servers; this stub has no such flag.
         */
        OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD;
        public String m_130648_() { return name().toLowerCase(Locale.ROOT); }             // getName
        public static Action m_130645_(String name) {                                     // getByName
            for (Action a : values()) if (a.m_130648_().equals(name)) return a;
            return null;
        }
    }
}
