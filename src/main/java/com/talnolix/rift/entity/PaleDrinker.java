/*
 * Defines a front monster that heals after each landed melee hit. On the server it also leaps at
 * its target when the target is at a middle distance. The leap is paced by a counter that drops by
 * one on each m_8107_ call and is re-armed with a random delay after each leap.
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
import net.minecraft.world.phys.Vec3;

public class PaleDrinker extends FrontMonster {
    /**
     * Starting at 50 means the first leap can come no sooner than 50 m_8107_ calls after creation.
     */
    private int leapCooldown = 50;

    public PaleDrinker(EntityType<? extends PaleDrinker> type, Level level) {
        super(type, level);
        this.f_21364_ = 15;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 36.0)
                .m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22279_, 0.34)
                .m_22268_(Attributes.f_22277_, 34.0)
                .m_22268_(Attributes.f_22284_, 2.0);
    }

    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // The heal is 60% of the current f_22281_ attribute value; with the base 6.0 from
        // attributes() that is 3.6.
        if (hit)
            this.m_5634_((float) this.m_21133_(Attributes.f_22281_) * 0.6F);
        return hit;
    }

    public void m_8107_() {
        super.m_8107_();
        if (this.m_9236_().f_46443_)
            return;
        if (this.leapCooldown > 0) {
            --this.leapCooldown;
        } else {
            LivingEntity t = this.m_5448_();
            if (t != null && this.m_20096_()) {
                double d = this.m_20280_(t);
                // A leap needs d between 20 and 144 inclusive and m_142582_ true for the target.
                // Otherwise the counter stays at zero and the check repeats on the next call.
                if (!(d < 20.0) && !(d > 144.0) && this.m_142582_(t)) {
                    // Scaling y by 0 before normalizing keeps the direction horizontal, so the
                    // push is 1.05 along it plus a fixed 0.45 vertical.
                    Vec3 dir = t.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0, 0.0, 1.0)
                            .m_82541_();
                    this.m_20334_(dir.f_82479_ * 1.05, 0.45, dir.f_82481_ * 1.05);
                    this.f_19812_ = true;
                    // The next leap waits 80 to 119 calls, since m_188503_(40) yields 0 to 39.
                    this.leapCooldown = 80 + this.f_19796_.m_188503_(40);
                }
            }
        }
    }

    protected SoundEvent m_7515_() {
        return SoundEvents.f_11899_;
    }

    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_11849_;
    }

    protected SoundEvent m_5592_() {
        return SoundEvents.f_11900_;
    }
}
