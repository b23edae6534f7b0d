// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level;

import java.util.Locale;
import net.minecraft.network.chat.Component;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public Component m_151499_() { return Component.m_237115_("gameMode." + name().toLowerCase(Locale.ROOT)); } // getShortDisplayName
}
