// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class PatrollingMonster extends net.minecraft.world.entity.monster.Monster {
    /**
     * No patrol state here, unlike Minecraft.
     */
    protected PatrollingMonster(EntityType<? extends PatrollingMonster> type, Level level) { super(type, level); }
}
