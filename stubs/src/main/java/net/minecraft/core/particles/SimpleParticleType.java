// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core.particles;

// A particle with no options: the type is its own options.
public class SimpleParticleType extends net.minecraft.core.particles.ParticleType<net.minecraft.core.particles.SimpleParticleType> implements net.minecraft.core.particles.ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) { super(overrideLimiter); }
    @Override public SimpleParticleType m_6012_() { return this; }
}
