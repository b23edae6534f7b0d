// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A camera-facing square with a sprite. */
public abstract class TextureSheetParticle extends net.minecraft.client.particle.Particle {
    protected float f_107663_;          // quadSize
    protected TextureAtlasSprite f_108321_; // sprite

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        f_107663_ = 0.1F * (f_107223_.m_188501_() * 0.5F + 0.5F) * 2.0F;
    }
    public void m_108335_(SpriteSet sprites) { f_108321_ = sprites.m_213979_(f_107223_); } // pickSprite
    /** render: nothing is drawn. */
    @Override public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) {}
}
