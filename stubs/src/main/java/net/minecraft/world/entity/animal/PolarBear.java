// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Vanilla mob made by its EntityType constant. */
public class PolarBear extends net.minecraft.world.entity.animal.Animal {
    public PolarBear(EntityType<? extends PolarBear> type, Level level) {
        super(type, level);
    }
}
