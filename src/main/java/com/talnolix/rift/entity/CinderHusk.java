/*
 * Defines the common CinderMonster melee unit. A landed hit passes the target to the inherited
 * ignite helper for four seconds, and m_8107_ on the client may emit one ambient particle per
 * call. Stats come from the static attributes() builder, and sounds are three fixed overrides.
 */
package com.talnolix.rift.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** Common melee. Melee hits scorch. */
public class CinderHusk extends CinderMonster {

    public CinderHusk(EntityType<? extends CinderHusk> type, Level level) {
        super(type, level);
        this.f_21364_ = 8;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 30.0D)
                .m_22268_(Attributes.f_22281_, 6.0D)
                .m_22268_(Attributes.f_22279_, 0.26D)
                .m_22268_(Attributes.f_22277_, 30.0D)
                .m_22268_(Attributes.f_22284_, 3.0D);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        if (hit) {
            // ignite does the filtering, so non-living targets and other CinderMonster instances,
            // such as the regent that summons husks, are not set alight.
            ignite(target, 4);
        }
        return hit;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Runs on the client side only, and only when m_188503_(4) returns 0, so about one call in
        // four emits a particle; on the server nothing is added beyond super.
        if (this.m_9236_().f_46443_ && this.f_19796_.m_188503_(4) == 0) {
            // Position is randomised around the body with scale 0.4 horizontally, and the only
            // velocity is 0.02 upward.
            this.m_9236_().m_7106_(ParticleTypes.f_123762_,
                    this.m_20208_(0.4D), this.m_20187_(), this.m_20262_(0.4D),
                    0.0D, 0.02D, 0.0D);
        }
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12043_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12046_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12045_;
    }
}
