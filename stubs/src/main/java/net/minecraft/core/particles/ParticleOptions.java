// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> m_6012_(); // getType
}
