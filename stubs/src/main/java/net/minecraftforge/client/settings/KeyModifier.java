// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.settings;

public enum KeyModifier {
    ALT, CONTROL, NONE, SHIFT;
}
