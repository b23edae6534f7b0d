// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// Spills container contents into the world as item entities.
public class Containers {
    /**
     * Unlike Minecraft, which gives each dropped item entity a small random starting motion, this
     * stub spawns them motionless and nearer the block centre.
     */
    public static void m_19002_(Level level, BlockPos pos, Container c) {
        m_18986_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), c);
    }
    public static void m_18986_(Level level, double x, double y, double z, Container c) {
        for (int i = 0; i < c.m_6643_(); i++) m_18992_(level, x, y, z, c.m_8020_(i));
    }
    public static void m_19010_(Level level, BlockPos pos, NonNullList<ItemStack> items) {
        for (ItemStack s : items) m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), s);
    }
    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) {
        RandomSource r = level.f_46441_;
        double w = 0.25, half = 0.375;
        double px = Math.floor(x) + r.m_188500_() * w + half, py = Math.floor(y) + r.m_188500_() * w, pz = Math.floor(z) + r.m_188500_() * w + half;
        while (!stack.m_41619_()) {
            ItemEntity e = new ItemEntity(level, px, py, pz, stack.m_41620_(r.m_188503_(21) + 10));
            level.m_7967_(e);
        }
    }
}
