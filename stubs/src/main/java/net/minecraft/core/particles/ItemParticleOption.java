// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements net.minecraft.core.particles.ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack stack;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) { this.type = type; this.stack = stack; }
    public ItemStack m_123718_() { return stack; } // getItem
    @Override public ParticleType<ItemParticleOption> m_6012_() { return type; }
}
