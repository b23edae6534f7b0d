/*
 * Implements a darkness path: five indexed abilities for teleporting into shadow, calming mobs, a
 * one-hit execute buff, revealing nearby entities and an area execute, plus a melee hook and a
 * per-second passive. Calming writes a tag under PathKit.CALMED holding the caster's UUID and an
 * overworld-time expiry, which PathKit.onTarget reads to cancel that mob targeting the caster. The
 * rite buff is started in use and consumed by the next melee hit. The passive refreshes night
 * vision in low light and applies a short effect when several level checks all pass.
 */
package com.talnolix.untethered.paths;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Vector3f;

public class Shadebound implements AspectBehavior {

    /** Dusk violet. */
    static final Vector3f DUSK = new Vector3f(0.25f, 0.18f, 0.35f);

    private static final String RITE = "shade_rite";

    @Override
    public boolean use(ServerPlayer sp, SoulData soul, int index, AspectTuning.Ability ability, AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        switch (index) {
            case 0 -> { // Teleport to a dark, free spot in view.
                // Casts along the look direction up to range, ignoring fluids; a null result or a
                // non-block hit makes the ability fail.
                BlockHitResult hit = Targeting.lookBlock(sp, ability.getFloat("range", 16.0f),
                        ClipContext.Fluid.NONE);
                if (hit == null || hit.m_6662_() != HitResult.Type.BLOCK) {
                    return false;
                }
                // The landing spot is the block next to the hit face, e.g. hitting the top of a
                // floor block gives the space above it.
                BlockPos land = hit.m_82425_().m_121945_(hit.m_82434_());
                // Light above max_light cancels with a message; with the default 9, light 10 or
                // more is too bright.
                if (level.m_46803_(land) > ability.getInt("max_light", 9)) {
                    Spell.whisper(sp, "path.shadowslave.shadebound.too_bright");
                    return false;
                }
                // Both the landing block and the one above must have empty collision shapes, so a
                // two-block-tall player fits.
                if (!level.m_8055_(land).m_60812_(level, land).m_83281_()
                        || !level.m_8055_(land.m_7494_()).m_60812_(level, land.m_7494_()).m_83281_()) {
                    return false;
                }
                PathKit.puff(level, sp.m_20182_().m_82520_(0, 1, 0), DUSK, 30, 0.4);
                // Centres the player on the block's x and z, standing at its bottom y.
                sp.m_6021_(land.m_123341_() + 0.5, land.m_123342_(), land.m_123343_() + 0.5);
                sp.m_183634_(); // the teleport resets fall distance
                // This second puff lands at the new position, since the player has already moved.
                PathKit.puff(level, sp.m_20182_().m_82520_(0, 1, 0), DUSK, 30, 0.4);
                PathKit.sound(sp, SoundEvents.f_11852_, 0.5f);
                return true;
            }
            case 1 -> { // Nearby mobs stop targeting you for a while.
                // The expiry is stamped in overworld game time, the same clock PathKit.onTarget
                // compares against.
                long until = PathKit.now(sp) + ability.getInt("duration", 160);
                int touched = 0;
                for (Mob mob : level.m_6443_(Mob.class, sp.m_20191_().m_82400_(
                        ability.getFloat("radius", 10.0f)), LivingEntity::m_6084_)) {
                    // Mobs already targeting the caster drop the target now, because the tag only
                    // blocks later target changes through the event.
                    if (mob.m_5448_() == sp) {
                        mob.m_6710_(null);
                    }
                    // A fresh tag replaces any earlier calm on this mob, so the latest caster
                    // wins.
                    CompoundTag calm = new CompoundTag();
                    calm.m_128362_("by", sp.m_20148_());
                    calm.m_128356_("until", until);
                    mob.getPersistentData().m_128365_(PathKit.CALMED, calm);
                    touched++;
                }
                if (touched == 0) {
                    // No living mob in range means failure.
                    return false;
                }
                level.m_8767_(ParticleTypes.f_123758_, sp.m_20185_(), sp.m_20186_() + 2, sp.m_20189_(),
                        10, 2.0, 0.5, 2.0, 0.0);
                PathKit.sound(sp, SoundEvents.f_276532_, 0.5f);
                return true;
            }
            case 2 -> { // The next melee hit executes or deals bonus damage.
                // No sound or message; the buff waits for onMeleeHit to consume it.
                Buffs.start(sp, RITE, ability.getInt("duration", 160));
                return true;
            }
            case 3 -> { // Reveal everything nearby.
                double radius = ability.getFloat("radius", 48.0f);
                // Every living entity in radius other than the caster is affected, including
                // allies; the ability succeeds even if none is found.
                for (LivingEntity e : level.m_6443_(LivingEntity.class,
                        sp.m_20191_().m_82400_(radius),
                        e -> e != sp && e.m_6084_())) {
                    e.m_21195_(MobEffects.f_19609_);
                    e.m_6842_(false);
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19619_,
                            ability.getInt("duration", 300), 0, false, false), sp);
                }
                PathKit.sound(sp, SoundEvents.f_12049_, 0.6f);
                return true;
            }
            case 4 -> { // Execute weakened foes nearby, damage the rest.
                double radius = ability.getFloat("radius", 12.0f);
                for (LivingEntity foe : PathKit.foes(sp, radius)) {
                    // Foes at or below the threshold share of max health, e.g. 8 of 20 at 0.4,
                    // take their current health plus 1000; the rest take the flat damage.
                    if (foe.m_21223_() <= foe.m_21233_() * ability.getFloat("threshold", 0.4f)) {
                        foe.m_6469_(sp.m_269291_().m_269104_(sp, sp), foe.m_21223_() + 1000f);
                    } else {
                        foe.m_6469_(sp.m_269291_().m_269104_(sp, sp),
                                ability.getFloat("damage", 15.0f));
                    }
                    level.m_8767_(ParticleTypes.f_123746_, foe.m_20185_(), foe.m_20186_() + 1, foe.m_20189_(),
                            8, 0.3, 0.5, 0.3, 0.02);
                }
                PathKit.ring(level, sp.m_20182_(), radius, DUSK, 64);
                PathKit.sound(sp, SoundEvents.f_215771_, 0.5f);
                return true;
            }
        }
        return false;
    }

    @Override
    public float onMeleeHit(ServerPlayer sp, LivingEntity target, float damage, AspectTuning tuning) {
        // Without the rite, damage passes through untouched.
        if (!Buffs.active(sp, RITE)) {
            return damage;
        }
        // Ending the buff first means each cast affects one hit only.
        Buffs.end(sp, RITE);
        sp.m_284548_().m_8767_(ParticleTypes.f_123746_, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(),
                12, 0.3, 0.5, 0.3, 0.02);
        // Below the health threshold the blow kills outright; otherwise it adds bonus damage.
        if (target.m_21223_() <= target.m_21233_() * tuning.tertiary().getFloat("threshold", 0.33f)) {
            // Returns current health plus 1000 in place of the blow's damage; e.g. 6 of 20 health
            // at 0.33 (threshold 6.6) qualifies.
            return target.m_21223_() + 1000f;
        }
        // Above the threshold the flat bonus is added to the normal damage.
        return damage + tuning.tertiary().getFloat("bonus_damage", 5.0f);
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData soul, AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        BlockPos pos = sp.m_20183_();
        // Light 7 or less counts as darkness; the 260-tick effect is renewed on each call while
        // dark.
        if (level.m_46803_(pos) <= 7) {
            // Night vision while standing in darkness.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 260, 0, true, false, false));
        }
        // All four level checks must pass, including sky light of at least 14 at the player's
        // block; the effect lasts 40 ticks, so it lapses soon after they stop passing.
        if (level.m_46461_() && level.m_45527_(pos) && level.m_45517_(LightLayer.SKY, pos) >= 14
                && !level.m_46471_()) {
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 0, true, false, true));
        }
    }
}
