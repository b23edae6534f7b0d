// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Guardian extends net.minecraft.world.entity.monster.Monster {
    public Guardian(EntityType<? extends Guardian> type, Level level) { super(type, level); }
}
