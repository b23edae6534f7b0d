/*
 * Defines a RangedFront subclass by supplying its arrow damage, interval and arrow tuning hooks,
 * plus a particle trail added after the inherited m_8107_ work.
 */
package com.talnolix.rift.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class GloomAcolyte extends RangedFront {
    public GloomAcolyte(EntityType<? extends GloomAcolyte> type, Level level) { super(type, level); this.f_21364_ = 12; }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 26).m_22268_(Attributes.f_22281_, 3)
                .m_22268_(Attributes.f_22279_, 0.26).m_22268_(Attributes.f_22277_, 34);
    }

    /**
     * Returns 3.0, the same as GloomArcher; its interval of 55 is larger than GloomArcher's 44.
     */
    @Override protected double arrowDamage() { return 3.0; }
    @Override protected int interval() { return 55; }
    /**
     * Attaches f_19615_ for 80 ticks at amplifier 0 to each arrow passed in.
     */
    @Override protected void tune(net.minecraft.world.entity.projectile.Arrow arrow) { arrow.m_36870_(new MobEffectInstance(MobEffects.f_19615_, 80, 0)); }

    @Override
    public void m_8107_() {
        // The super call comes first, so the inherited m_8107_ work runs whatever the side. The
        // particle only follows when f_46443_ is true and m_188503_(3) returns 0.
        super.m_8107_();
        if (m_9236_().f_46443_ && f_19796_.m_188503_(3) == 0)
            m_9236_().m_7106_(ParticleTypes.f_123746_, m_20208_(0.5), m_20187_(), m_20262_(0.5), 0, 0.02, 0);
    }

    @Override protected net.minecraft.sounds.SoundEvent m_7515_()   { return net.minecraft.sounds.SoundEvents.f_11861_; }
    @Override protected net.minecraft.sounds.SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource d) { return net.minecraft.sounds.SoundEvents.f_11866_; }
    @Override protected net.minecraft.sounds.SoundEvent m_5592_()   { return net.minecraft.sounds.SoundEvents.f_11864_; }
}
