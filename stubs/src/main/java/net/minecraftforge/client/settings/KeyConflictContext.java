// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL, GUI, IN_GAME;

    @Override public boolean isActive() {
        boolean screen = Minecraft.m_91087_().f_91080_ != null;
        return this == UNIVERSAL || (this == GUI ? screen : !screen);
    }
    /**
     * Unlike Forge, where GUI and IN_GAME conflict only with themselves, here GUI and IN_GAME also
     * conflict with UNIVERSAL.
     */
    @Override public boolean conflicts(IKeyConflictContext other) { return this == other || this == UNIVERSAL || other == UNIVERSAL; }
}
