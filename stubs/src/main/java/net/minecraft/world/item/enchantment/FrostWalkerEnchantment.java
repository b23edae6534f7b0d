// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.EquipmentSlot;

public class FrostWalkerEnchantment extends Enchantment {
    public FrostWalkerEnchantment(Rarity rarity, EquipmentSlot... slots) { super(rarity, EnchantmentCategory.ARMOR_FEET, slots); }
    @Override public int m_6183_(int level) { return level * 10; }
    @Override public int m_6175_(int level) { return m_6183_(level) + 15; }
    @Override public boolean m_6591_() { return true; }
    @Override public int m_6586_() { return 2; }
    // Freezes still water in a radius around an entity standing on the ground into frosted ice.
    public static void m_45018_(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, int lvl) {
        if (!entity.m_20096_()) return;
        int r = Math.min(16, 2 + lvl);
        net.minecraft.world.level.block.state.BlockState ice = net.minecraft.world.level.block.Blocks.f_50449_.m_49966_();
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            if (dx * dx + dz * dz > r * r) continue;
            net.minecraft.core.BlockPos at = new net.minecraft.core.BlockPos(pos.m_123341_() + dx, pos.m_123342_() - 1, pos.m_123343_() + dz);
            net.minecraft.core.BlockPos above = new net.minecraft.core.BlockPos(at.m_123341_(), at.m_123342_() + 1, at.m_123343_());
            if (!level.m_8055_(above).m_60795_()) continue;
            net.minecraft.world.level.block.state.BlockState here = level.m_8055_(at);
            // Unlike vanilla, nothing schedules the frosted ice's melt tick here, and there are no
            // survival, obstruction or placement-event checks before the block is set.
            if (here == net.minecraft.world.level.block.Blocks.f_49990_.m_49966_()) level.m_46597_(at, ice); // still water source
        }
    }
}
