// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The players logged in to the server, and who is an operator. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** The host's log-in: lists the player, remembers its profile and syncs the data to it (OnDatapackSyncEvent). */
    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
        server.m_129927_().m_11010_(player.m_36316_());
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.OnDatapackSyncEvent(this, player));
    }
    public void m_11286_(ServerPlayer player) { players.remove(player); }                 // remove

    public List<ServerPlayer> m_11314_() { return Collections.unmodifiableList(players); } // getPlayers
    public int m_11309_() { return players.size(); }                                      // getPlayerCount
    public ServerPlayer m_11259_(UUID id) {                                               // getPlayer
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }
    public ServerPlayer getPlayer(UUID id) { return m_11259_(id); }
    public ServerPlayer m_11255_(String name) {                                           // getPlayerByName
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    public String[] m_11291_() { return players.stream().map(p -> p.m_36316_().getName()).toArray(String[]::new); } // getPlayerNamesArray

    public void m_240416_(Component message, boolean overlay) {                           // broadcastSystemMessage
        for (ServerPlayer p : new ArrayList<>(players)) p.m_240418_(message, overlay);
    }

    public void m_11253_(GameProfile profile) { ops.add(profile.getId()); }                // op
    public void m_11280_(GameProfile profile) { ops.remove(profile.getId()); }             // deop
    public boolean m_11303_(GameProfile profile) { return ops.contains(profile.getId()); } // isOp
}
