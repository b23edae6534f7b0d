/*
 * Records each player's last combat time in LAST_COMBAT whenever an ability lands, a melee hit
 * connects or a living source deals damage. tickSecond uses that time to drive the bloodlust clock
 * in FLAW_CLOCK. Slot 0 adds stacks to every valid target in range, slot 1 bursts only targets
 * that already carry stacks, and melee hits add more; all stack state lives in Frenzy. After more
 * than 200 ticks without combat the clock entry is dropped, so the count restarts from zero in the
 * next fight.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.effect.Frenzy;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Frenzy Herald — run behind the storm and never stop.
 *
 * Frenzy stacks are yours to scatter: the first ability brands every enemy
 * near you, the second detonates every brand for damage that grows with the
 * stack count (and maddens the mobs that survive it). Melee hits add stacks
 * as well.
 *
 * The price is bloodlust: while you stay in combat, you gain a stack of
 * frenzy yourself every few seconds. Each kill removes one of your stacks.
 */
public class FrenzyHerald implements AspectBehavior {

    /**
     * Game time of each player's latest combat event.
     */
    private static final Map<UUID, Long> LAST_COMBAT = new HashMap<>();
    /**
     * Seconds counted toward the next self-stack; set back to 0 after each one.
     */
    private static final Map<UUID, Integer> FLAW_CLOCK = new HashMap<>();

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability ability,
                       AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        if (slot == 0) {
            float r = ability.getFloat("radius", 8f);
            List<LivingEntity> hit = enemies(sp, r);
            // The particles and sound play before the empty check, so a cast that finds no target
            // still shows but returns false.
            level.m_8767_(ParticleTypes.f_175828_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 120, r / 2, 1, r / 2, 0.1);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.5f, 0.5f);
            if (hit.isEmpty()) { Spell.whisper(sp, "ability.shadowslave.no_target"); return false; }
            for (LivingEntity e : hit) Frenzy.addStacks(e, ability.getInt("stacks", 2), sp);
            combat(sp);
            return true;
        }
        if (slot == 1) {
            float r = ability.getFloat("radius", 12f);
            float perStack = ability.getFloat("damage_per_stack", 3f);
            int burst = 0;
            for (LivingEntity e : enemies(sp, r)) {
                int s = Frenzy.stacks(e);
                if (s == 0) continue;
                // Damage is 3 plus damage_per_stack for each stack: 4 stacks at the default 3 give
                // 15.
                Frenzy.burst(e, sp, 3f + perStack * s);
                burst++;
                // Only mobs still alive after their burst are maddened.
                if (e.m_6084_() && e instanceof Mob mob) Frenzy.maddening(mob, 10.0);
            }
            if (burst == 0) { Spell.whisper(sp, "ability.shadowslave.frenzy_nova.none"); return false; }
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 0.8f, 1.6f);
            combat(sp);
            return true;
        }
        // Slots other than 0 and 1 do nothing.
        return false;
    }

    private static List<LivingEntity> enemies(ServerPlayer sp, double r) {
        // The box is not trimmed to a sphere, so targets near its corners farther than r away also
        // count.
        return sp.m_9236_().m_6443_(LivingEntity.class,
                sp.m_20191_().m_82400_(r), e -> Allies.isValidTarget(sp, e));
    }

    private static void combat(ServerPlayer sp) { LAST_COMBAT.put(sp.m_20148_(), sp.m_9236_().m_46467_()); }

    @Override
    public void afterMeleeHit(ServerPlayer sp, LivingEntity target, float dealt, AspectTuning tuning) {
        combat(sp);
        // The combat time updates on every hit, but stacks are added only when damage was dealt.
        if (dealt > 0) Frenzy.addStacks(target, tuning.flaw().getInt("stacks_per_hit", 1), sp);
    }

    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning tuning) {
        // Only damage from a living source counts as combat.
        if (source.m_7639_() instanceof LivingEntity) combat(sp);
        return amount;
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // A player with no record defaults to -10000, which counts as out of combat.
        long last = LAST_COMBAT.getOrDefault(sp.m_20148_(), -10000L);
        if (sp.m_9236_().m_46467_() - last > 200) { FLAW_CLOCK.remove(sp.m_20148_()); return; }
        // merge starts at 1 and adds 1 each second. With the default 10, the self-stack comes on
        // the tenth consecutive in-combat second.
        int clock = FLAW_CLOCK.merge(sp.m_20148_(), 1, Integer::sum);
        if (clock >= tuning.flaw().getInt("seconds_per_stack", 10)) {
            FLAW_CLOCK.put(sp.m_20148_(), 0);
            // self_burst is passed on to Frenzy, and the whisper plays only when addStacks returns
            // true.
            if (Frenzy.addStacks(sp, 1, null, tuning.flaw().getFloat("self_burst", 4f)))
                Spell.whisper(sp, "flaw.shadowslave.frenzy_herald");
        }
    }

    @Override
    public void onKill(ServerPlayer sp, SoulData data, LivingEntity victim, AspectTuning tuning) {
        // Every kill removes one stack, whatever the victim.
        Frenzy.removeStack(sp);
    }

    @Override
    public void onLogout(ServerPlayer sp) { LAST_COMBAT.remove(sp.m_20148_()); FLAW_CLOCK.remove(sp.m_20148_()); }
}
