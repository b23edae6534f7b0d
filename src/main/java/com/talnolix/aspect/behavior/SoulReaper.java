/*
 * Implements the reaper's abilities. Slot 0 starts a timed REAP buff; onMeleeHit spends that buff
 * for bonus damage and swaps it for a two-tick REAP_KILL buff, which onKill checks to add a refund
 * and healing. Slot 1 stores a Drain in the shared DRAINS map. tick then counts it down each tick,
 * drawing particles and pulsing damage and essence every tenth tick. Essence regeneration is fixed
 * at zero, so essence comes from kills and drain pulses, and onLogout drops the player's drain
 * entry.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.creature.Creatures;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * The Soul Reaper. Primary, the Reaping Strike: mark a blow; on your next hit the marked
 * strike lands for more, and if it kills, a brief Reap pays an extra essence refund and heals
 * you. Secondary, the Soul Drain held on a target. Passive, no regeneration, essence comes
 * from kills, creatures paying the most.
 */
public class SoulReaper implements AspectBehavior {

    private static final String REAP = "reaping_strike";
    private static final String REAP_KILL = "reaping_kill";

    /** The one ability whose per-tick work is a held channel, soul drain. */
    private static final Map<UUID, Drain> DRAINS = new HashMap<>();

    /**
     * The record is immutable, so tick writes a fresh one each tick with ticksLeft one lower.
     */
    private record Drain(UUID target, int ticksLeft) {}

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability ability,
                       AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        switch (slot) {
            case 0 -> {
                // The window, 120 ticks by default, is how long the mark waits for the next melee
                // hit.
                Buffs.start(sp, REAP, ability.getInt("window", 120));
                level.m_8767_(ParticleTypes.f_235898_, sp.m_20185_(), sp.m_20186_() + 1.0,
                    sp.m_20189_(), 12, 0.3, 0.5, 0.3, 0.02);
                level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12404_,
                    SoundSource.PLAYERS, 1.0F, 0.7F);
                return true;
            }
            case 1 -> {
                LivingEntity target = Targeting.lookTarget(sp, ability.getFloat("range", 12.0F));
                if (target == null) {
                    Spell.whisper(sp, "ability.shadowslave.no_target");
                    return false;
                }
                // Only the target's UUID is kept, so tick looks the entity up again each time and
                // can notice it is gone.
                DRAINS.put(sp.m_20148_(), new Drain(target.m_20148_(),
                    ability.getInt("duration", 60)));
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_215762_,
                    SoundSource.PLAYERS, 1.2F, 0.6F);
                return true;
            }
            default -> { return false; }
        }
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        Drain drain = DRAINS.get(sp.m_20148_());
        if (drain == null) return;

        ServerLevel level = sp.m_284548_();
        Entity e = level.m_8791_(drain.target());
        // The drain ends when the UUID no longer resolves to a living entity, the liveness check
        // fails, the distance check against 16 fails, or the count is spent.
        if (!(e instanceof LivingEntity target) || !target.m_6084_()
            || target.m_20270_(sp) > 16.0F || drain.ticksLeft() <= 0) {
            DRAINS.remove(sp.m_20148_());
            return;
        }

        // drain still holds the old count below, so the pulse tests see the pre-decrement value.
        // With duration 60, pulses fire at 60, 50, down to 10, six in all, and the tick at 0 only
        // removes the drain.
        DRAINS.put(sp.m_20148_(), new Drain(drain.target(), drain.ticksLeft() - 1));

        Vec3 from = target.m_20182_().m_82520_(0, target.m_20206_() / 2.0F, 0);
        Vec3 to = sp.m_20182_().m_82520_(0, 1.0, 0);
        if (drain.ticksLeft() % 2 == 0) {
            // The fraction (ticksLeft % 10) / 10 steps the particle between the two points, for
            // example 0.6 when ticksLeft is 16.
            Vec3 p = from.m_165921_(to, (drain.ticksLeft() % 10) / 10.0);
            level.m_8767_(ParticleTypes.f_235898_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.05, 0.05, 0.05, 0.0);
        }
        if (drain.ticksLeft() % 10 == 0) {
            float dmg = tuning.secondary().getFloat("damage_per_pulse", 3.0F);
            // Essence and the slow follow only when the damage call returns true; 3 damage at 2
            // essence per damage gives 6 essence.
            if (target.m_6469_(sp.m_269291_().m_269104_(sp, sp), dmg)) {
                Abilities.giveEssence(sp, data, dmg * tuning.secondary()
                    .getFloat("essence_per_damage", 2.0F));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 1));
            }
        }
    }

    @Override
    public float onMeleeHit(ServerPlayer sp, LivingEntity target, float amount,
                            AspectTuning tuning) {
        if (!Buffs.active(sp, REAP)) return amount;
        // Ending REAP here makes the bonus one-shot, so later hits return amount unchanged.
        Buffs.end(sp, REAP);
        // Only a kill within two ticks of the marked hit counts as a reap in onKill.
        Buffs.start(sp, REAP_KILL, 2);
        sp.m_284548_().m_8767_(ParticleTypes.f_235898_, target.m_20185_(),
            target.m_20186_() + 1.0, target.m_20189_(), 10, 0.3, 0.4, 0.3, 0.05);
        return amount + tuning.primary().getFloat("bonus_damage", 6.0F);
    }

    @Override
    public void onKill(ServerPlayer sp, SoulData data, LivingEntity victim, AspectTuning tuning) {
        // A Mob with a Creatures definition pays the creature rate; any other victim pays the
        // plain rate.
        boolean creature = victim instanceof Mob mob
            && Creatures.def(mob) != null;
        float gain = creature
            ? tuning.flaw().getFloat("creature_kill_essence", 15.0F)
            : tuning.flaw().getFloat("kill_essence", 5.0F);
        // A reap stacks on the base gain: at defaults, a creature kill pays 15 + 25 = 40 essence.
        if (Buffs.active(sp, REAP_KILL)) {
            gain += tuning.primary().getFloat("reap_essence", 25.0F);
            sp.m_5634_(tuning.primary().getFloat("reap_heal", 4.0F));
            Buffs.end(sp, REAP_KILL);
        }
        Abilities.giveEssence(sp, data, gain);
        sp.m_284548_().m_8767_(ParticleTypes.f_123746_, victim.m_20185_(),
            victim.m_20186_() + 1.0, victim.m_20189_(), 8, 0.3, 0.4, 0.3, 0.03);
    }

    @Override
    public float essenceRegenMultiplier(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Zero stops passive regeneration entirely.
        return 0.0F;
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        // Without this, the static map would keep a logged-out caster's drain.
        DRAINS.remove(sp.m_20148_());
    }
}
