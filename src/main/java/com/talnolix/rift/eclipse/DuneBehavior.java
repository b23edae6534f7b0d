/*
 * Implements a sand-themed set of five slot abilities plus an outgoing damage modifier for an
 * aspect. use picks a branch by slot, reads each number from the ability's tuning with a fallback
 * default, and returns false for an unknown slot or, in slots 0 and 3, when no foe is in range.
 * Slots 2 and 4 hand a per-tick callback to Kit.zone for a duration. Both callbacks draw particles
 * on every call but only hurt foes when left is a multiple of 10.
 */
package com.talnolix.rift.eclipse;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.soul.SoulData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Sand-themed abilities; damage dealt is raised under open daylight sky and lowered when wet. */
public final class DuneBehavior implements AspectBehavior {

    /**
     * Shared instance; the class has no instance fields, so one object can serve every caller.
     */
    public static final DuneBehavior INSTANCE = new DuneBehavior();

    /**
     * Built once from a block state and reused by every sand burst in slots 0, 1, 2 and 4.
     */
    private static final ParticleOptions SAND =
            new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_49992_.m_49966_());

    /**
     * Only slots 0 to 4 act. Slots 1, 2 and 4 return true even if no foe is near, while slots 0
     * and 3 return false before any effect when their foe list is empty.
     */
    @Override
    public boolean use(ServerPlayer player, SoulData soul, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
        ServerLevel level = player.m_284548_();
        switch (slot) {
            case 0 -> { // hurt and launch nearby foes upward
                List<LivingEntity> hit = Kit.foes(player,player.m_20182_(), ability.getFloat("radius", 6.0F));
                // Returning here also means no sound plays when nothing is in range.
                if (hit.isEmpty()) return false;
                for (LivingEntity e : hit) {
                    e.m_6469_(player.m_269291_().m_269104_(player, player), ability.getFloat("damage", 4.0F));
                    // Velocity is replaced rather than added, so horizontal motion is cancelled
                    // and each foe rises at 0.9 per tick.
                    e.m_20334_(0.0, 0.9, 0.0);
                    e.f_19864_ = true;
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0));
                    level.m_8767_(SAND, e.m_20185_(), e.m_20186_() + 0.5, e.m_20189_(), 30, 0.4, 1.0, 0.4, 0.1);
                }
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12331_, SoundSource.PLAYERS, 1.6F, 0.5F);
                return true;
            }
            case 1 -> { // make mobs targeting the player drop their target, then buff the player
                int dur = ability.getInt("duration", 120);
                double radius = ability.getFloat("radius", 16.0F);
                // A zero-size box at the player grown by radius gives a cube, 32 blocks wide at
                // the default 16. Only mobs whose current target is this player are cleared.
                for (Mob m : level.m_6443_(Mob.class, new AABB(player.m_20182_(), player.m_20182_()).m_82400_(radius), mob -> mob.m_5448_() == player))
                    m.m_6710_(null);
                // Both buffs last dur ticks with particles hidden but the icon shown. The second
                // uses amplifier 1, one level above the first.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, dur, 0, false, false, true));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, dur, 1, false, false, true));
                level.m_8767_(SAND, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 60, 0.6, 1.0, 0.6, 0.05);
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12052_, SoundSource.PLAYERS, 1.0F, 1.0F);
                return true;
            }
            case 2 -> { // lingering sand zone where the player is looking
                double range = ability.getFloat("range", 12.0F);
                double radius = ability.getFloat("radius", 5.0F);
                Vec3 eye = player.m_146892_();
                Vec3 look = player.m_20154_();
                // The ray stops at block colliders and passes through fluids, so the target point
                // can sit under water.
                BlockHitResult ray = level.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(range)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                // On a miss the point is the ray's end, for example 12 blocks along the look
                // vector at the default range. The callback captures at, so the zone stays where
                // it was cast even if the player moves.
                Vec3 at = ray.m_6662_() == HitResult.Type.MISS ? eye.m_82549_(look.m_82490_(range)) : ray.m_82450_();
                float dmg = ability.getFloat("damage", 2.0F);
                Kit.zone(player, ability.getInt("duration", 120), (zl, owner, left) -> {
                    zl.m_8767_(SAND, at.f_82479_, at.f_82480_ + 0.2, at.f_82481_, 6, radius / 2.0, 0.1, radius / 2.0, 0.0);
                    // Particles appear on every call, but slowing effects and damage only apply
                    // when left is a multiple of 10, so at most once per ten calls.
                    if (left % 10 != 0) return;
                    for (LivingEntity e : Kit.foes(owner,at, radius)) {
                        e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 3));
                        e.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 30, 1));
                        e.m_6469_(zl.m_269111_().m_269104_(owner, owner), dmg);
                    }
                });
                level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12334_, SoundSource.PLAYERS, 1.4F, 0.5F);
                return true;
            }
            case 3 -> { // hurt and ignite all foes in radius
                List<LivingEntity> hit = Kit.foes(player,player.m_20182_(), ability.getFloat("radius", 14.0F));
                if (hit.isEmpty()) return false;
                float dmg = ability.getFloat("damage", 16.0F);
                // Example: the default 16 damage becomes 24 when it is day and the player's block
                // can see the sky.
                if (level.m_46461_() && level.m_45527_(player.m_20183_()))
                    dmg *= 1.5F; // stronger under open daylight sky
                for (LivingEntity e : hit) {
                    e.m_6469_(player.m_269291_().m_269104_(player, player), dmg);
                    e.m_20254_(5);
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
                    level.m_8767_(ParticleTypes.f_123744_, e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(), 20, 0.3, 0.6, 0.3, 0.05);
                }
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11874_, SoundSource.PLAYERS, 1.6F, 0.5F);
                return true;
            }
            case 4 -> { // buff the player and pulse damage around them for the duration
                int dur = ability.getInt("duration", 200);
                double radius = ability.getFloat("radius", 10.0F);
                float dmg = ability.getFloat("pulse", 5.0F);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, dur, 2));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur, 0));
                Kit.zone(player, dur, (sl, owner, left) -> {
                    // four streams of sand orbit the owner
                    double base = left * 0.35;
                    // The angle advances 0.35 radians per unit of left, and the four streams sit a
                    // quarter turn apart at radius times 0.6, which is 6 blocks at the default 10.
                    // Height cycles every 20 units, from 0.5 to 2.4 above the owner's y.
                    for (int i = 0; i < 4; i++) {
                        double a = base + i * Math.PI / 2.0;
                        sl.m_8767_(SAND, owner.m_20185_() + Math.cos(a) * radius * 0.6,
                                owner.m_20186_() + 0.5 + (left % 20) / 10.0,
                                owner.m_20189_() + Math.sin(a) * radius * 0.6, 4, 0.5, 0.4, 0.5, 0.0);
                    }
                    if (left % 10 != 0) return;
                    // Unlike slot 2, the centre is read from owner on each call, so the pulse
                    // follows the player.
                    for (LivingEntity e : Kit.foes(owner,owner.m_20182_(), radius)) {
                        e.m_6469_(sl.m_269111_().m_269104_(owner, owner), dmg);
                        e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 30, 0));
                        e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 1));
                    }
                });
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12331_, SoundSource.PLAYERS, 2.0F, 0.4F);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Both modifiers multiply in sequence, and each reads its rate from the flaw params with a
     * default. For example, 10 damage in daylight under open sky while wet gives 10 × 1.1 × 0.85 =
     * 9.35.
     */
    @Override
    public float onDealDamage(ServerPlayer player, LivingEntity target, DamageSource source, float amount, AspectTuning tuning) {
        Level level = player.m_9236_();
        float out = amount;
        if (level.m_46461_() && level.m_45527_(player.m_20183_()))
            out *= 1.0F + tuning.flaw().getFloat("sun_bonus", 0.1F); // bonus under open daylight sky
        if (player.m_20070_())
            out *= 1.0F - tuning.flaw().getFloat("wet_penalty", 0.15F); // penalty when in water or rain
        return out;
    }
}
