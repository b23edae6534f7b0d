/*
 * A heavy melee monster with a periodic ground slam, run from m_8107_ on the server side.
 * slamCooldown drops by one per call. Once it reaches 0, the slam waits until the m_5448_ target
 * is within 6 blocks. It then damages and shoves nearby non-RiftMonster living entities, plays
 * effects and refills the countdown to 140.
 */
package com.talnolix.rift.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class RiftTyrant extends FrontMonster {
    /**
     * Starts at 80, so the first slam can come sooner than later ones, which wait 140.
     */
    private int slamCooldown = 80;

    public RiftTyrant(EntityType<? extends RiftTyrant> type, Level level) {
        super(type, level);
        this.f_21364_ = 60;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 300.0)
                .m_22268_(Attributes.f_22281_, 14.0)
                .m_22268_(Attributes.f_22279_, 0.27)
                .m_22268_(Attributes.f_22277_, 40.0)
                .m_22268_(Attributes.f_22284_, 10.0)
                .m_22268_(Attributes.f_22278_, 0.8);
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_215776_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_215763_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_215779_;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();

        // The pattern check both skips the f_46443_ side and binds server for the particle calls
        // below.
        if (this.m_9236_().f_46443_ || !(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }

        if (this.slamCooldown > 0) {
            this.slamCooldown--;
            // Returning here means no slam happens on the call where the countdown reaches 0; the
            // target check starts on the next call.
            return;
        }

        // With no target, or one too far away, the countdown stays at 0, so the check repeats on
        // every call with no delay.
        LivingEntity target = this.m_5448_();

        // Only slam when the target is within 6 blocks.
        if (target == null || this.m_20280_(target) > 36.0) {
            return;
        }

        // Hits use a box grown by 5 rather than the 6-block trigger distance, so a target near the
        // trigger limit can fall outside it. The tyrant itself and RiftMonster instances are
        // excluded.
        for (LivingEntity e : this.m_9236_().m_6443_(
                LivingEntity.class,
                this.m_20191_().m_82400_(5.0),
                x -> x != this && !(x instanceof RiftMonster)
        )) {
            e.m_6469_(this.m_269291_().m_269333_(this), 8.0F);
            // m_147240_ gets strength 1.2 and the horizontal vector from the entity toward the
            // tyrant.
            e.m_147240_(1.2, this.m_20185_() - e.m_20185_(), this.m_20189_() - e.m_20189_());
        }

        server.m_8767_(
                ParticleTypes.f_123813_,
                this.m_20185_(),
                this.m_20186_() + 0.2,
                this.m_20189_(),
                6,
                2.5,
                0.1,
                2.5,
                0.0
        );

        server.m_8767_(
                ParticleTypes.f_123789_,
                this.m_20185_(),
                this.m_20186_() + 1.0,
                this.m_20189_(),
                60,
                2.0,
                1.5,
                2.0,
                0.2
        );

        this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11913_, this.m_5720_(), 1.2F, 0.6F);
        // Reset only after a slam has actually run.
        this.slamCooldown = 140;
    }
}
