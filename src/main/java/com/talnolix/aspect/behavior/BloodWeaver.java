/*
 * Gives the aspect two abilities and a melee lifesteal hook. Slot 0 starts a timed "crimson_draw"
 * buff through Buffs, and any other slot fires a lance that pays health_cost, walks along the look
 * direction and damages up to pierce valid targets. afterMeleeHit heals a share of the damage
 * dealt, using the primary ratio while the buff is active and the flaw's passive ratio otherwise.
 * blocksHeal vetoes small heals, but the static SELF_HEALING set marks a player for the span of
 * the lifesteal call so this aspect's own heal is exempt.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Blood Weaver: drains blood — Crimson Draw self-buff + piercing Blood Lances. */
public class BloodWeaver implements AspectBehavior {
    private static final String CRIMSON = "crimson_draw";
    private static final DustParticleOptions BLOOD = new DustParticleOptions(new Vector3f(0.6F, 0.02F, 0.05F), 1.3F);
    /**
     * Holds a UUID only while afterMeleeHit is inside its heal call; the finally block removes it
     * even if the heal throws, so a stale entry cannot leave blocksHeal open for that player.
     */
    private static final Set<UUID> SELF_HEALING = new HashSet<>();

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        // Only slot 0 starts the buff; every other slot index, including unknown ones, falls
        // through to bloodLances.
        if (slot == 0) { // Crimson Draw — big lifesteal while active
            // Duration defaults to 200 when the ability has no duration value; afterMeleeHit reads
            // the buff's state through the same CRIMSON key.
            Buffs.start(sp, CRIMSON, ability.getInt("duration", 200));
            level.m_8767_(BLOOD, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 30, 0.4, 0.6, 0.4, 0);
            level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 1.5F, 1.0F);
            return true;
        }
        return bloodLances(sp, ability);
    }

    private boolean bloodLances(ServerPlayer sp, AspectTuning.Ability ability) {
        float healthCost = ability.getFloat("health_cost", 3.0F);
        // Requires the current value to exceed cost plus 1 before paying, so the result stays
        // above 1. For example, with cost 3 a reading of 4.0 is refused, while 4.5 is paid down to
        // 1.5.
        if (sp.m_21223_() <= healthCost + 1f) { Spell.whisper(sp, "ability.shadowslave.blood_lances.too_weak"); return false; }
        sp.m_21153_(sp.m_21223_() - healthCost);

        ServerLevel level = sp.m_284548_();
        double range = ability.getFloat("range", 20.0F);
        int pierce = ability.getInt("pierce", 3);
        float damage = ability.getFloat("damage", 8.0F);

        Vec3 start = sp.m_146892_();
        Vec3 dir = sp.m_20154_();
        // LinkedHashSet keeps first-hit order and drops duplicates, so an entity overlapping
        // several sample boxes is hit once.
        Set<LivingEntity> hit = new LinkedHashSet<>();
        // Samples every 0.5 blocks up to range, so range 20 allows at most 40 steps; the loop also
        // ends once pierce targets are collected.
        for (double d = 0.5; d <= range && hit.size() < pierce; d += 0.5) {
            Vec3 p = start.m_82549_(dir.m_82490_(d));
            BlockPos bp = BlockPos.m_274446_(p);
            // Ends the walk at the first sampled position whose block shape test fails; targets
            // beyond it are not collected.
            if (!level.m_8055_(bp).m_60812_(level, bp).m_83281_()) break;
            // (int)(d*2) counts half-block steps: d=0.5 gives 1 and d=1.0 gives 2. Particles
            // therefore appear only at whole-block distances, on every second step.
            if ((int) (d * 2) % 2 == 0) level.m_8767_(BLOOD, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.05, 0.05, 0.05, 0);
            for (LivingEntity e : level.m_6443_(LivingEntity.class,
                    new AABB(p, p).m_82400_(0.5), e2 -> Allies.isValidTarget(sp, e2))) {
                // Checked per entity because one box can hold several targets; this caps the total
                // at pierce even in the middle of a step.
                if (hit.size() < pierce) hit.add(e);
            }
        }
        // Damage is applied only after the walk, so each collected target is hit once; the sound
        // below plays even when nothing was hit.
        for (LivingEntity e : hit) {
            e.m_6469_(sp.m_269291_().m_269104_(sp, sp), damage);
            level.m_8767_(ParticleTypes.f_123798_, e.m_20185_(), e.m_20186_() + 1, e.m_20189_(), 4, 0.2, 0.3, 0.2, 0.1);
        }
        level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), SoundEvents.f_12520_, SoundSource.PLAYERS, 1.0F, 0.6F);
        return true;
    }

    @Override
    public void afterMeleeHit(ServerPlayer sp, LivingEntity target, float dealt, AspectTuning tuning) {
        // For example, dealing 10 with the buff heals 10*0.40 = 4, and without it 10*0.10 = 1.
        float ratio = Buffs.active(sp, CRIMSON)
                ? tuning.primary().getFloat("lifesteal", 0.40f)
                : tuning.flaw().getFloat("passive_lifesteal", 0.10f);
        float amount = dealt * ratio;
        // Skips zero or negative results, including when the configured ratio is 0.
        if (amount <= 0f) return;
        // Marking before the heal lets blocksHeal exempt this call. A passive heal such as 2*0.10
        // = 0.2 would otherwise fall under its 1.0 veto.
        SELF_HEALING.add(sp.m_20148_());
        try { sp.m_5634_(amount); } finally { SELF_HEALING.remove(sp.m_20148_()); }
        if (Buffs.active(sp, CRIMSON)) {
            sp.m_284548_().m_8767_(BLOOD, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 6, 0.2, 0.3, 0.2, 0);
        }
    }

    @Override
    public boolean blocksHeal(ServerPlayer sp, float amount) {
        if (SELF_HEALING.contains(sp.m_20148_())) return false;
        // Outside lifesteal, heals of 1.0 or less are vetoed unless the player has the
        // MobEffects.f_19605_ effect; larger heals always pass.
        return amount <= 1.0F && !sp.m_21023_(MobEffects.f_19605_);
    }
}
