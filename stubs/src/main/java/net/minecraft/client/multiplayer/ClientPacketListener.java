// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The client's connection: here it only keeps the player list. */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public PlayerInfo m_104949_(UUID id) { return players.get(id); } // getPlayerInfo
    /** Stand-in host: a player joined the list. */
    public void addPlayer(PlayerInfo info) { players.put(info.m_105312_().getId(), info); }
    public void removePlayer(UUID id) { players.remove(id); }
}
