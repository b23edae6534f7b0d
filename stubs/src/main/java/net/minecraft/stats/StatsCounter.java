// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.stats;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import net.minecraft.world.entity.player.Player;

// A player's statistic values.
public class StatsCounter {
    protected final Object2IntMap<Stat<?>> f_13013_ = new Object2IntOpenHashMap<>(); // values
    public void m_13023_(Player player, Stat<?> stat, int amount) { m_6085_(player, stat, (int) Math.min((long) m_13015_(stat) + amount, Integer.MAX_VALUE)); } // increment
    public void m_6085_(Player player, Stat<?> stat, int value) { f_13013_.put(stat, value); } // set
    public int m_13015_(Stat<?> stat) { return f_13013_.getInt(stat); }
}
