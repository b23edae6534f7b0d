/*
 * Configures a bolt-firing unit for RangedFront with bolt damage, a three-shot burst, a firing
 * interval and its own sounds. All of the shooting itself happens in RangedFront.
 */
package com.talnolix.rift.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Bolt-Gunner — a lightly armored {@link RangedFront} firing three-shot
 * {@link RangedFront#burst() bursts} of bolts.
 */
public class BoltGunner extends RangedFront {

    public BoltGunner(EntityType<? extends BoltGunner> type, Level level) {
        super(type, level);
        this.f_21364_ = 10;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 24.0D)
                .m_22268_(Attributes.f_22281_, 3.0D)
                .m_22268_(Attributes.f_22279_, 0.26D)
                .m_22268_(Attributes.f_22277_, 36.0D)
                .m_22268_(Attributes.f_22284_, 3.0D);
    }

    @Override
    protected double arrowDamage() {
        return 2.6D;
    }

    @Override
    protected int burst() {
        // Overrides RangedFront's burst size, which Bloomcaster leaves at the default. This is
        // what makes the gunner fire three bolts per volley.
        return 3;
    }

    @Override
    protected int interval() {
        // Bloomcaster has the same 2.6 bolt damage with an interval of 50. This unit waits a
        // little longer but fires three bolts.
        return 55;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12307_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12310_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12309_;
    }
}
