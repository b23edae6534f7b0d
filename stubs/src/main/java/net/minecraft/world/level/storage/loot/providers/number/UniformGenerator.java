// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

// A number drawn evenly between min and max.
public class UniformGenerator implements NumberProvider {
    private final float min, max;
    UniformGenerator(float min, float max) { this.min = min; this.max = max; }
    public static UniformGenerator m_165780_(float min, float max) { return new UniformGenerator(min, max); } // between
    @Override public float m_142688_(LootContext context) { return min + context.m_230907_().m_188501_() * (max - min); }
    @Override public int m_142683_(LootContext context) { int lo = (int) Math.floor(min), hi = (int) Math.floor(max); return lo + context.m_230907_().m_188503_(hi - lo + 1); }
}
