// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Endermite extends net.minecraft.world.entity.monster.Monster {
    public Endermite(EntityType<? extends Endermite> type, Level level) { super(type, level); }
}
