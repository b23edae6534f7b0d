package com.talnolix.rift.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Mirror Knight — brawler. Its polished plate throws shots back at the shooter:
 * projectile damage is repelled entirely, part of it is dealt back to the shooter,
 * and a flash of particles marks the rebound.
 */
public class MirrorKnight extends FrontMonster {

    public MirrorKnight(EntityType<? extends MirrorKnight> type, Level level) {
        super(type, level);
        this.f_21364_ = 22;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 90.0)
                .m_22268_(Attributes.f_22281_, 9.0)
                .m_22268_(Attributes.f_22279_, 0.23)
                .m_22268_(Attributes.f_22277_, 28.0)
                .m_22268_(Attributes.f_22284_, 8.0)
                .m_22268_(Attributes.f_22278_, 0.6);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Reflect a share of projectile damage back at the shooter.
        if (!m_9236_().f_46443_ && source.m_269533_(DamageTypeTags.f_268524_)) {
            Entity shooter = source.m_7639_();
            // The shooter must be living and not the knight itself, so its own projectiles are
            // never reflected back at it.
            if (shooter instanceof LivingEntity le && le != this) {
                // Returned damage is 60% of the shot, capped at 10; e.g. a 20-damage shot returns
                // 10, a 5-damage shot returns 3.
                le.m_6469_(m_269291_().m_269333_(this), Math.min(10.0F, amount * 0.6F));
            }
            if (m_9236_() instanceof ServerLevel server) {
                server.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 1.2, m_20189_(),
                        12, 0.4, 0.6, 0.4, 0.1);
            }
            m_5496_(SoundEvents.f_12346_, 1.0F, 1.4F);
            // Returning before calling super means the knight takes no projectile damage at all,
            // even when there is no living shooter.
            return false;   // the shot is repelled, not landed
        }
        return super.m_6469_(source, amount);
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12010_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12008_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11983_;
    }
}
