// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.particle;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;

/** Keeps the particle providers; particles added are accepted and never drawn. */
public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();

    /**
     * Unlike Minecraft, the particle is dropped and never ticked.
     */
    public void m_107344_(Particle particle) {} // add

    /** register(type, sprite registration): the provider gets a sprite set (with no textures in the stand-in). */
    public <T extends ParticleOptions> void m_107378_(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.m_107419_(new SpriteSet() {
            @Override public TextureAtlasSprite m_213979_(RandomSource random) { return null; }
        }));
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> m_107419_(SpriteSet sprites); // create
    }
}
