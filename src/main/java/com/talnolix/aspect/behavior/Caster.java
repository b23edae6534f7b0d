/*
 * Two slotted abilities that both charge a flaw toll: slot 0 applies three timed effects to the
 * caster, and slot 1 dashes level through blur, damaging and dragging foes along the path. The
 * toll is read per slot and checked before anything happens. It is only inflicted as damage after
 * an ability succeeds, so a refused or blocked dash costs nothing. Any other slot returns false
 * without cost.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Caster: arcane execution with a glass-cannon skin flaw — every cast scars the caster. */
public class Caster implements AspectBehavior {

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
        // Slot 0 reads burst_cost (default 3); every other slot reads blur_cost (default 5),
        // including slots rejected further down.
        float toll = tuning.flaw().getFloat(slot == 0 ? "burst_cost" : "blur_cost", slot == 0 ? 3f : 5f);
        // Refuses unless the current value exceeds toll plus 1; for example, toll 5 needs more
        // than 6.
        if (sp.m_21223_() <= toll + 1.0F) {
            Spell.whisper(sp, "ability.shadowslave.too_weak");
            return false;
        }
        ServerLevel level = sp.m_284548_();
        if (slot == 0) {
            int ticks = ability.getInt("duration", 120);
            // All three effects share ticks; the first takes speed_level (default 3) as its
            // amplifier, and the other two use fixed amplifiers 2 and 1.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ticks,
                    ability.getInt("speed_level", 3), false, false, true));
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19598_, ticks, 2, false, false, true));
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19603_, ticks, 1, false, false, true));
            level.m_8767_(ParticleTypes.f_175830_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 30, 0.3, 0.6, 0.3, 0.2);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 0.8f, 2.0f);
        } else if (slot == 1) {
            if (!blur(sp, level, ability)) return false;
        } else {
            // Unknown slots return here, before the toll damage that follows a successful ability.
            return false;
        }
        // The revenge: spellwork scars me.
        sp.m_6469_(sp.m_269291_().m_269425_(), toll);
        return true;
    }

    private boolean blur(ServerPlayer sp, ServerLevel level, AspectTuning.Ability ability) {
        // Zeroes the vertical component so the dash stays level. Looking nearly straight up or
        // down leaves a squared length under 1.0e-4, and the dash is refused rather than
        // normalizing a near-zero vector.
        Vec3 dir = sp.m_20154_().m_82542_(1, 0, 1);
        if (dir.m_82556_() < 1.0e-4) return false;
        dir = dir.m_82541_();
        double max = ability.getFloat("distance", 12.0F);
        Vec3 start = sp.m_20182_();
        Vec3 end = start;
        // Steps 0.5 at a time up to distance, testing the player's box shifted to each point. end
        // keeps the last point that passed, so the dash stops before the first failing step.
        for (double d = 0.5; d <= max; d += 0.5) {
            Vec3 p = start.m_82549_(dir.m_82490_(d));
            if (!level.m_45756_(sp, sp.m_20191_().m_82383_(p.m_82546_(start)))) break;
            end = p;
        }
        // A squared distance under 1.0 means less than one block was gained, for example when only
        // the 0.5 step fit. That counts as blocked, so nothing is damaged and no toll is taken.
        if (end.m_82557_(start) < 1.0) { Spell.whisper(sp, "ability.shadowslave.blocked"); return false; }

        // Damage + drag every foe along the line.
        List<LivingEntity> hit = new ArrayList<>(level.m_6443_(LivingEntity.class,
                sp.m_20191_().m_82367_(sp.m_20191_().m_82383_(end.m_82546_(start))).m_82400_(0.8),
                e -> Allies.isValidTarget(sp, e)));
        // Nearest-first order means max_targets keeps the closest foes when the swept box holds
        // more.
        hit.sort((a, b) -> Double.compare(a.m_20280_(sp), b.m_20280_(sp)));
        int limit = ability.getInt("max_targets", 5);
        float damage = ability.getFloat("damage", 7.0F);
        // Only the first min(limit, size) entries are hit; with 8 found and a limit of 5, the
        // farthest 3 are untouched.
        for (int i = 0; i < Math.min(limit, hit.size()); i++) {
            LivingEntity e = hit.get(i);
            e.m_6469_(sp.m_269291_().m_269075_(sp), damage);
            e.m_147240_(0.4, -dir.f_82479_, -dir.f_82481_); // hauled along the dash
        }

        // Seventeen samples, from i=0 to 16, interpolate start to end inclusively, so the trail
        // spans the whole dash.
        for (int i = 0; i <= 16; i++) {
            Vec3 p = start.m_165921_(end, i / 16.0);
            level.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_ + 1, p.f_82481_, 3, 0.2, 0.4, 0.2, 0.05);
        }
        // The move happens last; the search box, hits and trail were all computed from the
        // original start.
        sp.m_6021_(end.f_82479_, end.f_82480_, end.f_82481_);
        sp.m_183634_();
        level.m_5594_(null, BlockPos.m_274446_(end), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.2f, 1.6f);
        return true;
    }
}
