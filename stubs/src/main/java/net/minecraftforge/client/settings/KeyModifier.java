// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.settings;

import com.mojang.blaze3d.platform.InputConstants;

public enum KeyModifier {
    CONTROL(341, 345), SHIFT(340, 344), ALT(342, 346), NONE();

    private final int[] keys;
    KeyModifier(int... keys) { this.keys = keys; }

    /** The key code held for this modifier (the left one), or -1 for NONE. */
    public int keyCode() { return keys.length == 0 ? -1 : keys[0]; }
    public boolean matches(InputConstants.Key key) {
        for (int k : keys) if (key.m_84873_() == k && key.m_84868_() == InputConstants.Type.KEYSYM) return true;
        return false;
    }
    public boolean isActive(IKeyConflictContext context) {
        // NONE is always active here; in Forge it is false while another modifier is held, unless
        // the context conflicts with IN_GAME.
        if (this == NONE) return true;
        for (int k : keys) if (InputConstants.HELD.contains(k)) return true;
        return false;
    }
}
