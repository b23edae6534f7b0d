// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class FlyingMob extends net.minecraft.world.entity.Mob {
    protected FlyingMob(EntityType<? extends FlyingMob> type, Level level) { super(type, level); }
    /**
     * Minecraft's FlyingMob keeps Mob's ground navigation; this stub gives it flying navigation.
     */
    @Override protected net.minecraft.world.entity.ai.navigation.PathNavigation m_6037_(Level level) { return new net.minecraft.world.entity.ai.navigation.FlyingPathNavigation(this, level); } // createNavigation: it flies
}
