// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Vanilla mob made by its EntityType entry. */
public class Ghast extends net.minecraft.world.entity.FlyingMob implements net.minecraft.world.entity.monster.Enemy {
    /**
     * No fireball attack here, unlike Minecraft's ghast.
     */
    public Ghast(EntityType<? extends Ghast> type, Level level) { super(type, level); }
}
