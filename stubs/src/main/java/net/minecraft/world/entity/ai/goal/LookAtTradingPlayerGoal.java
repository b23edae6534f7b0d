// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;

/** Looks at the player the villager trades with. */
public class LookAtTradingPlayerGoal extends LookAtPlayerGoal {
    private final AbstractVillager villager;

    public LookAtTradingPlayerGoal(AbstractVillager villager) { super(villager, Player.class, 8.0F); this.villager = villager; }

    @Override
    public boolean m_8036_() {
        if (!this.villager.m_35306_()) return false;
        this.lookAt = this.villager.m_7962_();
        return true;
    }
}
