// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Painting extends net.minecraft.world.entity.decoration.HangingEntity {
    public Painting(EntityType<? extends Painting> type, Level level) { super(type, level); }
}
