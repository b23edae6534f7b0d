// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

/** The player at this client. */
public class LocalPlayer extends net.minecraft.client.player.AbstractClientPlayer {
    public Input f_108618_ = new Input(); // input

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }
    @Override public boolean m_5833_() { return false; } // isSpectator
    @Override public boolean m_7500_() { return false; } // isCreative
}
