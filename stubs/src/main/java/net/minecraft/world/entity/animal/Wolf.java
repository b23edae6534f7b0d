// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Wolf extends net.minecraft.world.entity.TamableAnimal {
    private int remainingPersistentAngerTime;

    public Wolf(EntityType<? extends Wolf> type, Level level) { super(type, level); }

    /**
     * Only stored: never counts down, unlike Minecraft.
     */
    public void m_7870_(int ticks) { this.remainingPersistentAngerTime = ticks; }           // setRemainingPersistentAngerTime
}
