// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Vanilla mob made by its EntityType entry. */
public class Slime extends net.minecraft.world.entity.Mob implements net.minecraft.world.entity.monster.Enemy {
    /**
     * No size-based split on death here, unlike Minecraft.
     */
    public Slime(EntityType<? extends Slime> type, Level level) { super(type, level); }
}
