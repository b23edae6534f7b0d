// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Vanilla mob made by its EntityType entry. */
public class Shulker extends net.minecraft.world.entity.animal.AbstractGolem implements net.minecraft.world.entity.monster.Enemy {
    /**
     * No bullets or teleporting here, unlike Minecraft.
     */
    public Shulker(EntityType<? extends Shulker> type, Level level) { super(type, level); }
}
