package com.talnolix.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;

/**
 * The engine's particle: a textured quad that billboards toward the camera, spins, and dims over its
 * life. Colour comes from tinting, motion from per-particle gravity and drag.
 */
public class FxParticle extends TextureSheetParticle {

  private final float startSize;
  private final float spin;

  public FxParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz,
      SpriteSet sprites, int rgb, float size, int life, float gravity, float drag, float spin) {
    // Zero velocity goes to super and the real velocity is set after, to keep the base
    // constructor's random jitter out.
    super(level, x, y, z, 0, 0, 0);
    this.f_107215_ = vx;
    this.f_107216_ = vy;
    this.f_107217_ = vz;
    // Tint is taken from 0xRRGGBB; 0xFF8000 gives 1.0, about 0.5 and 0.
    this.f_107227_ = ((rgb >> 16) & 0xFF) / 255f;
    this.f_107228_ = ((rgb >> 8) & 0xFF) / 255f;
    this.f_107229_ = (rgb & 0xFF) / 255f;
    // Quad size uses 65% of the requested size.
    this.startSize = size * 0.65f;
    this.f_107663_ = startSize;
    // Lifetime is at least one tick, so the fade maths never divides by zero.
    this.f_107225_ = Math.max(1, life);
    this.f_107226_ = gravity;
    this.f_172258_ = drag;
    this.f_107219_ = false; // effects pass through walls
    this.spin = spin;
    this.f_107231_ = this.f_107204_ = f_107223_.m_188501_() * (float) Math.PI * 2f;
    this.m_108335_(sprites);
  }

  @Override
  public void m_5989_() {
    super.m_5989_();
    // Previous roll is kept for interpolation between ticks.
    this.f_107204_ = this.f_107231_;
    this.f_107231_ += spin;
    // full alpha for the first 60% of life, then fade out
    float u = (float) f_107224_ / (float) f_107225_;
    // At u=0.8 alpha is 0.5; at the end it reaches 0.
    this.f_107230_ = u < 0.6f ? 1f : 1f - (u - 0.6f) / 0.4f;
    this.f_107663_ = startSize * (1f - 0.35f * u); // shrink to 65% over life
  }

  @Override
  public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) {
    // hide frames close to the camera: up close a flat quad shows its plane while billboarding around it
    double dx = Mth.m_14139_(partialTick, f_107209_, f_107212_) - camera.m_90583_().f_82479_;
    double dy = Mth.m_14139_(partialTick, f_107210_, f_107213_) - camera.m_90583_().f_82480_;
    double dz = Mth.m_14139_(partialTick, f_107211_, f_107214_) - camera.m_90583_().f_82481_;
    double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
    if (dist < 0.45) return;
    float a = this.f_107230_;
    // Alpha ramps from 0 at 0.45 blocks to full at 1.4 blocks; the stored alpha is restored after
    // drawing so the fade never piles up.
    if (dist < 1.4) this.f_107230_ = a * (float) ((dist - 0.45) / 0.95);
    super.m_5744_(buffer, camera, partialTick);
    this.f_107230_ = a;
  }

  @Override
  public ParticleRenderType m_7556_() { return ParticleRenderType.f_107431_; }

  /**
   * Packed light at maximum block and sky light, so particles ignore world lighting.
   */
  @Override
  protected int m_6355_(float partialTick) { return 15728880; } // full bright
}
