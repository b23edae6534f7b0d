// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements net.minecraft.core.particles.ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) { this.color = new Vector3f(color); this.scale = Math.max(0.01F, Math.min(4.0F, scale)); }
    public Vector3f m_252837_() { return new Vector3f(color); } // getColor
    public float m_175813_() { return scale; } // getScale
    @Override public ParticleType<DustParticleOptions> m_6012_() { return ParticleTypes.f_123805_; }
}
