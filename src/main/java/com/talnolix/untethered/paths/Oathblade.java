/*
 * Implements a weapon-focused path with a guard/offence stance toggle and a heat stack counter,
 * both kept per player UUID in static maps, which shape melee damage dealt and damage taken. Each
 * melee hit with something in hand raises heat, capped at 10, and stamps the hit tick; heat()
 * reads it back and treats a gap over 160 ticks as zero. The use switch runs five abilities by
 * index, and two of them start named buffs that the hit and kill hooks later check. onLogout drops
 * the player's heat entry.
 */
package com.talnolix.untethered.paths;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.forge.ForgedTier;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;

import org.joml.Vector3f;

public class Oathblade implements AspectBehavior {

    /** Steel grey. */
    static final Vector3f STEEL = new Vector3f(0.78f, 0.80f, 0.86f);

    private static final String WHET = "oath_whet";
    private static final String ENDLESS = "oath_endless";

    /* ---- In-memory bookkeeping --------------------------------------------- */

    private static final Map<UUID, Boolean> GUARD = new HashMap<>();
    /**
     * Each value holds stacks in slot 0 and the tick of the last counted hit in slot 1; onMeleeHit
     * changes the array in place.
     */
    private static final Map<UUID, int[]> HEAT = new HashMap<>(); // {stacks, lastHitTick}

    /** Stacks of the current engagement; eight seconds without a hit cools you. */
    static int heat(ServerPlayer sp) {
        if (Buffs.active(sp, ENDLESS)) {
            // While the endless buff runs, heat reads as the full 10 stacks whatever the stored
            // count is.
            return 10;
        }
        int[] h = HEAT.get(sp.m_20148_());
        // Stored stacks count only if the last hit was at most 160 ticks ago, and a current tick
        // below the stamp also reads as cold. E.g. last hit at tick 1000: tick 1160 returns the
        // stacks, tick 1161 returns 0.
        return h == null || sp.f_19797_ - h[1] > 160 || sp.f_19797_ < h[1] ? 0 : h[0];
    }

    public static boolean guarding(ServerPlayer sp) {
        // Players with no entry count as being in offence stance.
        return GUARD.getOrDefault(sp.m_20148_(), false);
    }

    /* ---- Abilities ---------------------------------------------------------- */

    @Override
    public boolean use(ServerPlayer sp, SoulData soul, int index, AspectTuning.Ability ability, AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        switch (index) {
            case 0 -> { // Toggle between guard and offence stance.
                // Flips the stance, so a player's first use turns guard on.
                boolean on = !guarding(sp);
                GUARD.put(sp.m_20148_(), on);
                Spell.whisper(sp, on ? "path.shadowslave.oathblade.guard"
                        : "path.shadowslave.oathblade.offence");
                PathKit.sound(sp, on ? SoundEvents.f_12346_ : SoundEvents.f_11677_, 1f);
                return true;
            }
            case 1 -> { // Mend a share of every damaged piece of equipment.
                int mended = 0;
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    ItemStack stack = sp.m_6844_(slot);
                    // Only damageable items that have taken some damage are mended.
                    if (stack.m_41763_() && stack.m_41773_() != 0) {
                        // Lowers damage by share times max durability, floored at zero. E.g. max
                        // 250, share 0.25, damage 100: 100 - 62 = 38.
                        stack.m_41721_(Math.max(0, stack.m_41773_()
                                - (int) (stack.m_41776_() * ability.getFloat("share", 0.25f))));
                        mended++;
                    }
                }
                if (mended == 0) {
                    // Nothing needed mending, so the ability reports failure.
                    return false;
                }
                PathKit.sound(sp, SoundEvents.f_11671_, 1.2f);
                PathKit.puff(level, sp.m_20182_().m_82520_(0, 1, 0), STEEL, 20, 0.4);
                return true;
            }
            case 2 -> { // Bonus melee damage while the buff lasts.
                Buffs.start(sp, WHET, ability.getInt("duration", 600));
                PathKit.sound(sp, SoundEvents.f_11998_, 1f);
                return true;
            }
            case 3 -> { // Strengthen nearby party members and weaken nearby foes.
                int duration = ability.getInt("duration", 300);
                // friends() includes the caster, so the caster also receives both effects.
                for (ServerPlayer ally : PathKit.friends(sp, ability.getFloat("radius", 12f))) {
                    ally.m_147207_(new MobEffectInstance(MobEffects.f_19600_, duration, 0), sp);
                    ally.m_147207_(new MobEffectInstance(MobEffects.f_19606_, duration, 0), sp);
                }
                for (LivingEntity foe : PathKit.foes(sp, ability.getFloat("radius", 12f))) {
                    foe.m_147207_(new MobEffectInstance(MobEffects.f_19613_, duration, 0), sp);
                }
                PathKit.ring(level, sp.m_20182_(), ability.getFloat("radius", 12f), STEEL, 64);
                PathKit.sound(sp, SoundEvents.f_12363_, 1.3f);
                return true;
            }
            case 4 -> { // Maximum heat and healing on kills while the buff lasts.
                Buffs.start(sp, ENDLESS, ability.getInt("duration", 400));
                PathKit.sound(sp, SoundEvents.f_12563_, 1.6f);
                return true;
            }
        }
        return false;
    }

    /* ---- Hooks -------------------------------------------------------------- */

    @Override
    public float onMeleeHit(ServerPlayer sp, LivingEntity target, float damage, AspectTuning tuning) {
        ItemStack hand = sp.m_21205_();
        if (hand.m_41619_()) {
            // Bare hands halve damage and skip heat, the forged bonus and whet entirely.
            return damage * 0.5f; // an empty-handed blow bites half as hard
        }

        int[] h = HEAT.computeIfAbsent(sp.m_20148_(), k -> new int[2]);
        // Same cooling rule as heat(): a stale or future stamp resets the stacks before this hit
        // adds one.
        if (sp.f_19797_ - h[1] > 160 || sp.f_19797_ < h[1]) {
            h[0] = 0;
        }
        // Heat is raised before the multiplier is built, so the first hit of an engagement already
        // counts one stack.
        h[0] = Math.min(10, h[0] + 1);
        h[1] = sp.f_19797_;

        float multiplier = 1f;
        if (!guarding(sp)) {
            // E.g. 5 heat at 0.04 per stack gives +0.20; guard stance gets no offence bonus.
            multiplier += tuning.primary().getFloat("offence_per_heat", 0.04f) * heat(sp);
        }
        if (hand.m_41720_() instanceof TieredItem tiered
                && ForgedTier.of(tiered.m_43314_()) != null) {
            multiplier += tuning.flaw().getFloat("forged_bonus", 0.2f);
        }
        if (Buffs.active(sp, WHET)) {
            // Whet's flat bonus is added before multiplying, so the heat and forged bonuses scale
            // it too.
            damage += tuning.tertiary().getFloat("bonus_damage", 5.0f);
        }
        return damage * multiplier;
    }

    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning tuning) {
        // Offence stance takes damage unchanged. In guard, damage is scaled by 0.85 minus
        // guard_per_heat per stack, floored at 0.4; e.g. 5 heat at 0.03 leaves 0.70, and with
        // default tuning the floor needs 15 stacks, beyond the cap of 10.
        if (!guarding(sp)) {
            return amount;
        }
        // Guard stance: each heat stack reduces damage taken, down to 40%.
        return amount * Math.max(0.4f, 0.85f - tuning.primary().getFloat("guard_per_heat", 0.03f) * heat(sp));
    }

    @Override
    public void onKill(ServerPlayer sp, SoulData soul, LivingEntity victim, AspectTuning tuning) {
        if (Buffs.active(sp, ENDLESS)) {
            // Kills heal only while the endless buff runs.
            sp.m_5634_(tuning.fifth().getFloat("heal_per_kill", 4.0f));
        }
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        HEAT.remove(sp.m_20148_());
    }
}
