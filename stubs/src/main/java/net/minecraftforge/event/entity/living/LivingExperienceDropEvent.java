// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

@net.minecraftforge.eventbus.api.Cancelable
public class LivingExperienceDropEvent extends LivingEvent {
    private final Player attackingPlayer;
    private final int originalExperiencePoints;
    private int droppedExperiencePoints;
    public LivingExperienceDropEvent(LivingEntity entity, Player attackingPlayer, int originalExperience) {
        super(entity);
        this.attackingPlayer = attackingPlayer;
        this.originalExperiencePoints = this.droppedExperiencePoints = originalExperience;
    }
    public int getDroppedExperience() { return droppedExperiencePoints; }
    public void setDroppedExperience(int v) { droppedExperiencePoints = v; }
    public Player getAttackingPlayer() { return attackingPlayer; }
    public int getOriginalExperience() { return originalExperiencePoints; }
}
