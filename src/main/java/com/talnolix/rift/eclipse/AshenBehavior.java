/*
 * Implements five slot-numbered abilities for one aspect, plus a damage-taken modifier, for a
 * server player. use() switches on slot and reads each tunable from the Ability by name with an
 * inline default. It applies effects to the caster or to foes found through Kit, then plays
 * particles and a sound. It returns true when the ability fired and false for an unknown slot or a
 * failed precondition. Slot 0 hands Kit.zone a callback that keeps running after use() returns,
 * and onTakeDamage scales incoming damage by the flaw section of the tuning.
 */
package com.talnolix.rift.eclipse;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.soul.SoulData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Ashen aspect: an ash zone, a burning blink, shedding mob aggro, self-buffs and a fire burst.
 */
public final class AshenBehavior implements AspectBehavior {

    /**
     * Single shared instance; the class has no fields, so all per-cast state lives in locals and
     * in the lambdas handed to Kit.zone.
     */
    public static final AshenBehavior INSTANCE = new AshenBehavior();

    /**
     * Returns true only when the slot's ability actually fired; false covers slots outside 0 to 4,
     * a blink that would land too close, and a burst with no foes in range, so the caller can tell
     * a wasted cast from a used one.
     */
    @Override
    public boolean use(ServerPlayer p, SoulData soul, int slot, AspectTuning.Ability ab, AspectTuning tuning) {
        ServerLevel lv = p.m_284548_();
        switch (slot) {
            case 0 -> { // lingering ash zone at the aimed point, pulsing every 10 ticks
                double range = ab.getFloat("range", 10F);
                double r = ab.getFloat("radius", 5.0F);
                Vec3 e = p.m_146892_(), look = p.m_20154_();
                BlockHitResult hit = lv.m_45547_(new ClipContext(e, e.m_82549_(look.m_82490_(range)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                // A miss puts the zone at full range along the look, while a hit uses the struck
                // point itself with no back-off as in slot 1; e.g. range 10 with a wall 6 blocks
                // ahead puts the zone on the wall face.
                Vec3 at = hit.m_6662_() == HitResult.Type.MISS ? e.m_82549_(look.m_82490_(range)) : hit.m_82450_();
                float dmg = ab.getFloat("damage", 1F);
                // at, r and dmg are captured at cast time, so the zone stays at the aimed point
                // after the caster moves; particles spawn on every callback, but the modulo check
                // lets damage and debuffs through only when left is a multiple of 10, such as 110,
                // 100 and so on.
                Kit.zone(p, ab.getInt("duration", 120), (w, owner, left) -> {
                    w.m_8767_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_ + 0.8, at.f_82481_, 6, r / 2, 0.6, r / 2, 0.01);
                    w.m_8767_(ParticleTypes.f_123783_, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 12, r / 2, 0.8, r / 2, 0.0);
                    if (left % 10 != 0) return;
                    for (LivingEntity foe : Kit.foes(owner, at, r)) {
                        foe.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 1));
                        foe.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 30));
                        // Each pulse deals dmg through a source from the world's damage sources
                        // with owner as both arguments; the 30-tick effects outlast the 10-step
                        // gap, so they stay on while a foe remains inside.
                        foe.m_6469_(w.m_269111_().m_269104_(owner, owner), dmg);
                    }
                });
                lv.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11937_, SoundSource.PLAYERS, 1.4F, 0.5F);
            }
            case 1 -> { // blink along the look direction, burning whatever lies in the path
                double range = ab.getFloat("range", 8F);
                Vec3 e = p.m_146892_(), look = p.m_20154_();
                BlockHitResult hit = lv.m_45547_(new ClipContext(e, e.m_82549_(look.m_82490_(range)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                // On a hit the destination is pulled back 0.6 along the look, so the player ends
                // in front of the struck surface rather than inside the block.
                Vec3 dest = hit.m_6662_() == HitResult.Type.MISS ? e.m_82549_(look.m_82490_(range)) : hit.m_82450_().m_82546_(look.m_82490_(0.6));
                // The ray starts at eye height, so the eye height is subtracted to get the feet
                // position that teleporting needs; on a block's top face it already is one.
                double fx = dest.f_82479_, fy = hit.m_6662_() != HitResult.Type.MISS && hit.m_82434_() == Direction.UP
                        ? dest.f_82480_ : dest.f_82480_ - p.m_20192_(), fz = dest.f_82481_;
                // A destination within the 4.0 threshold of the current position is rejected
                // before any damage or movement, so a blink into an adjacent wall costs nothing
                // and reports failure.
                if (p.m_20182_().m_82531_(fx, fy, fz) < 4.0D) return false;
                // The path length is measured from the eye to dest, so a blink cut short by a wall
                // also shortens the burned line; 1.5 is passed as the path width.
                for (LivingEntity foe : Kit.along(p, e, look, e.m_82554_(dest), 1.5)) {
                    foe.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 6F));
                    foe.m_20254_(3);
                }
                // Both trails are drawn before the move because their start is read from the
                // player's current position, raised by 1 like the end point.
                Kit.line(lv, ParticleTypes.f_123744_, p.m_20182_().m_82520_(0, 1, 0), new Vec3(fx, fy + 1, fz), 0.3);
                Kit.line(lv, ParticleTypes.f_123755_, p.m_20182_().m_82520_(0, 1, 0), new Vec3(fx, fy + 1, fz), 0.6);
                p.m_6021_(fx, fy, fz);
                p.f_19789_ = 0F;
                lv.m_6263_(null, fx, fy, fz, SoundEvents.f_11705_, SoundSource.PLAYERS, 1F, 1.4F);
            }
            case 2 -> { // mobs targeting the player drop their target; hidden self-buffs
                int dur = ab.getInt("duration", 100);
                double r = ab.getFloat("radius", 12F);
                // Only mobs already targeting this player lose their target; the search box is a
                // cube grown by r on each side, so its corners reach past r, e.g. r 12 gives a box
                // 24 blocks wide.
                for (Mob m : lv.m_6443_(Mob.class, new AABB(p.m_20182_(), p.m_20182_()).m_82400_(r),
                        mob -> mob.m_5448_() == p)) m.m_6710_(null);
                // The flags are ambient false, visible false and show-icon true: no particles
                // around the player, but the effect icon still appears.
                p.m_7292_(new MobEffectInstance(MobEffects.f_19609_, dur, 0, false, false, true));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, dur, 0, false, false, true));
                lv.m_8767_(ParticleTypes.f_123755_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 60, 0.6, 1.0, 0.6, 0.02);
                lv.m_5594_(null, p.m_20183_(), SoundEvents.f_11937_, SoundSource.PLAYERS, 1.2F, 0.7F);
            }
            case 3 -> { // self-buffs and sets close foes on fire
                int dur = ab.getInt("duration", 400);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19607_, dur, 0));
                // absorption_level is passed as the amplifier, so the default 1 gives the second
                // level of the effect.
                p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, dur, ab.getInt("absorption_level", 1)));
                for (LivingEntity foe : Kit.foes(p, p.m_20182_(), ab.getFloat("radius", 4.0F)))
                    foe.m_20254_(4);
                lv.m_8767_(ParticleTypes.f_123744_, p.m_20185_(), p.m_20186_() + 0.3, p.m_20189_(), 60, 2.0, 0.2, 2.0, 0.05);
                lv.m_5594_(null, p.m_20183_(), SoundEvents.f_11874_, SoundSource.PLAYERS, 1.2F, 0.7F);
            }
            case 4 -> { // burst on every foe in range; fails when there are none
                List<LivingEntity> found = Kit.foes(p, p.m_20182_(), ab.getFloat("radius", 12F));
                if (found.isEmpty()) return false;
                for (LivingEntity foe : found) {
                    foe.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 14F));
                    foe.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 80));
                    foe.m_20254_(6);
                    lv.m_8767_(ParticleTypes.f_123783_, foe.m_20185_(), foe.m_20186_() + 1.5, foe.m_20189_(), 40, 0.5, 1.0, 0.5, 0.0);
                }
                lv.m_8767_(ParticleTypes.f_123756_, p.m_20185_(), p.m_20186_() + 2, p.m_20189_(), 40, 4.0, 1.5, 4.0, 0.0);
                lv.m_5594_(null, p.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0F, 0.7F);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public float onTakeDamage(ServerPlayer p, DamageSource src, float amount, AspectTuning tuning) {
        // Checks run in order and the first matching tag wins: fire_resist 0.5 turns a 10-point
        // hit into 5 and freeze_extra 0.3 turns 10 into 13, while a source carrying both tags gets
        // only the reduction.
        if (src.m_269533_(DamageTypeTags.f_268745_)) return amount * (1F - tuning.flaw().getFloat("fire_resist", 0.5F));
        if (src.m_269533_(DamageTypeTags.f_268419_)) return amount * (1F + tuning.flaw().getFloat("freeze_extra", 0.3F));
        return amount;
    }
}
