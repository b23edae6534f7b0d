// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

/** A client particle: it moves and ages as it ticks; drawing does nothing. */
public abstract class Particle {
    protected final ClientLevel f_107208_;              // level
    protected double f_107209_, f_107210_, f_107211_;    // xo, yo, zo
    protected double f_107212_, f_107213_, f_107214_;    // x, y, z
    protected double f_107215_, f_107216_, f_107217_;    // xd, yd, zd
    protected boolean f_107219_ = true;                  // hasPhysics
    protected boolean f_107220_;                         // removed
    protected final RandomSource f_107223_ = RandomSource.m_216327_(); // random
    protected int f_107224_, f_107225_;                  // age, lifetime
    protected float f_107226_;                           // gravity
    protected float f_107227_ = 1, f_107228_ = 1, f_107229_ = 1, f_107230_ = 1; // rCol, gCol, bCol, alpha
    protected float f_107231_, f_107204_;                // roll, oRoll
    protected float f_172258_ = 0.98F;                   // friction

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        this.f_107209_ = this.f_107212_ = x; this.f_107210_ = this.f_107213_ = y; this.f_107211_ = this.f_107214_ = z;
        this.f_107225_ = (int) (4.0F / (f_107223_.m_188501_() * 0.9F + 0.1F));
    }
    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.f_107215_ = xd; this.f_107216_ = yd; this.f_107217_ = zd;
    }

    /** tick: ages, falls by its gravity, moves and slows by its friction. */
    public void m_5989_() {
        f_107209_ = f_107212_; f_107210_ = f_107213_; f_107211_ = f_107214_;
        if (f_107224_++ >= f_107225_) { m_107274_(); return; }
        f_107216_ -= 0.04 * f_107226_;
        // Unlike Minecraft, this moves through blocks: no collision check, so hasPhysics does
        // nothing and ground slowdown never applies.
        f_107212_ += f_107215_; f_107213_ += f_107216_; f_107214_ += f_107217_;
        f_107215_ *= f_172258_; f_107216_ *= f_172258_; f_107217_ *= f_172258_;
    }
    public abstract void m_5744_(VertexConsumer buffer, Camera camera, float partialTick); // render
    public abstract ParticleRenderType m_7556_(); // getRenderType
    public void m_107274_() { f_107220_ = true; } // remove
    protected int m_6355_(float partialTick) { return 0; } // getLightColor
}
