/*
 * Implements a fate path whose two timed buffs are read in the damage hooks. use starts TWIST or
 * FORTUNE. onTakeDamage spends TWIST to cancel one hit whose source has an m_7639_ entity, and
 * otherwise may double incoming damage; onDealDamage may double outgoing damage while FORTUNE
 * runs. The other slots spawn decoys through Conjured or fray a foe, and tickSecond refreshes one
 * effect on the player on each call.
 */
package com.talnolix.untethered.paths;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.soul.SoulData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/** Fate path: negating a blow, lucky doubled hits, decoys and fraying foes. Cost: any damage taken
 *  may be doubled by chance. */
public class Threadwoven implements AspectBehavior {
    static final Vector3f THREAD = new Vector3f(0.95F, 0.95F, 0.98F);
    /**
     * Buff name shared by use and onTakeDamage.
     */
    private static final String TWIST = "weave_twist";
    /**
     * Buff name shared by use and onDealDamage.
     */
    private static final String FORTUNE = "weave_fortune";

    @Override public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability a, AspectTuning t) {
        ServerLevel level = sp.m_284548_();
        switch (slot) {
            case 0 -> { // the next hit from an attacker is negated
                // The buff lasts for duration ticks, but the first qualifying hit ends it early.
                Buffs.start(sp, TWIST, a.getInt("duration", 200));
                PathKit.ring(level, sp.m_20182_().m_82520_(0, 1, 0), 0.8, THREAD, 20);
                PathKit.sound(sp, SoundEvents.f_11887_, 1.4f);
            }
            case 1 -> { // a chance to double damage dealt
                Buffs.start(sp, FORTUNE, a.getInt("duration", 600));
                PathKit.sound(sp, SoundEvents.f_144243_, 1.6f);
            }
            case 2 -> { // a decoy where you stood
                // A null from Conjured.decoy fails the cast before any particles or sound.
                if (Conjured.decoy(sp, sp.m_20182_(), a.getInt("duration", 200), a.getFloat("lure", 16)) == null) return false;
                // The spread 0.3 + 0.1 evaluates to 0.4.
                PathKit.puff(level, sp.m_20182_().m_82520_(0, 1, 0), THREAD, 20, 0.3 + 0.1);
                PathKit.sound(sp, SoundEvents.f_12052_, 1.0f);
            }
            case 3 -> { // fray and slow a looked-at foe
                LivingEntity target = Targeting.lookTarget(sp, a.getFloat("range", 20));
                if (target == null) return false;
                int dur = a.getInt("duration", 200);
                Conjured.fray(target, sp, dur);
                target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, dur, 1), sp);
                target.m_147207_(new MobEffectInstance(MobEffects.f_19613_, dur, 0), sp);
                PathKit.puff(level, target.m_20182_().m_82520_(0, target.m_20206_() / 2.0F, 0), THREAD, 20, 0.3);
                PathKit.sound(sp, SoundEvents.f_12344_, 0.6f);
            }
            case 4 -> { // three decoys in a circle around you while you turn invisible
                int dur = a.getInt("duration", 200);
                for (int i = 0; i < 3; i++) {
                    // Angles 0, 2π/3 and 4π/3 place the decoys 120° apart at radius 2.5: offsets
                    // (2.5, 0), (-1.25, 2.17) and (-1.25, -2.17).
                    double ang = i * Math.PI * 2 / 3;
                    // The return values are not checked, so this slot returns true even if no
                    // decoy is created.
                    Conjured.decoy(sp, sp.m_20182_().m_82520_(Math.cos(ang) * 2.5, 0, Math.sin(ang) * 2.5), dur, 20.0);
                }
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19609_, dur, 0, false, false, true));
                PathKit.sound(sp, SoundEvents.f_12049_, 1.0f);
            }
            default -> { return false; }
        }
        return true;
    }

    @Override public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning t) {
        // Needs both the buff and a non-null m_7639_ on the source; a source without one neither
        // spends the buff nor escapes the roll below.
        if (Buffs.active(sp, TWIST) && source.m_7639_() != null) {
            Buffs.end(sp, TWIST);
            PathKit.puff(sp.m_284548_(), sp.m_20182_().m_82520_(0, 1, 0), THREAD, 12, 0.5);
            // Returning here also skips the doubling roll, so a negated hit can never be doubled.
            return 0f;
        }
        // A float roll is compared with double_chance, default 0.08. Doubling applies whether or
        // not the hit came from an entity.
        if (sp.m_217043_().m_188501_() < t.flaw().getFloat("double_chance", 0.08f)) return amount * 2;
        return amount;
    }

    @Override public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source, float amount, AspectTuning t) {
        // Both conditions must hold. The chance is read from t.secondary() with default 0.25, so
        // 0.25 gives about one hit in four doubled.
        if (Buffs.active(sp, FORTUNE) && sp.m_217043_().m_188501_() < t.secondary().getFloat("chance", 0.25f)) {
            PathKit.puff(sp.m_284548_(), target.m_20182_().m_82520_(0, 1, 0), THREAD, 8, 0.3);
            return amount * 2;
        }
        return amount;
    }

    @Override public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning t) {
        // A 60-tick effect reapplied each call, with ambient set and particles hidden.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 60, 0, true, false, true));
    }
}
