// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class FlyingPathNavigation extends PathNavigation {
    private boolean canOpenDoors, canPassDoors;

    public FlyingPathNavigation(Mob mob, Level level) { super(mob, level); }

    public void m_26440_(boolean b) { this.canOpenDoors = b; }           // setCanOpenDoors
    public void m_26443_(boolean b) { this.canPassDoors = b; }           // setCanPassDoors
    @Override protected boolean walksLevel() { return false; }          // flies the straight line
}
