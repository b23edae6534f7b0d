/*
 * Defines a ranged monster on RangedFront that opts into rank scaling. It fills in RangedFront's
 * hooks with a fixed arrow damage, an interval, and a tune step that puts two effects on each
 * Arrow it is handed. It also sets base attributes, a raised idle particle and fixed sounds.
 */
package com.talnolix.rift.entity;

import net.minecraft.core.particles.ParticleTypes;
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

public class AbyssSeer extends RangedFront {
    @Override protected boolean scalesWithRank() { return true; }
    public AbyssSeer(EntityType<? extends AbyssSeer> type, Level level) {
        super(type, level); this.f_21364_ = 12;
    }
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 26.0)
                .m_22268_(Attributes.f_22281_, 3.0).m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 36.0);
    }
    /**
     * Both values are plain constants with no per-instance state; how they turn into damage and
     * timing is decided by RangedFront.
     */
    @Override protected double arrowDamage() { return 3.0; }
    @Override protected int interval() { return 48; }
    @Override protected void tune(Arrow arrow) {
        // The arrow carries both effects: the first for 80 ticks and the second for 40, each at
        // level I, so four and two seconds.
        arrow.m_36870_(new MobEffectInstance(MobEffects.f_216964_, 80, 0));
        arrow.m_36870_(new MobEffectInstance(MobEffects.f_19615_, 40, 0));
    }
    /**
     * Follows the same pattern as the melee abyss mobs but rolls m_188503_(3) and adds 0.4 to the
     * m_20187_ position so the particle starts higher.
     */
    @Override public void m_8107_() { super.m_8107_(); if (this.m_9236_().f_46443_ && this.f_19796_.m_188503_(3) == 0) this.m_9236_().m_7106_(ParticleTypes.f_123760_, this.m_20208_(0.6), this.m_20187_() + 0.4, this.m_20262_(0.6), 0, 0.03, 0); }
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_11861_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_11866_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_11864_; }
}
