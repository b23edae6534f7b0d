// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A desert zombie: the zombie's ways. */
public class Husk extends net.minecraft.world.entity.monster.Zombie {
    /**
     * No hunger on hit, unlike Minecraft's husk.
     */
    public Husk(EntityType<? extends Husk> type, Level level) { super(type, level); }
}
