/*
 * Implements a frost path of abilities. use dispatches on the slot to one of five actions against
 * looked-at or nearby foes, or on the player, and returns false when nothing is hit or the slot is
 * unknown. tickSecond keeps per-player movement state in two static maps keyed by UUID, heals
 * after a run of stationary calls, clears the player's own freeze value and adds a slow in hot
 * biomes. onLogout drops that state, and ignoresDamage filters one damage tag.
 */
package com.talnolix.untethered.paths;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Targeting;
import com.talnolix.soul.SoulData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Frost path: freezes, slows and lulls foes. The slave is never left frozen, heals while standing
 *  still for a few seconds, ignores the tagged damage type, and is slowed in hot biomes. */
public class Stillwinter implements AspectBehavior {
    /**
     * Package-private colour for the slot 1 ring, so code elsewhere in this package can reference
     * it too.
     */
    static final Vector3f FROST = new Vector3f(0.75F, 0.9F, 1.0F);
    /**
     * Position recorded at the previous tickSecond call for each player UUID; static, so it is
     * shared by every instance and has to be cleared in onLogout.
     */
    private static final Map<UUID, net.minecraft.world.phys.Vec3> LAST_POS = new HashMap<>();
    /**
     * Count of consecutive stationary tickSecond calls per player; it is reset to 0 whenever the
     * player moves.
     */
    private static final Map<UUID, Integer> STILL = new HashMap<>();

    @Override public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability a, AspectTuning t) {
        ServerLevel level = sp.m_284548_();
        switch (slot) {
            case 0 -> { // freeze and slow one looked-at foe, with a little frost damage
                LivingEntity target = Targeting.lookTarget(sp, a.getFloat("range", 16));
                if (target == null) return false;
                // The new value is the larger of m_146888_() and m_146891_() plus the freeze
                // tuning, so a cast never lowers it; with 140 and 20 and freeze 100, max(140, 120)
                // keeps 140.
                target.m_146917_(Math.max(target.m_146888_(), target.m_146891_() + a.getInt("freeze", 100)));
                target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, a.getInt("duration", 100), 1), sp);
                // The source from m_269109_ takes no entity argument, unlike the sources in
                // Tempestborn, which pass the player.
                target.m_6469_(sp.m_269291_().m_269109_(), a.getFloat("damage", 5));
                level.m_8767_(ParticleTypes.f_175821_, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 20, 0.3, 0.5, 0.3, 0.02);
                PathKit.sound(sp, SoundEvents.f_144200_, 1.0f);
            }
            case 1 -> { // every foe in the radius is slowed hard and afflicted
                java.util.List<LivingEntity> foes = PathKit.foes(sp, a.getFloat("radius", 8));
                if (foes.isEmpty()) return false;
                for (LivingEntity e : foes) {
                    // Both effects read the same duration key; amplifier 3 makes this slow four
                    // levels strong.
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, a.getInt("duration", 80), 3), sp);
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19613_, a.getInt("duration", 80), 0), sp);
                }
                PathKit.ring(level, sp.m_20182_(), a.getFloat("radius", 8), FROST, 48);
                PathKit.sound(sp, SoundEvents.f_276532_, 0.4f);
            }
            case 2 -> { // self-buffs, at the price of being nearly rooted in place
                int dur = a.getInt("duration", 100);
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur, 2, false, true, true));
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_, dur, 2, false, true, true));
                // Amplifier 9 on the slow is what nearly roots the player, and its false fifth
                // argument hides its particles, while the two buffs above show theirs.
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, dur, 9, false, false, true));
                level.m_8767_(ParticleTypes.f_175821_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 40, 0.6, 0.8, 0.6, 0.01);
                PathKit.sound(sp, SoundEvents.f_11986_, 0.5f);
            }
            case 3 -> { // lull a looked-at mob to sleep, unless it is a nightmare boss or too healthy
                LivingEntity lookAt = Targeting.lookTarget(sp, a.getFloat("range", 16));
                // Fails on anything that is not a Mob (null included), on mobs whose m_19880_()
                // set contains the nightmare boss string, and on mobs whose m_21233_() exceeds
                // max_health, which defaults to 300.
                if (!(lookAt instanceof Mob dead) || dead.m_19880_().contains("shadowslave.nightmare_boss")
                        || dead.m_21233_() > a.getFloat("max_health", 300)) return false;
                // Only a target equal to the caster is cleared; a mob aimed at someone else keeps
                // its target.
                if (dead.m_5448_() == sp) dead.m_6710_(null);
                Conjured.sleep(dead, sp, a.getInt("duration", 120));
                level.m_8767_(ParticleTypes.f_175821_, dead.m_20185_(), dead.m_20186_() + dead.m_20206_(), dead.m_20189_(), 15, 0.3, 0.2, 0.3, 0.0);
                PathKit.sound(sp, SoundEvents.f_11950_, 0.8f);
            }
            case 4 -> { // blizzard: freeze, slow and damage every foe in a wide radius
                boolean any = false;
                int dur = a.getInt("duration", 120);
                for (LivingEntity e : PathKit.foes(sp, a.getFloat("radius", 12))) {
                    // Unlike slot 0 there is no max here: dur is added to the current value, so
                    // repeated casts keep stacking.
                    e.m_146917_(e.m_146891_() + dur);
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, dur, 4), sp);
                    e.m_6469_(sp.m_269291_().m_269109_(), a.getFloat("damage", 10));
                    any = true;
                }
                // any stays false only when the radius held no foes, and then no particles or
                // sound play.
                if (!any) return false;
                level.m_8767_(ParticleTypes.f_175821_, sp.m_20185_(), sp.m_20186_() + 2, sp.m_20189_(), 200, 6.0, 1.5, 6.0, 0.02);
                PathKit.sound(sp, SoundEvents.f_144205_, 0.6f);
            }
            default -> { return false; }
        }
        return true;
    }

    @Override public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning t) {
        // count the seconds the slave has stood still; enough of them heal
        net.minecraft.world.phys.Vec3 here = sp.m_20182_();
        net.minecraft.world.phys.Vec3 last = LAST_POS.put(sp.m_20148_(), here);
        // put returns the previous position, so the first call for a player gets null and never
        // counts as still; otherwise the m_82557_ result must be under 0.01.
        boolean still = last != null && last.m_82557_(here) < 0.01;
        // merge inserts 1 when the key is absent and otherwise adds 1, so stillFor is the run
        // length including this call; with still_seconds 3, a player who stops heals on the third
        // still call and on every call after it.
        int stillFor = still ? STILL.merge(sp.m_20148_(), 1, Integer::sum) : 0;
        if (!still) STILL.put(sp.m_20148_(), 0);
        if (stillFor >= t.flaw().getInt("still_seconds", 3)) {
            sp.m_5634_(t.flaw().getFloat("still_heal", 1.0f));
        }
        // Runs on every call whether or not the player is still, so any freeze gathered in between
        // is cleared at the next call.
        sp.m_146917_(0); // the slave itself never stays frozen
        // hot biomes slow the slave
        if (sp.m_9236_().m_204166_(sp.m_20183_()).m_203334_().m_47554_() > 1.5f) {
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 0, true, false, true));
        }
    }

    @Override public boolean ignoresDamage(ServerPlayer sp, DamageSource source) {
        // Returns the tag test alone; the player argument is not consulted.
        return source.m_269533_(DamageTypeTags.f_268419_);
    }

    @Override public void onLogout(ServerPlayer sp) {
        // Both maps are static, so they are cleared here; otherwise each player who ever logged
        // out would keep an entry.
        LAST_POS.remove(sp.m_20148_());
        STILL.remove(sp.m_20148_());
    }
}
