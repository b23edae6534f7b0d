/*
 * Defines a FrontMonster that adds an effect on each landed hit and makes a periodic leap toward
 * its current target. The leap is throttled by the per-instance leapCooldown counter, which
 * m_8107_ counts down and resets.
 */
package com.talnolix.rift.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Thornhound extends FrontMonster {
    /**
     * Counts down by one on each m_8107_ call. Starting at 30 delays the first leap check after
     * creation.
     */
    private int leapCooldown = 30;
    public Thornhound(EntityType<? extends Thornhound> type, Level level) { super(type, level); f_21364_ = 8; }
    public static AttributeSupplier.Builder attributes() { return Monster.m_33035_().m_22268_(Attributes.f_22276_, 22.0).m_22268_(Attributes.f_22281_, 5.0).m_22268_(Attributes.f_22279_, 0.36).m_22268_(Attributes.f_22277_, 34.0); }
    @Override public boolean m_7327_(Entity target) { boolean hit = super.m_7327_(target); if (hit && target instanceof LivingEntity le) le.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 60, 0)); return hit; }
    /**
     * Runs super first, then returns early when m_9236_().f_46443_ is set. While leapCooldown is
     * positive, the call only decrements it, so the leap test runs on the first call after it
     * reaches zero. A missing target or a failing m_20096_ leaves the counter at zero, so the test
     * repeats on the next call. d must lie between 12.0 and 144.0 with m_142582_ true. The offset
     * is scaled by (1, 0, 1) and passed through m_82541_. Its outer components times 1.0 go to
     * m_20334_ with 0.42 in the middle, then the counter resets to 60 plus m_188503_(40).
     */
    @Override public void m_8107_() { super.m_8107_(); if (m_9236_().f_46443_) return; if (leapCooldown > 0) { leapCooldown--; return; } LivingEntity t = m_5448_(); if (t == null || !m_20096_()) return; double d = m_20280_(t); if (d < 12.0 || d > 144.0 || !m_142582_(t)) return; Vec3 dir = t.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1).m_82541_(); m_20334_(dir.f_82479_ * 1.0, 0.42, dir.f_82481_ * 1.0); f_19812_ = true; leapCooldown = 60 + f_19796_.m_188503_(40); }
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12619_; }
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12621_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12618_; }
}
