// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractGolem extends net.minecraft.world.entity.PathfinderMob {
    protected AbstractGolem(EntityType<? extends AbstractGolem> type, Level level) { super(type, level); }
}
