/*
 * Defines a ranged type on RangedFront by overriding hooks that class declares: an arrow damage
 * value, an interval value and tune(), which adjusts an Arrow. attributes() sets four values on
 * Monster.m_33035_(). Unlike most of the melee types here, it has no armour-style fifth value. The
 * constructor sets f_21364_ to 10.
 */
package com.talnolix.rift.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

/** Ranged front that shoots flaming arrows. */
public class Imp extends RangedFront {

    public Imp(EntityType<? extends Imp> type, Level level) {
        super(type, level);
        this.f_21364_ = 10;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 22.0).m_22268_(Attributes.f_22281_, 3.0)
                .m_22268_(Attributes.f_22279_, 0.28D).m_22268_(Attributes.f_22277_, 34.0);
    }

    /**
     * These overrides only return constants; they affect this type alone and leave RangedFront's
     * defaults for other subclasses.
     */
    @Override protected double arrowDamage() { return 3.0; }
    @Override protected int interval() { return 40; }

    @Override
    protected void tune(Arrow arrow) {
        // The same method gets 100 here, far more than the 3 that LumenHound passes for its bitten
        // targets.
        arrow.m_20254_(100); // flaming arrow
    }

    @Override protected SoundEvent m_7515_() { return SoundEvents.f_11701_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_11704_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_11703_; }
}
