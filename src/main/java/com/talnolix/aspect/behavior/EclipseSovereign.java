/*
 * Keeps each player's active element as a boolean in their persistent data and flips it after
 * every burst, so the element outlives the session while the eclipse windup lives only in the
 * static CHARGING map. use fires an instant burst for slot 0 or starts a windup for any other
 * slot. tick counts that windup down and fires the larger burst on its last step. burst is the
 * shared body of both abilities: particles, area damage, the element rider and knockback. The
 * melee, damage-taken and ignore hooks read isFrost when they run, so they follow whatever the
 * last flip set.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.creature.Creatures;
import com.talnolix.soul.SoulData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Eclipse Sovereign — flame or frost, one at a time.
 *
 * A persisted flag holds the active element. It decides the melee rider, which
 * damage type is ignored, which one hits harder (the opposite element), and the
 * shape of both abilities.
 *
 * The first ability detonates the current element around the player and flips
 * to the other one, at a small health cost. The second winds up an eclipse: a
 * slowed charge, then a larger burst of the current element that hits
 * creatures harder and flips the element as well.
 */
public class EclipseSovereign implements AspectBehavior {

    /**
     * Key of the persisted boolean. setFrost writes it and isFrost reads it, so both must use this
     * same key.
     */
    private static final String FROST_KEY = "shadowslave_eclipse_frost";
    /** player → ticks left on the second-ability windup. */
    private static final Map<UUID, Integer> CHARGING = new HashMap<>();

    /**
     * Public and static so other code can read the element without an instance; true means frost.
     * The hooks below re-read it on each call instead of caching it.
     */
    public static boolean isFrost(Player player) {
        return player.getPersistentData().m_128471_(FROST_KEY);
    }

    /**
     * Every flip in this class goes through here: it stores the flag and sends the player a
     * message naming the new element, aqua for frost and gold for flame.
     */
    private static void setFrost(ServerPlayer sp, boolean frost) {
        sp.getPersistentData().m_128379_(FROST_KEY, frost);
        sp.m_5661_(Component.m_237115_(frost
                ? "aspect.shadowslave.eclipse_sovereign.frost"
                : "aspect.shadowslave.eclipse_sovereign.blaze")
                .m_130940_(frost ? ChatFormatting.AQUA : ChatFormatting.GOLD), true);
    }

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability ability,
                       AspectTuning tuning) {
        // Slot 0 is the instant shift. It is refused while a windup is pending, because the
        // eclipse reads the element only when it fires and a flip would change what it detonates.
        if (slot == 0) {
            if (CHARGING.containsKey(sp.m_20148_())) return false;
            // The burst uses the element held before the flip, so a flame player detonates flame
            // and ends in frost.
            boolean wasFrost = isFrost(sp);
            // A creature multiplier of 1 means the shift deals the same damage to every valid
            // target; only the eclipse favours creatures.
            burst(sp, wasFrost, ability.getFloat("burst_radius", 4f),
                    ability.getFloat("burst_damage", 5f), 1f);
            setFrost(sp, !wasFrost);
            // The health cost is skipped when it is zero or negative, or when it would not leave
            // more than 1 health. With the default cost of 1, health must be above 2.
            float toll = tuning.flaw().getFloat("shift_cost", 1f);
            if (toll > 0 && sp.m_21223_() > toll + 1f) sp.m_6469_(sp.m_269291_().m_269425_(), toll);
            return true;
        }
        // Any slot other than 0 starts the eclipse, and a second start while one is pending
        // returns false.
        if (CHARGING.containsKey(sp.m_20148_())) return false;
        int charge = ability.getInt("charge_ticks", 40);
        // tick decrements this count once per call and fires when it sees 1, so the default 40
        // fires on the fortieth tick call.
        CHARGING.put(sp.m_20148_(), charge);
        // The first effect lasts exactly the windup. The second outlasts it by 10 ticks, so it is
        // still active when the burst lands.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, charge, 3, false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19619_, charge + 10, 0, false, false, false));
        sp.m_284548_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                SoundEvents.f_11739_, SoundSource.PLAYERS, 1.5f, 0.5f);
        return true;
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // No entry means no eclipse is in progress, so the method does nothing.
        Integer left = CHARGING.get(sp.m_20148_());
        if (left == null) return;
        ServerLevel level = sp.m_284548_();
        boolean frost = isFrost(sp);
        // The radius comes from the secondary tuning, not from the ability given to use, so the
        // motes and the final burst share it.
        float radius = tuning.secondary().getFloat("radius", 8f);

        // Converging motes while the eclipse builds.
        if (left % 4 == 0) {
            for (int i = 0; i < 12; i++) {
                // Each mote starts at a random angle and at a random distance between half and the
                // full radius; with radius 8 that is 4 to 8 blocks out.
                double a = level.m_213780_().m_188500_() * Math.PI * 2;
                double r = radius * (0.5 + level.m_213780_().m_188500_() * 0.5);
                double x = sp.m_20185_() + Math.cos(a) * r, z = sp.m_20189_() + Math.sin(a) * r;
                // Built from the player's position raised by 1 and the mote's spawn point, then
                // scaled by 0.08; its three components are passed with the mote.
                Vec3 to = sp.m_20182_().m_82520_(0, 1, 0)
                        .m_82492_(x, sp.m_20186_() + 0.5, z).m_82490_(0.08);
                level.m_8767_(particle(frost), x, sp.m_20186_() + 0.5, z, 0,
                        to.f_82479_, to.f_82480_, to.f_82481_, 1);
            }
        }

        // When the count is 2 or more it is stored one lower and the method returns. When it is 1
        // the entry is removed first, so a new eclipse can start right after this burst.
        if (left > 1) {
            CHARGING.put(sp.m_20148_(), left - 1);
            return;
        }
        CHARGING.remove(sp.m_20148_());
        level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                SoundEvents.f_11913_, SoundSource.PLAYERS, 2f, 0.6f);
        level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                frost ? SoundEvents.f_11983_ : SoundEvents.f_11705_, SoundSource.PLAYERS, 2f, 0.5f);
        level.m_8767_(ParticleTypes.f_123812_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 1, 0, 0, 0, 0);
        // With the defaults, a recognised creature takes 18 × 1.5 = 27 and any other target takes
        // 18.
        burst(sp, frost, radius, tuning.secondary().getFloat("damage", 18f),
                tuning.secondary().getFloat("creature_multiplier", 1.5f));
        // Flips just like the shift, so the next shift or eclipse uses the other element.
        setFrost(sp, !frost);
    }

    /** @param frost a frost burst chills and never burns; a flame burst burns and never chills */
    private void burst(ServerPlayer sp, boolean frost, float radius, float damage, float creatureMultiplier) {
        ServerLevel level = sp.m_284548_();
        for (int ring = 1; ring <= 3; ring++) {
            double r = radius * ring / 3.0;
            for (int i = 0; i < 24; i++) {
                double a = Math.PI * 2 * i / 24.0;
                level.m_8767_(particle(frost), sp.m_20185_() + Math.cos(a) * r, sp.m_20186_() + 0.3,
                        sp.m_20189_() + Math.sin(a) * r, 1, 0, 0.1, 0, 0.02);
            }
        }
        level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                frost ? SoundEvents.f_144200_ : SoundEvents.f_11874_,
                SoundSource.PLAYERS, 1.2f, 0.7f);
        // The box search is square. The squared-distance test trims it to a circle, so targets in
        // the box corners are skipped.
        for (LivingEntity e : level.m_6443_(LivingEntity.class, sp.m_20191_().m_82400_(radius),
                e -> Allies.isValidTarget(sp, e) && e.m_20280_(sp) <= radius * radius)) {
            // Only mobs that Creatures.def returns a value for get the multiplier.
            float dealt = (e instanceof Mob m && Creatures.def(m) != null) ? damage * creatureMultiplier : damage;
            e.m_6469_(sp.m_269291_().m_269104_(sp, sp), dealt);
            applyElement(e, frost, 6);
            Vec3 push = e.m_20182_().m_82546_(sp.m_20182_()).m_82541_();
            e.m_147240_(0.6, -push.f_82479_, -push.f_82481_);
        }
    }

    /**
     * Frost adds seconds × 20 to a counter read from the target, capped at another target value
     * plus 100. Flame passes seconds straight to the target.
     */
    private static void applyElement(LivingEntity e, boolean frost, int seconds) {
        if (frost) {
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, seconds * 20, 2));
            e.m_146917_(Math.min(e.m_146888_() + seconds * 20, e.m_146891_() + 100));
        } else {
            e.m_20254_(seconds);
        }
    }

    private static ParticleOptions particle(boolean frost) {
        return frost ? ParticleTypes.f_175821_ : ParticleTypes.f_123745_;
    }

    @Override
    public float onMeleeHit(ServerPlayer sp, LivingEntity target, float amount, AspectTuning tuning) {
        boolean frost = isFrost(sp);
        applyElement(target, frost, 3);
        sp.m_284548_().m_8767_(particle(frost), target.m_20185_(),
                target.m_20186_() + target.m_20206_() / 2, target.m_20189_(), 6, 0.2, 0.3, 0.2, 0.02);
        // Bonus damage is added whichever element is active; only the 3-second rider depends on
        // it.
        return amount + tuning.primary().getFloat("bonus_damage", 2f);
    }

    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning tuning) {
        // The multiplied tag in each state is the one ignoresDamage skips in the other state. With
        // the default 2, a hit of 5 becomes 10.
        boolean frost = isFrost(sp);
        float mult = tuning.flaw().getFloat("opposite_multiplier", 2f);
        if (frost && source.m_269533_(DamageTypeTags.f_268745_)) return amount * mult;
        if (!frost && source.m_269533_(DamageTypeTags.f_268419_)) return amount * mult;
        return amount;
    }

    @Override
    public boolean ignoresDamage(ServerPlayer sp, DamageSource source) {
        return isFrost(sp) ? source.m_269533_(DamageTypeTags.f_268419_) : source.m_269533_(DamageTypeTags.f_268745_);
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        boolean frost = isFrost(sp);
        // Two motes per second mark the player's current element.
        sp.m_284548_().m_8767_(particle(frost), sp.m_20185_(), sp.m_20186_() + 1,
                sp.m_20189_(), 2, 0.3, 0.5, 0.3, 0.01);
        // The active element never lingers on its host: frost thaws, flame is put out outside lava.
        if (frost) sp.m_146917_(0);
        else if (sp.m_6060_() && !sp.m_20077_()) sp.m_20095_();
    }

    /**
     * Only the windup is dropped, so logging out mid-charge cancels the eclipse with no burst and
     * no flip; the element flag stays in persistent data.
     */
    @Override
    public void onLogout(ServerPlayer sp) { CHARGING.remove(sp.m_20148_()); }
}
