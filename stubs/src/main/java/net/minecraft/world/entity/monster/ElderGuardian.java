// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ElderGuardian extends net.minecraft.world.entity.monster.Guardian {
    /**
     * No mining fatigue here, unlike Minecraft.
     */
    public ElderGuardian(EntityType<? extends ElderGuardian> type, Level level) { super(type, level); }
}
