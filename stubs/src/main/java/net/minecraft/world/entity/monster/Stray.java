// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Stray extends net.minecraft.world.entity.monster.AbstractSkeleton {
    /**
     * No slowness arrows here, unlike Minecraft's stray.
     */
    public Stray(EntityType<? extends Stray> type, Level level) { super(type, level); }
}
