// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core.particles;

public class SimpleParticleType extends net.minecraft.core.particles.ParticleType<net.minecraft.core.particles.SimpleParticleType> implements net.minecraft.core.particles.ParticleOptions {
}
