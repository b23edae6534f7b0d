/*
 * Gives a FrontMonster a server-side lash: a countdown in lashCooldown, then checks that the
 * target exists, passes m_142582_ and sits 5 to 15 blocks away, then damage, an effect and a set
 * velocity that pulls it toward this mob, with a particle line drawn between them. A failed check
 * leaves the countdown at zero, so the check repeats on every call until a lash lands.
 */
package com.talnolix.rift.entity;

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
import net.minecraft.world.phys.Vec3;

/** Lashes mid-range targets, poisoning them and dragging them in. */
public class StingerRevenant extends FrontMonster {

    public StingerRevenant(EntityType<? extends StingerRevenant> type, Level level) {
        super(type, level);
        this.f_21364_ = 18;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 58.0)
                .m_22268_(Attributes.f_22281_, 8.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 34.0)
                .m_22268_(Attributes.f_22284_, 5.0)
                .m_22268_(Attributes.f_22278_, 0.4);
    }

    /**
     * Starts at 60, so a new mob waits 60 server-side calls before its first lash check.
     */
    private int lashCooldown = 60;

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (this.m_9236_().f_46443_) {
            return;
        }
        if (lashCooldown > 0) {
            lashCooldown--;
            return;
        }
        LivingEntity target = this.m_5448_();
        if (target == null || !this.m_142582_(target)) {
            return;
        }
        double d = this.m_20280_(target);
        if (d < 25.0 || d > 225.0) { // lash only at 5-15 blocks
            return;
        }
        // Pull the target toward us and lash it.
        Vec3 pull = this.m_20182_()
                .m_82546_(target.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        target.m_6469_(this.m_269291_().m_269333_(this), 4.0F);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 80, 0));
        target.m_20334_(pull.f_82479_ * 1.3, 0.3, pull.f_82481_ * 1.3);
        target.f_19864_ = true;
        if (this.m_9236_() instanceof ServerLevel s) {
            // i runs from 1 to 10, so the points sit at 10%, 20% and so on up to 100% of the way
            // from 1.6 above this mob to 1.0 above the target; the start point itself is skipped.
            for (int i = 1; i <= 10; i++) {
                Vec3 p = this.m_20182_()
                        .m_82520_(0, 1.6, 0)
                        .m_165921_(target.m_20182_().m_82520_(0, 1.0, 0), i / 10.0);
                s.m_8767_(ParticleTypes.f_123784_, p.f_82479_, p.f_82480_, p.f_82481_,
                        1, 0, 0, 0, 0);
            }
        }
        this.m_5496_(SoundEvents.f_11862_, 1.0F, 0.6F);
        // m_188503_(40) gives 0 to 39, so the next lash waits 100 to 139 calls; only a landed lash
        // resets the countdown.
        this.lashCooldown = 100 + this.f_19796_.m_188503_(40);
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_215775_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_215763_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_215779_;
    }
}
