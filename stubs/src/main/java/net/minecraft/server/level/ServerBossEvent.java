// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;

/** A boss bar on the server: which players see it, and whether it is shown. */
public class ServerBossEvent extends net.minecraft.world.BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    private static final Set<ServerBossEvent> ALL = Collections.newSetFromMap(new java.util.WeakHashMap<>());

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) { super(UUID.randomUUID(), name, color, overlay); ALL.add(this); }

    /** Stand-in host: the bars that player's client shows (visible ones it was added to), as the boss-event packets tell it. */
    public static java.util.List<net.minecraft.world.BossEvent> shownTo(ServerPlayer player) {
        java.util.List<net.minecraft.world.BossEvent> out = new ArrayList<>();
        for (ServerBossEvent e : new ArrayList<>(ALL)) if (e.visible && e.players.contains(player)) out.add(e);
        return out;
    }

    public void m_6543_(ServerPlayer player) { players.add(player); }                      // addPlayer
    public void m_6539_(ServerPlayer player) { players.remove(player); }                   // removePlayer
    public void m_7706_() { players.clear(); }                                            // removeAllPlayers
    /**
     * A snapshot copy here; the game returns a live read-only view of the set.
     */
    public Collection<ServerPlayer> m_8324_() { return Collections.unmodifiableCollection(new ArrayList<>(players)); } // getPlayers
    public boolean m_8323_() { return visible; }                                          // isVisible
    public void m_8321_(boolean visible) { this.visible = visible; }                      // setVisible
}
