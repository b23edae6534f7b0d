// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.event;

public class InputEvent extends net.minecraftforge.eventbus.api.Event {
    /** A raw key press, release or repeat (GLFW codes). */
    public static class Key extends net.minecraftforge.client.event.InputEvent {
        private final int key, scanCode, action, modifiers;
        public Key(int key, int scanCode, int action, int modifiers) { this.key = key; this.scanCode = scanCode; this.action = action; this.modifiers = modifiers; }
        public int getKey() { return key; }
        public int getScanCode() { return scanCode; }
        public int getAction() { return action; }
        public int getModifiers() { return modifiers; }
    }
}
