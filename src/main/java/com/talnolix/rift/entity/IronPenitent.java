/*
 * Defines a heavily armoured FrontMonster whose successful melee attack also damages and knocks
 * back other living entities around the struck target, then plays a sound. attributes() sets six
 * values on Monster.m_33035_(), and the constructor sets f_21364_ to 20.
 */
package com.talnolix.rift.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** Heavily armored front whose hits also splash targets near the one struck. */
public class IronPenitent extends FrontMonster {

    public IronPenitent(EntityType<? extends IronPenitent> type, Level level) {
        super(type, level);
        this.f_21364_ = 20;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 100.0).m_22268_(Attributes.f_22281_, 12.0)
                .m_22268_(Attributes.f_22279_, 0.21D).m_22268_(Attributes.f_22277_, 28.0)
                .m_22268_(Attributes.f_22284_, 12.0).m_22268_(Attributes.f_22278_, 0.6);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // The splash needs only a true result from the inherited attack. The target need not be
        // living, since its bounding box is simply the centre.
        if (hit) {
            // The box is the target's bounding box grown by 3. This monster, the main target and
            // every FrontMonster are left out, so the main target is never damaged twice by one
            // swing.
            for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class,
                    target.m_20191_().m_82400_(3.0),
                    x -> x != this && x != target && !(x instanceof FrontMonster))) {
                e.m_6469_(m_269291_().m_269333_(this), 4.0F);
                // Knockback strength 0.8 uses each entity's offset to this monster, not to the
                // target, so direction depends on where the attacker stands.
                e.m_147240_(0.8, m_20185_() - e.m_20185_(), m_20189_() - e.m_20189_());
            }
            m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11668_, m_5720_(), 0.8F, 0.6F);
        }
        return hit;
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12010_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_12008_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12059_; }
}
