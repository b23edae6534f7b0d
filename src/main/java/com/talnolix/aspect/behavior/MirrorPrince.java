package com.talnolix.aspect.behavior;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Targeting;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Prince of Mirrors. Mirror Step (0): step through the reflecting surface you're
 * looking at and come out a pace beside it. Only water or a reflective block will
 * carry you. Swap (1): trade places with the creature you're looking at, leaving
 * it dazed. Flaw Reflected: with nothing reflective within the flaw radius, you
 * take more damage. */
public class MirrorPrince implements AspectBehavior {

    /** What counts as the other side of a mirror (water included). */
    public static boolean isReflective(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60819_().m_205070_(FluidTags.f_13131_)
                || state.m_204336_(BlockTags.f_13047_)
                || state.m_60713_(Blocks.f_50058_)
                || state.m_60713_(Blocks.f_50185_)
                || state.m_60713_(Blocks.f_152498_)
                || state.m_60734_() instanceof StainedGlassBlock
                || state.m_60734_() instanceof StainedGlassPaneBlock;
    }

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot,
                       AspectTuning.Ability ability, AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        if (slot == 0) {
            // Step into what you're looking at (must BE a mirror — no guessing
            // thin air), and come out a pace beyond.
            BlockHitResult hit = Targeting.lookBlock(sp,
                    ability.getFloat("range", 24.0F), ClipContext.Fluid.ANY);
            // A missed ray and a non-reflective block get the same whisper; nothing is spent when
            // use returns false.
            if (hit == null || !isReflective(level, hit.m_82425_())) {
                Spell.whisper(sp, "ability.shadowslave.mirror_step.no_reflection");
                return false;
            }
            // Any block face may be hit, so the exit can land on the player's side of the mirror
            // as well as behind it.
            Vec3 out = exitBeside(sp, level, hit.m_82425_(), hit.m_82434_());
            if (out == null) {
                Spell.whisper(sp, "ability.shadowslave.blocked");
                return false;
            }
            shimmer(level, sp.m_20182_());
            // Old and new position are both shimmered, so the first shimmer must run before the
            // move and the second after it.
            sp.m_6021_(out.f_82479_, out.f_82480_, out.f_82481_);
            // Fall distance is cleared after teleporting, so a drop onto the exit spot is not
            // counted as a fall.
            sp.m_183634_();
            shimmer(level, out);
            level.m_5594_(null, BlockPos.m_274446_(out),
                    SoundEvents.f_276532_, SoundSource.PLAYERS, 1.2F, 1.5F);
            return true;
        }
        if (slot == 1) {
            LivingEntity target = Targeting.lookTarget(sp,
                    ability.getFloat("range", 20.0F));
            if (target == null) {
                Spell.whisper(sp, "ability.shadowslave.no_target");
                return false;
            }
            Vec3 selfPos = sp.m_20182_();
            Vec3 targetPos = target.m_20182_();
            shimmer(level, selfPos);
            shimmer(level, targetPos);
            // Both positions are captured before either move; moving the player first would
            // otherwise leave the target at the new spot.
            sp.m_6021_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_);
            target.m_6021_(selfPos.f_82479_, selfPos.f_82480_, selfPos.f_82481_);
            sp.m_183634_();
            // The target walks out dazed.
            int daze = ability.getInt("daze_ticks", 60);
            // Both effects share the same duration; the second uses amplifier 2, which is level
            // III.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, daze, 0));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, daze, 2));
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12052_,
                    SoundSource.PLAYERS, 1.2F, 1.0F);
            return true;
        }
        return false;
    }

    /** The first spot around the mirror face with room for the player (in front,
     * above the mirror, in front and below, in front and above), or null. */
    private static Vec3 exitBeside(ServerPlayer sp, ServerLevel level, BlockPos mirror,
                                   Direction face) {
        // Candidate order decides the exit: in front of the face first, then above the mirror
        // block, then the two diagonals.
        BlockPos[] candidates = {
                mirror.m_121945_(face),
                mirror.m_7494_(),
                mirror.m_121945_(face).m_7495_(),
                mirror.m_121945_(face).m_7494_()
        };
        for (BlockPos p : candidates) {
            // Centred in the block on x and z but kept at the block's floor height, so the player
            // stands on the bottom of the cell.
            Vec3 v = new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
            // The player's current box is shifted by the offset to the candidate and checked for
            // collisions, so a 2-high player needs the space above the cell free too.
            if (level.m_45756_(sp, sp.m_20191_().m_82383_(v.m_82546_(sp.m_20182_())))) {
                return v;
            }
        }
        return null;
    }

    private static void shimmer(ServerLevel level, Vec3 at) {
        level.m_8767_(ParticleTypes.f_123789_, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_,
                30, 0.3, 0.6, 0.3, 0.05);
    }

    /** Reflected: out of reflection (no pane, puddle or polished thing within
     * the flaw radius), take more damage by the exposed multiplier. */
    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount,
                              AspectTuning tuning) {
        // The scan box is radius r across but only 2 below and 3 above the feet; with the default
        // 6 that is 13 x 6 x 13 = 1014 block checks on every hit taken.
        int r = tuning.flaw().getInt("radius", 6);
        ServerLevel level = sp.m_284548_();
        BlockPos center = sp.m_20183_();
        for (BlockPos p : BlockPos.m_121940_(
                center.m_7918_(-r, -2, -r), center.m_7918_(r, 3, r))) {
            // The first reflective block found ends the scan and leaves damage unchanged.
            if (isReflective(level, p)) return amount;
        }
        // With the default 0.2, a 10-point hit becomes 12.
        return amount * (1.0F + tuning.flaw().getFloat("exposed_multiplier", 0.2F));
    }
}
