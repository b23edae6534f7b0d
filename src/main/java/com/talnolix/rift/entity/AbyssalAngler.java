/*
 * Defines a SeaMonster that swims faster than the parent default and, while it has a target,
 * periodically draws nearby players toward itself. A per-instance countdown field sets the pulse
 * timing, and the pulse also adds an effect, spawns particles and plays a sound. It overrides only
 * the hurt and death sounds and leaves the rest to the parent.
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
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class AbyssalAngler extends SeaMonster {
    /**
     * Counts down once per server tick that has a target. It starts at 100 so the first pulse
     * comes sooner than the later ones, which reload to 160.
     */
    private int lure = 100;
    public AbyssalAngler(EntityType<? extends AbyssalAngler> type, Level level) {
        super(type, level); this.f_21364_ = 24;
    }
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 60.0)
                .m_22268_(Attributes.f_22281_, 7.0).m_22268_(Attributes.f_22279_, 0.8)
                .m_22268_(Attributes.f_22277_, 32.0).m_22268_(Attributes.f_22284_, 3.0);
    }
    /**
     * Replaces SeaMonster's swimSpeed with 0.9.
     */
    @Override protected double swimSpeed() { return 0.9; }
    @Override
    public void m_8107_() {
        super.m_8107_();
        if (!this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel s) {
            // With no m_5448_() the method returns before the decrement, so the countdown pauses
            // rather than resetting.
            if (this.m_5448_() == null) return;
            // The decrement comes first: from 100 the pulse fires on the 100th counted tick, when
            // lure reaches 0. Each player from playersNear(20) is pulled at 0.7 and given a
            // 100-tick effect, and then one particle burst and one sound follow.
            if (--this.lure <= 0) { this.lure = 160; for (Player p : this.playersNear(20)) { this.pull(p, 0.7); p.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 100, 0)); }
                s.m_8767_(ParticleTypes.f_175827_, this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(), 30, 1.5, 1.0, 1.5, 0.05);
                this.m_5496_(SoundEvents.f_12001_, 1.5f, 0.6f); }
        }
    }
    /**
     * There is no m_7515_ override, so the parent supplies that sound.
     */
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_12005_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12002_; }
}
