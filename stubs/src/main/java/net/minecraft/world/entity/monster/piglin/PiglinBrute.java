// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Vanilla mob made by its EntityType constant. */
public class PiglinBrute extends net.minecraft.world.entity.monster.piglin.AbstractPiglin {
    public PiglinBrute(EntityType<? extends PiglinBrute> type, Level level) {
        super(type, level);
    }
}
