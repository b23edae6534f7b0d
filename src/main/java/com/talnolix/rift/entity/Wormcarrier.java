/*
 * Defines a small monster whose death does the real work: on the server it poisons and hurts
 * nearby living things that are not FrontMonster, shows particles, plays a sound and spawns two
 * HuskedThrall. Its attributes are the base monster set with five values overridden.
 */
package com.talnolix.rift.entity;

import com.talnolix.rift.RiftRegistry;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Wormcarrier extends FrontMonster {
    public Wormcarrier(EntityType<? extends Wormcarrier> type, Level level) {
        super(type, level);
        this.f_21364_ = 14;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 44.0)
                .m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22279_, 0.20)
                .m_22268_(Attributes.f_22277_, 28.0)
                .m_22268_(Attributes.f_22278_, 0.5);
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        // Runs after super so the normal death handling happens first; on a client level nothing
        // below runs.
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        // Bursts on death, poisoning nearby non-monsters and releasing thralls
        for (LivingEntity e : server.m_6443_(LivingEntity.class, this.m_20191_().m_82400_(5.0), x -> x != this && !(x instanceof FrontMonster))) {
            e.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 140, 1));
            e.m_6469_(this.m_269291_().m_269425_(), 4.0f);
        }
        server.m_8767_(ParticleTypes.f_123749_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 50, 2.0, 0.8, 2.0, 0.05);
        server.m_8767_(ParticleTypes.f_123798_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 6, 0.6, 0.5, 0.6, 0.0);
        this.m_5496_(SoundEvents.f_12388_, 1.4f, 0.5f);
        for (int i = 0; i < 2; i++) {
            HuskedThrall thrall = RiftRegistry.HUSKED_THRALL.get().m_20615_(server);
            if (thrall != null) {
                // Each offset is (r - 0.5) * 2 with r in [0, 1), so thralls land within one block
                // on x and z, at the carrier's height, with a random yaw; a null from the factory
                // skips that spawn.
                thrall.m_7678_(this.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 2.0, this.m_20186_(), this.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 2.0, this.f_19796_.m_188501_() * 360.0f, 0.0f);
                server.m_7967_(thrall);
            }
        }
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12043_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12388_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12045_;
    }
}
