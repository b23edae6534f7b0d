// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class SpellcasterIllager extends net.minecraft.world.entity.monster.AbstractIllager {
    protected SpellcasterIllager(EntityType<? extends SpellcasterIllager> type, Level level) { super(type, level); }
}
