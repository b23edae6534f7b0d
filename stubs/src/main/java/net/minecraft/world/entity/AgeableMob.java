// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends net.minecraft.world.entity.PathfinderMob {
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }

    /**
     * Minecraft declares this abstract.
     */
    @Nullable public AgeableMob m_142606_(ServerLevel level, AgeableMob otherParent) { return null; } // getBreedOffspring: no breeding in the stand-in
}
