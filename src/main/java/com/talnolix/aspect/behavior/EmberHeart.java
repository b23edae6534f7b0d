/*
 * Times both abilities through Buffs under the names KINDLE and TRAIL. Slot 0 starts KINDLE, which
 * onMeleeHit checks to add burning and bonus damage. Any other slot launches a horizontal dash and
 * starts TRAIL. While TRAIL is active, tick hits each valid target near the player once per dash,
 * tracking them in DASH_HITS, and drops that set on the first tick the buff is gone. tickSecond
 * puts out fire on the player and applies the water penalty.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Ember Heart — the flame will not keep you dry.
 *
 * Fire damage never touches you and any fire on you is put out. Kindle: for a
 * while, melee hits set the target burning and deal bonus damage. Flare: a
 * short dash of heat that scorches and ignites everything it passes through.
 * The price is water — standing in water or rain hurts every second.
 */
public class EmberHeart implements AspectBehavior {

    /**
     * Buff names shared by use, tick and onMeleeHit; a start and its checks must use the same
     * string.
     */
    private static final String KINDLE = "kindle", TRAIL = "flare_trail";
    /** Player id → creatures already scorched this dash; cleared when the trail ends. */
    private static final Map<UUID, Set<UUID>> DASH_HITS = new HashMap<>();

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability ability,
                       AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        if (slot == 0) {
            Buffs.start(sp, KINDLE, ability.getInt("duration", 240));
            level.m_8767_(ParticleTypes.f_123744_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 30, 0.4, 0.6, 0.4, 0.05);
            level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), SoundEvents.f_11874_, SoundSource.PLAYERS, 1f, 0.8f);
            return true;
        }
        // Only the horizontal part of the look vector is kept. Looking almost straight up or down
        // leaves a squared length below 1e-4, and the dash is refused rather than normalising a
        // near-zero vector.
        Vec3 look = sp.m_20154_();
        Vec3 dir = new Vec3(look.f_82479_, 0, look.f_82481_);
        if (dir.m_82556_() < 1.0e-4) return false;
        dir = dir.m_82541_();
        float power = ability.getFloat("power", 1.6f);
        // Horizontal speed is set to power along that direction, with a fixed small upward 0.2.
        sp.m_20334_(dir.f_82479_ * power, 0.2, dir.f_82481_ * power);
        sp.f_19864_ = true;
        Buffs.start(sp, TRAIL, ability.getInt("trail_ticks", 12));
        // A fresh set for each dash, so targets hit by an earlier dash can be hit again.
        DASH_HITS.put(sp.m_20148_(), new HashSet<>());
        level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 1f, 1f);
        return true;
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        // Kindle shows a little fire every fourth value of the player's tick counter.
        if (Buffs.active(sp, KINDLE) && sp.f_19797_ % 4 == 0) {
            level.m_8767_(ParticleTypes.f_123744_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 2, 0.3, 0.5, 0.3, 0.01);
        }
        // The early return also skips all of the trail work below.
        if (!Buffs.active(sp, TRAIL)) { DASH_HITS.remove(sp.m_20148_()); return; }

        sp.m_183634_();
        level.m_8767_(ParticleTypes.f_123744_, sp.m_20185_(), sp.m_20186_() + 0.2, sp.m_20189_(), 6, 0.3, 0.1, 0.3, 0.02);
        // Creates a set if the trail is active without an entry.
        Set<UUID> hit = DASH_HITS.computeIfAbsent(sp.m_20148_(), k -> new HashSet<>());
        float damage = tuning.secondary().getFloat("trail_damage", 4f);
        int burn = tuning.secondary().getInt("burn_seconds", 5);
        // Checks a box 1.2 around the player every tick. Targets already in the set are filtered
        // out, so each one takes trail_damage and burn_seconds once per dash.
        for (LivingEntity e : level.m_6443_(LivingEntity.class, sp.m_20191_().m_82400_(1.2),
                e -> Allies.isValidTarget(sp, e) && !hit.contains(e.m_20148_()))) {
            hit.add(e.m_20148_());
            e.m_6469_(sp.m_269291_().m_269104_(sp, sp), damage);
            e.m_20254_(burn);
        }
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Fire on the player is put out every second, with no lava exception.
        if (sp.m_6060_()) sp.m_20095_();
        if (sp.m_20071_()) {
            // Costs water_damage each second the check holds. The whisper needs the tick counter
            // to be a multiple of 100 at the moment of this call.
            sp.m_6469_(sp.m_269291_().m_269425_(), tuning.flaw().getFloat("water_damage", 1f));
            sp.m_284548_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), SoundEvents.f_11937_, SoundSource.PLAYERS, 0.5f, 1.2f);
            if (sp.f_19797_ % 100 == 0) Spell.whisper(sp, "flaw.shadowslave.ember_heart");
        }
    }

    @Override
    public float onMeleeHit(ServerPlayer sp, LivingEntity target, float amount, AspectTuning tuning) {
        // Without Kindle the hit passes through unchanged.
        if (!Buffs.active(sp, KINDLE)) return amount;
        target.m_20254_(tuning.primary().getInt("burn_seconds", 4));
        return amount + tuning.primary().getFloat("bonus_damage", 3f);
    }

    @Override
    public boolean ignoresDamage(ServerPlayer sp, DamageSource source) { return source.m_269533_(DamageTypeTags.f_268745_); }

    /**
     * Only the dash set is cleared here; the buff timers are left to Buffs.
     */
    @Override
    public void onLogout(ServerPlayer sp) { DASH_HITS.remove(sp.m_20148_()); }
}
