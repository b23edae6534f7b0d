// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends net.minecraft.core.particles.ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) { this.overrideLimiter = overrideLimiter; }
    public boolean m_123742_() { return overrideLimiter; } // getOverrideLimiter
}
