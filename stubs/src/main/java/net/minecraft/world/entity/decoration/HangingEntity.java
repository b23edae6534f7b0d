// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class HangingEntity extends net.minecraft.world.entity.Entity {
    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) { super(type, level); }
}
