// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** Spawns with a stone sword, so it fights in melee. */
public class WitherSkeleton extends net.minecraft.world.entity.monster.AbstractSkeleton {
    public WitherSkeleton(EntityType<? extends WitherSkeleton> type, Level level) {
        super(type, level);
    }

    @Override protected ItemStack spawnWeapon() { return new ItemStack(Items.f_42425_); }
}
