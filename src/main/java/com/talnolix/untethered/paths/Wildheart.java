/*
 * Gives the player beast forms, a hunter's mark on a looked-at target, and a damage hook that
 * reads that mark. Each form starts a named timer in Buffs and applies hidden-particle effects
 * lasting as long as the timer. The tick hook checks those timers to draw particles, and
 * onDealDamage checks the wolf timer. A mark is a compound stored in the target's persistent data
 * holding the caster's UUID and an expiry game time. onDealDamage honours the mark only for that
 * caster until that time, so one player's mark never boosts another's hits.
 */
package com.talnolix.untethered.paths;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.soul.SoulData;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * Wildheart — take the shape of beasts, and let them hunt.
 *
 * <p>Beast forms grant the wolf's speed and leap, the bear's hide and bulk at a slower pace,
 * and the hawk's height and glide. Marked prey takes more damage from you; nights sharpen the
 * beast and days dull it.
 */
public class Wildheart implements AspectBehavior {

    /**
     * Particle colour used by the per-tick puffs while a form is active.
     */
    static final Vector3f MOSS = new Vector3f(0.5f, 0.75f, 0.3f);

    /**
     * Buff names double as switch labels in form(), so they must stay compile-time constants.
     */
    private static final String WOLF = "beast_wolf";
    private static final String BEAR = "beast_bear";
    private static final String HAWK = "beast_hawk";
    /**
     * Persistent-data key shared by the writer in use() slot 1 and the reader in onDealDamage.
     */
    static final String MARK = "shadowslave_hunter_mark";

    /**
     * Starts the Buffs timer first and then adds this form's effects for the same number of ticks,
     * so the timer and effects expire together; an unknown form name only starts the timer.
     */
    private static void form(ServerPlayer sp, String form, int ticks) {
        Buffs.start(sp, form, ticks);
        switch (form) {
            case WOLF -> {
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ticks, 1, false, false, true));
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19603_, ticks, 1, false, false, true));
            }
            case BEAR -> {
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_, ticks, 1, false, false, true));
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19616_, ticks, 2, false, false, true)); // massive
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, 0, false, false, true)); // heavy
            }
            case HAWK -> {
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19591_, ticks, 0, false, false, true)); // glide
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19603_, ticks, 2, false, false, true)); // high
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ticks, 0, false, false, true));
            }
        }
    }

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        switch (slot) {
            // Each slot returns true unless it hits an explicit return false, which happens only
            // when there is no target or the slot is unknown.
            case 0 -> { form(sp, WOLF, ability.getInt("duration", 600)); PathKit.sound(sp, SoundEvents.f_12620_, 1f); }
            case 1 -> { // Mark Prey
                LivingEntity t = Targeting.lookTarget(sp, ability.getFloat("range", 32f));
                if (t == null) return false;
                // The same tick count sets the glow duration and the mark's expiry, e.g. 600 ticks
                // from game time 1000 stores until 1600.
                int ticks = ability.getInt("duration", 600);
                t.m_147207_(new MobEffectInstance(MobEffects.f_19619_, ticks, 0, false, false), sp);
                CompoundTag mark = new CompoundTag();
                mark.m_128362_("by", sp.m_20148_());
                mark.m_128356_("until", PathKit.now(sp) + ticks);
                t.getPersistentData().m_128365_(MARK, mark);
                PathKit.sound(sp, SoundEvents.f_11841_, 0.7f);
            }
            case 2 -> { form(sp, BEAR, ability.getInt("duration", 600)); PathKit.sound(sp, SoundEvents.f_12285_, 1f); }
            case 3 -> { form(sp, HAWK, ability.getInt("duration", 400)); PathKit.sound(sp, SoundEvents.f_12191_, 0.8f); }
            case 4 -> { // Pack-Form: all three, doubled at night, without the bear's slowness
                // At night the duration doubles, e.g. a 600-tick default becomes 1200.
                int ticks = ability.getInt("duration", 600) * (level.m_46462_() ? 2 : 1);
                form(sp, WOLF, ticks); form(sp, BEAR, ticks); form(sp, HAWK, ticks);
                // Applying BEAR adds the effect marked heavy, so removing it right after the three
                // forms drops only the slowness.
                sp.m_21195_(MobEffects.f_19597_);
                PathKit.sound(sp, SoundEvents.f_12620_, 0.6f);
                level.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 2, sp.m_20189_(), 40, 1, 1, 1, 0.05);
            }
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Draws particles only on every eighth tick of the player's life.
        if (sp.f_19797_ % 8 != 0) return;
        if (Buffs.active(sp, WOLF) || Buffs.active(sp, BEAR) || Buffs.active(sp, HAWK)) {
            PathKit.puff(sp.m_284548_(), sp.m_20182_().m_82520_(0, 0.6, 0), MOSS, 2, 0.4);
        }
    }

    @Override
    public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source, float amount, AspectTuning tuning) {
        // A missing mark reads as an empty compound, so the UUID check below fails and no bonus
        // applies.
        CompoundTag mark = target.getPersistentData().m_128469_(MARK);
        if (mark.m_128403_("by") && mark.m_128342_("by").equals(sp.m_20148_()) && mark.m_128454_("until") > PathKit.now(sp)) {
            // The mark multiplies before the wolf's flat bonus is added, e.g. 10 damage becomes 13
            // with the 0.3 default, then 16 with the wolf's +3.
            amount *= 1.0f + tuning.secondary().getFloat("bonus", 0.3f);
        }
        // The flat bonus applies only when the player is the direct source, not when it is a
        // projectile or another entity.
        if (Buffs.active(sp, WOLF) && source.m_7640_() == sp) {
            amount += tuning.primary().getFloat("bonus_damage", 3f);
        }
        // the beast flaw: nights sharpen the beast, days dull the man
        return amount * (sp.m_9236_().m_46462_()
                ? 1.0f + tuning.flaw().getFloat("night_bonus", 0.1f)
                : 1.0f - tuning.flaw().getFloat("day_penalty", 0.1f));
    }

}
