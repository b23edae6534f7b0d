/*
 * Implements the Dawnbearer aspect: five slot abilities, a per-tick and a per-second passive, a
 * melee damage modifier and a damage-immunity check. Slots 0 and 2 start named timed buffs through
 * Buffs, which tick and onMeleeHit later query by the same keys. Slot 4 puts a countdown into the
 * static WRATH_AT map; tick decrements it each call and, once it reaches zero, fires a radius
 * blast tuned by the fifth ability. onLogout drops the player's entry. Tuning values are read with
 * fallback defaults every time they are used.
 */
package com.talnolix.untethered.paths;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.soul.SoulData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/** Dawnbearer: the power of the dawn; burns the wicked, shields the kin, and is mended by the sun. */
public class Dawnbearer implements AspectBehavior {

    /**
     * RGB components in the 0..1 range, passed to the PathKit particle helpers in every slot.
     */
    static final Vector3f GOLD = new Vector3f(1f, 0.82f, 0.25f);

    /**
     * These keys must match between Buffs.start and Buffs.active; a mismatch would silently
     * disable the melee bonus or the motes.
     */
    private static final String BRAND = "dawn_brand";    // primary: melee burns
    private static final String BLADE = "dawn_blade";    // tertiary: radiant blade
    private static final String WRATH = "dawn_wrath";    // fifth: marks the verdict

    /** playerUUID -> ticks until the dawn verdict falls. */
    private static final Map<UUID, Integer> WRATH_AT = new HashMap<>();

    @Override
    public boolean use(ServerPlayer player, SoulData data, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
        ServerLevel level = player.m_284548_();
        // Any slot outside 0..4 returns false, so the caller can tell the ability was not used.
        switch (slot) {
            case 0 -> {
                Buffs.start(player, BRAND, ability.getInt("duration", 240));
                PathKit.puff(level, player.m_20182_().m_82520_(0, 1, 0), GOLD, 30, 0.5);
                PathKit.sound(player, SoundEvents.f_11874_, 1.4f);
            }
            case 1 -> {
                // The same radius drives both the foe search and the ring, so the particles
                // outline the area that was hit.
                double r = ability.getFloat("radius", 6.0f);
                for (LivingEntity e : PathKit.foes(player, r)) {
                    e.m_6469_(player.m_269291_().m_269104_(player, player), ability.getFloat("damage", 6.0f));
                    e.m_20254_(ability.getInt("burn_seconds", 4));
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19610_, ability.getInt("blind_ticks", 60), 0), player);
                }
                PathKit.ring(level, player.m_20182_(), r, GOLD, 48);
                level.m_8767_(ParticleTypes.f_123747_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 1, 0, 0, 0, 0);
                PathKit.sound(player, SoundEvents.f_11736_, 1.8f);
            }
            case 2 -> {
                Buffs.start(player, BLADE, ability.getInt("duration", 400));
                PathKit.puff(level, player.m_20182_().m_82520_(0, 1.2, 0), GOLD, 40, 0.3);
                PathKit.sound(player, SoundEvents.f_144243_, 1.5f);
            }
            case 3 -> {
                // heal and ward nearby allies
                for (ServerPlayer ally : PathKit.friends(player, ability.getFloat("radius", 8.0f))) {
                    ally.m_5634_(ability.getFloat("heal", 8.0f));
                    ally.m_147207_(new MobEffectInstance(MobEffects.f_19607_, ability.getInt("ward_ticks", 600), 0), player);
                    PathKit.puff(level, ally.m_20182_().m_82520_(0, 1, 0), GOLD, 16, 0.4);
                }
                PathKit.sound(player, SoundEvents.f_11739_, 1.6f);
            }
            case 4 -> {
                // put replaces any pending countdown, so casting again restarts it instead of
                // queuing a second blast.
                WRATH_AT.put(player.m_20148_(), ability.getInt("delay", 30));
                // The buff runs two ticks longer than the countdown. With delay 30, tick moves the
                // entry from 30 down to 0 over 30 calls and fires on the 31st, so a 32-tick buff
                // is still up when it lands.
                Buffs.start(player, WRATH, ability.getInt("delay", 30) + 2);
                PathKit.sound(player, SoundEvents.f_11737_, 2.0f);
            }
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void tick(ServerPlayer player, SoulData data, AspectTuning tuning) {
        ServerLevel level = player.m_284548_();
        // golden motes while a dawn buff is active
        if ((Buffs.active(player, BRAND) || Buffs.active(player, BLADE)) && player.f_19797_ % 5 == 0) {
            PathKit.puff(level, player.m_20182_().m_82520_(0, 1, 0), GOLD, 2, 0.4);
        }

        // Dawn's verdict: the sting builds, then the radiant wrath lands
        Integer left = WRATH_AT.get(player.m_20148_());
        if (left == null) return;
        // While ticks remain, the entry is decremented and the method returns early, so the blast
        // code below runs only on the call that finds 0.
        if (left > 0) {
            WRATH_AT.put(player.m_20148_(), left - 1);
            if (left % 5 == 0) {
                // The ring widens as the countdown falls: left 30 gives radius 1.0, left 15 gives
                // 3.5, left 5 gives about 5.17.
                PathKit.ring(level, player.m_20182_().m_82520_(0, 3, 0), 1 + (30 - left) / 6.0, GOLD, 24);
            }
            return;
        }
        // The entry is removed before the blast, so the verdict lands once per cast.
        WRATH_AT.remove(player.m_20148_());
        // tick has no ability argument, so the blast reads the fifth ability from tuning
        // (defaults: radius 8, damage 30, burn 8).
        var f = tuning.fifth();
        double r = f.getFloat("radius", 8.0f);
        for (LivingEntity e : PathKit.foes(player, r)) {
            e.m_6469_(player.m_269291_().m_269104_(player, player), f.getFloat("damage", 30.0f));
            e.m_20254_(f.getInt("burn_seconds", 8));
        }
        level.m_8767_(ParticleTypes.f_123747_, player.m_20185_(), player.m_20186_() + 2, player.m_20189_(), 3, 1, 1, 1, 0);
        level.m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 120, r / 2, 1, r / 2, 0.2);
        PathKit.sound(player, SoundEvents.f_11913_, 1.3f);
    }

    @Override
    public void tickSecond(ServerPlayer player, SoulData data, AspectTuning tuning) {
        // fire never takes hold
        if (player.m_6060_()) player.m_20095_();
        // under open sky: mended by day, afflicted by night
        boolean sunlit = player.m_9236_().m_45527_(player.m_20183_());
        // The heal passes only when f_19797_ mod 60 is 0..19; for example 125 gives 5 and heals,
        // 145 gives 25 and does not.
        if (sunlit && player.m_9236_().m_46461_() && player.f_19797_ % 60 < 20) {
            player.m_5634_(tuning.flaw().getFloat("sun_heal", 1.0f));
        }
        if (sunlit && player.m_9236_().m_46462_()) {
            // The 40-tick effect is reapplied on every call while the condition holds, which keeps
            // it running without a gap.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 0, true, false, true));
        }
    }

    @Override
    public float onMeleeHit(ServerPlayer player, LivingEntity target, float damage, AspectTuning tuning) {
        // BLADE is checked first, so with both buffs active only the blade bonus applies: a
        // 5-damage hit becomes 13, not 16.
        if (Buffs.active(player, BLADE)) {
            target.m_20254_(tuning.tertiary().getInt("burn_seconds", 5));
            return damage + tuning.tertiary().getFloat("bonus_damage", 8.0f);
        }
        if (Buffs.active(player, BRAND)) {
            target.m_20254_(tuning.primary().getInt("burn_seconds", 4));
            return damage + tuning.primary().getFloat("bonus_damage", 3.0f);
        }
        return damage;
    }

    @Override
    public boolean ignoresDamage(ServerPlayer player, DamageSource source) {
        // Returns the tag membership of the source directly; any source without the tag is not
        // ignored.
        return source.m_269533_(DamageTypeTags.f_268745_);
    }

    @Override
    public void onLogout(ServerPlayer player) {
        // Without this the entry would stay in the static map and resume counting down when the
        // player is next ticked.
        WRATH_AT.remove(player.m_20148_());
    }
}
