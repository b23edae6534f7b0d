/*
 * Defines a fast melee FrontMonster whose successful attacks call m_20254_(3) on a living target.
 * attributes() sets four values on Monster.m_33035_(), leaving out the armour-style fifth value
 * the other melee types set. The constructor sets f_21364_ to 9.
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

/** Fast melee front whose bite sets targets on fire. */
public class LumenHound extends FrontMonster {

    public LumenHound(EntityType<? extends LumenHound> type, Level level) {
        super(type, level);
        this.f_21364_ = 9;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 30.0).m_22268_(Attributes.f_22281_, 5.5)
                .m_22268_(Attributes.f_22279_, 0.36D).m_22268_(Attributes.f_22277_, 30.0);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // Runs only when the inherited attack returns true and the target is a LivingEntity. The
        // superclass result is returned unchanged either way.
        if (hit && target instanceof LivingEntity le) {
            // Imp calls the same method with 100 on its arrows, so this value is far smaller.
            le.m_20254_(3);
        }
        return hit;
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_12619_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_12621_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12618_; }
}
