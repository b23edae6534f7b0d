// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class AmphibiousPathNavigation extends PathNavigation {
    public AmphibiousPathNavigation(Mob mob, Level level) { super(mob, level); }
    @Override protected boolean walksLevel() { return !this.mob.m_20069_(); } // swims the straight line in water, walks on land
}
