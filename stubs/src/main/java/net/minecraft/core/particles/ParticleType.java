// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends net.minecraft.core.particles.ParticleOptions> {
}
