// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

/** One entry of the client's player list. */
public class PlayerInfo {
    private final GameProfile profile;
    public PlayerInfo(GameProfile profile) { this.profile = profile; }
    public GameProfile m_105312_() { return profile; } // getProfile
}
