/*
 * Implements an aspect with two abilities that are paid for after they take effect, plus a buff
 * that changes melee hits. use picks the ability by slot: slot 0 starts the timed soul_flame buff,
 * and slot 1 releases a ring-shaped burst that damages valid targets and heals players or friendly
 * entities in range. Both abilities then charge a cost read from the flaw parameters. While the
 * buff is active, onMeleeHit adds bonus damage and spreads a small heal, and tick emits ambient
 * particles.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Light Bringer — Soul Flame (self buff) & Flare (area burst); both cost health. */
public class LightBringer implements AspectBehavior {
    /**
     * Key under which Buffs tracks the buff; use starts it and onMeleeHit and tick test it, so all
     * three must use the same string.
     */
    private static final String FLAME = "soul_flame";

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability a, AspectTuning tuning) {
        ServerLevel lvl = sp.m_284548_();
        AspectTuning.Params flaw = tuning.flaw();
        // Slot 0 reads soul_flame_cost (default 2) and any other slot reads flare_cost (default
        // 4). The cost is read before the slot is checked, so an unknown slot still passes through
        // this check before returning false below.
        float cost = flaw.getFloat(slot == 0 ? "soul_flame_cost" : "flare_cost", slot == 0 ? 2f : 4f);
        // The value from m_21223_ must exceed the cost by more than one: with the default Flare
        // cost of 4, a reading of 5 or less refuses the cast and nothing is charged.
        if (sp.m_21223_() <= cost + 1) {
            Spell.whisper(sp, "ability.shadowslave.too_weak");
            return false;
        }

        if (slot == 0) {
            Buffs.start(sp, FLAME, a.getInt("duration", 300));
            lvl.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 30, 0.4, 0.7, 0.4, 0.05);
            lvl.m_5594_(null, sp.m_20183_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 0.8f, 1.6f);
        } else if (slot == 1) {
            float radius = a.getFloat("radius", 6f);
            // 48 evenly spaced points, 7.5 degrees apart, trace the burst's edge at the configured
            // radius (default 6).
            for (int i = 0; i < 48; i++) {
                double ang = (Math.PI * 2) * i / 48;
                lvl.m_8767_(ParticleTypes.f_123810_, sp.m_20185_() + Math.cos(ang) * radius, sp.m_20186_() + 0.5,
                        sp.m_20189_() + Math.sin(ang) * radius, 1, 0, 0.1, 0, 0.02);
            }
            lvl.m_8767_(ParticleTypes.f_123747_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 1, 0, 0, 0, 0);
            lvl.m_5594_(null, sp.m_20183_(), SoundEvents.f_11874_, SoundSource.PLAYERS, 1.2f, 1.4f);
            // The box query is widened by radius and then narrowed by comparing m_20280_ against
            // radius squared, which is 36 for the default radius.
            for (LivingEntity e : lvl.m_6443_(LivingEntity.class, sp.m_20191_().m_82400_(radius),
                    x -> x.m_20280_(sp) <= radius * radius)) {
                // Hostility is tested first, so a player that Allies accepts as a valid target is
                // damaged, not healed; entities that match neither branch, including the caster,
                // are left alone.
                if (Allies.isValidTarget(sp, e)) {
                    e.m_6469_(sp.m_269291_().m_269104_(sp, sp), a.getFloat("damage", 10f));
                    e.m_20254_(5);
                } else if (e != sp && (e instanceof Player || Allies.isFriendly(sp.m_20148_(), e))) {
                    e.m_5634_(a.getFloat("ally_heal", 6f));
                }
            }
            sp.m_5634_(a.getFloat("self_heal", 3f));
        } else return false;

        sp.f_19802_ = 0;
        // The cost is charged only after a recognised slot has run; other slots return before
        // reaching it.
        sp.m_6469_(sp.m_269291_().m_269425_(), cost);
        return true;
    }

    @Override
    public float onMeleeHit(ServerPlayer sp, LivingEntity target, float amount, AspectTuning tuning) {
        // Without the buff the hit passes through unchanged, with no particles or healing.
        if (!Buffs.active(sp, FLAME)) return amount;
        target.m_20254_(3);
        ServerLevel lvl = sp.m_284548_();
        lvl.m_8767_(ParticleTypes.f_123810_, target.m_20185_(), target.m_20186_() + target.m_20206_() / 2.0F, target.m_20189_(),
                8, 0.2, 0.3, 0.2, 0.05);
        // soul flame: lifesteal heal to self and nearby allies
        float heal = tuning.primary().getFloat("heal_per_hit", 1f);
        sp.m_5634_(heal);
        // This range is a box widened by 6 with no distance filter, unlike the Flare's radius
        // check; the caster is excluded because it was healed just above.
        for (LivingEntity ally : lvl.m_6443_(LivingEntity.class, sp.m_20191_().m_82400_(6.0), x ->
                x != sp && x.m_6084_() && (x instanceof Player || Allies.isFriendly(sp.m_20148_(), x)))) {
            ally.m_5634_(heal);
        }
        // The bonus is flat and added to whatever amount was passed in: 7 becomes 10 with the
        // default of 3.
        return amount + tuning.primary().getFloat("bonus_damage", 3f);
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        if (!Buffs.active(sp, FLAME) || sp.f_19797_ % 4 != 0) return;
        sp.m_284548_().m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 1.1, sp.m_20189_(), 1, 0.3, 0.4, 0.3, 0.005);
    }
}
