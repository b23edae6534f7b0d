/*
 * Defines a FrontMonster subclass whose death hook runs the inherited death handling first. Then,
 * on the server only, it spawns particles, hurts and applies an effect to nearby living entities
 * that are not FrontMonsters, and plays the same sound its m_5592_ returns.
 */
package com.talnolix.rift.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** Fast glass skirmisher that shatters on death, hurting and slowing nearby foes. */
public class GlassStalker extends FrontMonster {
    public GlassStalker(EntityType<? extends GlassStalker> type, Level level) { super(type, level); this.f_21364_ = 8; }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 28)
                .m_22268_(Attributes.f_22281_, 5).m_22268_(Attributes.f_22279_, 0.34)
                .m_22268_(Attributes.f_22277_, 30);
    }

    @Override protected net.minecraft.sounds.SoundEvent m_7515_()   { return net.minecraft.sounds.SoundEvents.f_276532_; }
    @Override protected net.minecraft.sounds.SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource d) { return net.minecraft.sounds.SoundEvents.f_11985_; }
    @Override protected net.minecraft.sounds.SoundEvent m_5592_()   { return net.minecraft.sounds.SoundEvents.f_11983_; }

    @Override
    public void m_6667_(net.minecraft.world.damagesource.DamageSource cause) {
        super.m_6667_(cause);
        // The area effect needs a ServerLevel, so on the client only the super call runs.
        if (!(m_9236_() instanceof ServerLevel s)) return;
        s.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 0.6, m_20189_(), 40, 0.8, 0.5, 0.8, 0.12);
        // The search box is the entity's own box grown by 2.5 on each side. The filter skips this
        // entity and every FrontMonster, so GeodeBrute, GraveGhoul, HaloGuard or Hellhound caught
        // in the burst take nothing.
        for (LivingEntity le : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(2.5),
                x -> x != this && !(x instanceof FrontMonster))) {
            // Each match takes 3.0 damage from a source with this entity as attacker, then
            // f_19597_ for 60 ticks at amplifier 0. The damage call's result is not checked, so
            // the effect is applied either way.
            le.m_6469_(m_269291_().m_269333_(this), 3.0f);
            le.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0));
        }
        m_5496_(SoundEvents.f_11983_, 1.2f, 1.0f);
    }
}
