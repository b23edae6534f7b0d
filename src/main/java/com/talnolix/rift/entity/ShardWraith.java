/*
 * A ranged front monster that, on the server, answers damage by teleporting to a random nearby
 * spot, then waits out a cooldown before it can do so again. The three RangedFront overrides set a
 * fixed arrow damage, a firing interval and a tune hook that attaches a 100-tick effect to each
 * arrow. blinkCooldown is shared by m_6469_, which sets it to 80 after a successful jump, and
 * m_8107_, which counts it down once per call.
 */
package com.talnolix.rift.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

/** Ranged caster: blinks away when struck, its shots apply weakness. */
public class ShardWraith extends RangedFront {
    /**
     * Zero means a blink is allowed. Only a successful teleport raises it, and only m_8107_ lowers
     * it, never below 0.
     */
    private int blinkCooldown;

    public ShardWraith(EntityType<? extends ShardWraith> type, Level level) {
        super(type, level);
        this.f_21364_ = 10;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 26.0D).m_22268_(Attributes.f_22281_, 3.0D)
                .m_22268_(Attributes.f_22279_, 0.25D).m_22268_(Attributes.f_22277_, 34.0D);
    }

    @Override
    protected double arrowDamage() {
        return 3.0D;
    }

    @Override
    protected int interval() {
        return 46;
    }

    @Override
    protected void tune(Arrow arrow) {
        arrow.m_36870_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean result = super.m_6469_(source, amount);
        // Blinking needs four conditions: the inherited damage call returned true, this is the
        // server side, no cooldown is left, and m_6084_ holds. The damage result is returned
        // unchanged on every path.
        if (result && !m_9236_().f_46443_ && this.blinkCooldown <= 0 && m_6084_()) {
            if (!(m_9236_() instanceof ServerLevel level)) {
                return result;
            }
            // Try up to six random spots 4-7 blocks away
            for (int i = 0; i < 6; i++) {
                // a is an angle in [0, 2π) and d a distance in [4, 7). For example, a = 0 and d =
                // 5 puts the candidate 5 blocks along +x with z unchanged.
                double a = this.f_19796_.m_188500_() * 3.141592653589793D * 2.0D;
                double d = 4.0D + this.f_19796_.m_188500_() * 3.0D;
                double nx = m_20185_() + Math.cos(a) * d;
                double nz = m_20189_() + Math.sin(a) * d;
                // The current y is kept for each candidate. If all six attempts fail, no particles
                // are sent and the cooldown stays at 0, so the next hit tries again.
                if (m_20984_(nx, m_20186_(), nz, false)) {
                    // The particle position is read after the teleport call succeeded.
                    level.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 1.0D,
                            m_20189_(), 14, 0.3D, 0.6D, 0.3D, 0.05D);
                    this.blinkCooldown = 80;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (this.blinkCooldown > 0) {
            this.blinkCooldown--;
        }
        // A client-only trail on about one call in three, since nextInt(3) returns 0, 1 or 2. The
        // particles drift slightly downward.
        if (m_9236_().f_46443_ && this.f_19796_.m_188503_(3) == 0) {
            m_9236_().m_7106_(ParticleTypes.f_123810_, m_20208_(0.6D), m_20187_(), m_20262_(0.6D),
                    0.0D, -0.01D, 0.0D);
        }
    }

    protected SoundEvent m_7515_() {
        return SoundEvents.f_144243_;
    }

    protected SoundEvent m_7975_(DamageSource damageSource) {
        return SoundEvents.f_144245_;
    }

    protected SoundEvent m_5592_() {
        return SoundEvents.f_144242_;
    }
}
