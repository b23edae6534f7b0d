// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;

/** Holds a trader still while a player near it trades; ends the trade when stopped. */
public class TradeWithPlayerGoal extends Goal {
    private final AbstractVillager mob;

    public TradeWithPlayerGoal(AbstractVillager mob) { this.mob = mob; this.m_7021_(EnumSet.of(Goal.Flag.JUMP, Goal.Flag.MOVE)); }

    @Override
    public boolean m_8036_() {
        // Lacks Minecraft's on-ground and just-hurt checks.
        if (!this.mob.m_6084_() || this.mob.m_20069_()) return false;
        Player p = this.mob.m_7962_();
        return p != null && this.mob.m_20280_(p) <= 16.0D;
    }

    @Override public void m_8056_() { this.mob.m_21573_().m_26573_(); }
    @Override public void m_8041_() { this.mob.m_7189_(null); }
}
