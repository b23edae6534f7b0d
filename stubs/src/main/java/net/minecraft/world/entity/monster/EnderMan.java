// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Vanilla mob made by its EntityType entry. */
public class EnderMan extends net.minecraft.world.entity.monster.Monster {
    public EnderMan(EntityType<? extends EnderMan> type, Level level) { super(type, level); }
}
