/*
 * Builds third-tier aspect abilities and a combinator that layers them over an existing behavior.
 * `with` packs a base behavior and its extras into `Joined`, which picks a handler for `use` by
 * slot and runs each other hook on the base first, then on every extra in order, passing float
 * amounts from one to the next. Every ability implements `Third`, whose `use` ignores the slot and
 * calls `ascend`. Timed abilities call `Buffs.start` with a string key in `ascend`, then check
 * `Buffs.active` with the same key in `tick` or a damage hook, so their passive part acts only
 * while that key runs. Static helpers at the end pick targets, gather party members, deal damage,
 * push, and draw particle rings and lines.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.creature.Creatures;
import com.talnolix.effect.Frenzy;
import com.talnolix.entity.WorldBossEntity;
import com.talnolix.memory.Echoes;
import com.talnolix.memory.MemoryDef;
import com.talnolix.party.Parties;
import com.talnolix.registry.ModEffects;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Third-tier aspect abilities. They extend an existing behavior rather than
 * replacing it: {@link #with} wraps the base behavior and routes the higher
 * slots to the extras, delegating everything else, so no existing ability is
 * lost.
 *
 * Timed effects are tracked per player through {@link Buffs}, so two players
 * never interfere with each other.
 */
public final class Ascended {

    /** Combine a base behavior with extra ones: passives stack, {@code use}
     *  sends slot 2 onward to the extras in order and the rest to the base. */
    public static AspectBehavior with(AspectBehavior base,
                                      AspectBehavior... extras) {
        // `List.of` makes an immutable copy of the varargs and throws NullPointerException if any
        // extra is null. With no extras, every slot and every hook falls through to the base
        // alone.
        return new Joined(base, List.of(extras));
    }

    /**
     * Holds the fixed base and its ordered extras. The position of an extra in the list decides
     * both which slot reaches it and when its hooks run relative to the others.
     */
    private record Joined(AspectBehavior base, List<AspectBehavior> extras)
            implements AspectBehavior {
        @Override
        public boolean use(ServerPlayer sp, SoulData data, int slot,
                           AspectTuning.Ability ability, AspectTuning tuning) {
            // Slot 2 maps to extras[0], slot 3 to extras[1], and so on. With two extras, slots 0,
            // 1 and 4 give i = -2, -1 and 2, which are out of range, so those go to the base. The
            // original slot number, not i, is what the chosen behavior receives.
            int i = slot - 2;
            return i >= 0 && i < extras.size()
                    ? extras.get(i).use(sp, data, slot, ability, tuning)
                    : base.use(sp, data, slot, ability, tuning);
        }

        @Override
        public void tick(ServerPlayer sp, SoulData d, AspectTuning t) {
            // The base always ticks before the extras, and the extras tick in list order. An extra
            // that reads state the base changes in the same tick sees the updated value.
            base.tick(sp, d, t);
            for (AspectBehavior e : extras) e.tick(sp, d, t);
        }

        @Override
        public void tickSecond(ServerPlayer sp, SoulData d, AspectTuning t) {
            base.tickSecond(sp, d, t);
            for (AspectBehavior e : extras) e.tickSecond(sp, d, t);
        }

        @Override
        public float onDealDamage(ServerPlayer sp, LivingEntity v,
                                  DamageSource s, float a, AspectTuning t) {
            // Each behavior gets the previous one's output, so multipliers compound. For example,
            // if the base returns a * 1.2 and an extra returns a * 1.3, then 10 becomes 12 and
            // then 15.6.
            a = base.onDealDamage(sp, v, s, a, t);
            for (AspectBehavior e : extras) a = e.onDealDamage(sp, v, s, a, t);
            return a;
        }

        @Override
        public float onMeleeHit(ServerPlayer sp, LivingEntity v, float a,
                                AspectTuning t) {
            a = base.onMeleeHit(sp, v, a, t);
            for (AspectBehavior e : extras) a = e.onMeleeHit(sp, v, a, t);
            return a;
        }

        @Override
        public void afterMeleeHit(ServerPlayer sp, LivingEntity v, float a,
                                  AspectTuning t) {
            base.afterMeleeHit(sp, v, a, t);
            for (AspectBehavior e : extras) e.afterMeleeHit(sp, v, a, t);
        }

        @Override
        public float onTakeDamage(ServerPlayer sp, DamageSource s, float a,
                                  AspectTuning t) {
            // Chained like outgoing damage. Once any link returns 0, as HallOfMirrors does on a
            // dodge, each later link receives 0, and a `Math.min` cap such as Unbreakable's keeps
            // it at 0.
            a = base.onTakeDamage(sp, s, a, t);
            for (AspectBehavior e : extras) a = e.onTakeDamage(sp, s, a, t);
            return a;
        }

        @Override
        public boolean ignoresDamage(ServerPlayer sp, DamageSource s) {
            // The first true answer ends the check, so extras after it are not asked.
            if (base.ignoresDamage(sp, s)) return true;
            for (AspectBehavior e : extras) if (e.ignoresDamage(sp, s)) return true;
            return false;
        }

        @Override
        public void onShieldBlock(ServerPlayer sp, DamageSource s, float a,
                                  AspectTuning t) {
            base.onShieldBlock(sp, s, a, t);
            for (AspectBehavior e : extras) e.onShieldBlock(sp, s, a, t);
        }

        @Override
        public boolean blocksHeal(ServerPlayer sp, float a) {
            // Only the base decides here. Extras' answers to `blocksHeal` are never consulted
            // through a `Joined`.
            return base.blocksHeal(sp, a);
        }

        @Override
        public void onLogout(ServerPlayer sp) {
            base.onLogout(sp);
            for (AspectBehavior e : extras) e.onLogout(sp);
        }

        @Override
        public void onKill(ServerPlayer sp, SoulData d, LivingEntity v,
                           AspectTuning t) {
            base.onKill(sp, d, v, t);
            for (AspectBehavior e : extras) e.onKill(sp, d, v, t);
        }

        @Override
        public void onLowHealth(ServerPlayer sp, SoulData d, AspectTuning t) {
            base.onLowHealth(sp, d, t);
            for (AspectBehavior e : extras) e.onLowHealth(sp, d, t);
        }

        @Override
        public float essenceRegenMultiplier(ServerPlayer sp, SoulData d,
                                            AspectTuning t) {
            // Like `blocksHeal`, the result comes from the base alone, and extras' multipliers are
            // never applied.
            return base.essenceRegenMultiplier(sp, d, t);
        }
    }

    // ========================= ability helper ==============================

    /** Shared scaffolding for the third-tier abilities: any use casts
     *  {@link #ascend}. */
    interface Third extends AspectBehavior {
        /**
         * The boolean returned here becomes the result of `use`. Hemorrhage, RadiantDawn, TimeSlip
         * and Harvest return false when their guard conditions fail. The other abilities always
         * return true.
         */
        boolean ascend(ServerPlayer sp, SoulData d, AspectTuning.Ability a,
                       AspectTuning t);

        @Override
        default boolean use(ServerPlayer sp, SoulData d, int slot,
                            AspectTuning.Ability a, AspectTuning t) {
            // The slot is dropped. A `Third` behaves the same whichever slot routed the call to
            // it.
            return ascend(sp, d, a, t);
        }
    }

    /** Darkness, blindness and slowness around you, and you hit harder. */
    public static final class UmbralDomain implements Third {
        /**
         * The same key must be passed to `Buffs.start` in `ascend` and to `Buffs.active` in `tick`
         * and `onDealDamage`. Otherwise the domain would start but never act.
         */
        private static final String KEY = "umbral_domain";

        @Override
        public boolean ascend(ServerPlayer sp, SoulData d,
                              AspectTuning.Ability a, AspectTuning t) {
            // The cast reads duration and radius from the ability entry `a`. The later tick and
            // damage checks read radius and bonus from `t.tertiary()`, and both default to 8
            // blocks.
            Buffs.start(sp, KEY, a.getInt("duration", 200));
            sp.m_284548_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_215781_, SoundSource.PLAYERS, 0.8f, 1.4f);
            ring(sp.m_284548_(), sp.m_20182_().m_82520_(0, 0.2, 0),
                    a.getFloat("radius", 8f), ParticleTypes.f_123765_, 48);
            return true;
        }

        @Override
        public void tick(ServerPlayer sp, SoulData d, AspectTuning t) {
            // Runs only while the buff is active and only when `f_19797_` is a multiple of 10. The
            // applied durations of 60 and 30 ticks are longer than that gap, so enemies who stay
            // in range keep the effects between reapplications.
            if (!Buffs.active(sp, KEY) || sp.f_19797_ % 10 != 0) return;
            float radius = t.tertiary().getFloat("radius", 8f);
            for (LivingEntity e : enemies(sp, sp.m_20182_(), radius)) {
                // Amplifiers are zero-based, so 0 is level I. The third effect, with amplifier 1,
                // is level II. Passing `sp` as the source credits the caster.
                e.m_147207_(new MobEffectInstance(MobEffects.f_216964_, 60, 0), sp);
                e.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 30, 0), sp);
                e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30, 1), sp);
            }
            // The spread is half the radius on each horizontal side. With the default 8, that is 4
            // blocks each way around the caster.
            sp.m_284548_().m_8767_(ParticleTypes.f_123755_, sp.m_20185_(),
                    sp.m_20186_() + 0.3, sp.m_20189_(), 20, radius / 2, 0.2, radius / 2, 0.01);
        }

        @Override
        public float onDealDamage(ServerPlayer sp, LivingEntity v,
                                  DamageSource s, float a, AspectTuning t) {
            // With the default bonus of 0.3, a 10-damage hit becomes 13 while the buff runs.
            // Outside the buff, the amount passes through unchanged.
            return Buffs.active(sp, KEY)
                    ? a * (1f + t.tertiary().getFloat("damage_bonus", 0.3f)) : a;
        }
    }

    /** A fire burst that burns and knocks back everything nearby, then
     *  leaves a burning ring around the caster for a while. */
    public static final class Inferno implements Third {
        /**
         * The key links the cast's `Buffs.start` to the ring ticks below.
         */
        private static final String KEY = "inferno";

        @Override
        public boolean ascend(ServerPlayer sp, SoulData d,
                              AspectTuning.Ability a, AspectTuning t) {
            ServerLevel level = sp.m_284548_();
            float radius = a.getFloat("radius", 7f);
            // Each enemy in the radius (default 7) takes `damage` (default 10) through `hit`. It
            // is then set alight for `burn_seconds` and pushed away from the caster with power
            // 1.0.
            for (LivingEntity e : enemies(sp, sp.m_20182_(), radius)) {
                hit(sp, e, a.getFloat("damage", 10f));
                e.m_20254_(a.getInt("burn_seconds", 8));
                push(e, sp.m_20182_(), 1.0);
            }
            // The particle counts are fixed. Only their spread scales with the radius: half the
            // radius for the first burst and a third for the second.
            level.m_8767_(ParticleTypes.f_123744_, sp.m_20185_(),
                    sp.m_20186_() + 0.5, sp.m_20189_(), 150, radius / 2, 0.5, radius / 2, 0.2);
            level.m_8767_(ParticleTypes.f_123756_, sp.m_20185_(),
                    sp.m_20186_() + 0.5, sp.m_20189_(), 30, radius / 3, 0.3, radius / 3, 0.0);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11705_,
                    SoundSource.PLAYERS, 1.5f, 0.5f);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11913_,
                    SoundSource.PLAYERS, 0.8f, 1.2f);
            // a ring of fire circles the caster for a while, burning
            // every target in range
            Buffs.start(sp, KEY, a.getInt("ring_ticks", 120));
            return true;
        }

        @Override
        public void tick(ServerPlayer sp, SoulData d, AspectTuning t) {
            if (!Buffs.active(sp, KEY)) return;
            float radius = t.tertiary().getFloat("radius", 7f);
            // The ring is redrawn when `f_19797_` is a multiple of 3 and burns when it is a
            // multiple of 20, so the visual refreshes far more often than the damage lands.
            if (sp.f_19797_ % 3 == 0)
                ring(sp.m_284548_(), sp.m_20182_().m_82520_(0, 0.1, 0),
                        radius, ParticleTypes.f_123744_, 32);
            if (sp.f_19797_ % 20 == 0)
                for (LivingEntity e : enemies(sp, sp.m_20182_(), radius)) {
                    // The ring reapplies 4 seconds of fire and deals `ring_damage` (default 2)
                    // each time it fires, as long as the buff key is active.
                    e.m_20254_(4);
                    hit(sp, e, t.tertiary().getFloat("ring_damage", 2f));
                }
        }
    }

    /** Resistance for the party nearby and hostiles turn on the caster;
     *  while it lasts, no damage can take the caster's last half-heart. */
    public static final class Unbreakable implements Third {
        private static final String KEY = "unbreakable";

        @Override
        public boolean ascend(ServerPlayer sp, SoulData d,
                              AspectTuning.Ability a, AspectTuning t) {
            // One duration drives both the buff and the resistance effect, so the damage cap and
            // the party's resistance end together.
            int ticks = a.getInt("duration", 120);
            Buffs.start(sp, KEY, ticks);
            float radius = a.getFloat("radius", 8f);
            // `party` always includes the caster, so a solo caster still gets resistance. The
            // amplifier defaults to 1, which is level II.
            for (ServerPlayer p : party(sp, radius)) {
                p.m_147207_(new MobEffectInstance(MobEffects.f_19606_, ticks,
                        a.getInt("resistance", 1)), sp);
                sp.m_284548_().m_8767_(ParticleTypes.f_123808_, p.m_20185_(),
                        p.m_20186_() + 1, p.m_20189_(), 20, 0.4, 0.6, 0.4, 0.1);
            }
            // hostiles near the party snap aggro to the caster,
            // so no ally is the softer target while this holds
            for (Mob m : sp.m_284548_().m_6443_(Mob.class,
                    sp.m_20191_().m_82400_(radius * 1.5),
                    mob -> mob.m_6084_() && Allies.isHostile(mob)
                            && !Allies.isFriendly(sp.m_20148_(), mob))) {
                // The search box is the caster's box grown by 1.5 times the radius (12 blocks for
                // the default 8), which is wider than the party buff. Mobs that
                // `Allies.isFriendly` reports as friendly to the caster are left alone.
                m.m_6710_(sp);
            }
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11669_,
                    SoundSource.PLAYERS, 1.2f, 0.5f);
            sp.m_284548_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_12513_, SoundSource.PLAYERS, 0.6f, 0.6f);
            return true;
        }

        @Override
        public float onTakeDamage(ServerPlayer sp, DamageSource s, float a,
                                  AspectTuning t) {
            // Worked example of the cap below: at health 5, an incoming 10 becomes min(10, 4) = 4,
            // leaving 1. At health 0.6, max(0, -0.4) = 0, so the blow deals nothing.
            if (!Buffs.active(sp, KEY)) return a;
            // damage is capped so the caster always keeps at least
            // half a heart
            return Math.min(a, Math.max(0.0F, sp.m_21223_() - 1.0F));
        }
    }

    /** Summons wolves for a while and empowers your Echoes. */
    public static final class CallOfTheWild implements Third {
        @Override
        public boolean ascend(ServerPlayer sp, SoulData d,
                              AspectTuning.Ability a, AspectTuning t) {
            ServerLevel level = sp.m_284548_();
            // Wolves are spaced evenly by count. With the default 3, they stand at angles 0, 120
            // and 240 degrees, 2 blocks from the caster at the caster's height.
            int n = a.getInt("wolves", 3);
            int ticks = a.getInt("duration", 600);
            for (int i = 0; i < n; i++) {
                Wolf wolf = EntityType.f_20499_.m_20615_(level);
                // If creation returns null, that wolf is skipped. The angles still divide the
                // circle by n, so the remaining wolves keep their places and leave a gap.
                if (wolf == null) continue;
                double ang = i * Math.PI * 2 / n;
                wolf.m_7678_(sp.m_20185_() + Math.cos(ang) * 2,
                        sp.m_20186_(), sp.m_20189_() + Math.sin(ang) * 2,
                        sp.m_146908_(), 0);
                // The summon call comes before the attribute overrides, so the health, damage and
                // speed values set below are the ones the wolf ends up with.
                Allies.summon(wolf, sp, ticks);
                setBase(wolf, Attributes.f_22276_, a.getFloat("wolf_health", 30f));
                setBase(wolf, Attributes.f_22281_, a.getFloat("wolf_damage", 6f));
                setBase(wolf, Attributes.f_22279_, 0.4);
                // Health is raised to the new maximum after the attribute change. Otherwise the
                // wolf would spawn with its old health under a larger cap.
                wolf.m_21153_(wolf.m_21233_());
                wolf.m_7870_(0);
                // The wolf joins the level only after it is positioned, summoned and configured.
                level.m_7967_(wolf);
                level.m_8767_(ParticleTypes.f_123796_, wolf.m_20185_(),
                        wolf.m_20186_() + 0.5, wolf.m_20189_(), 10, 0.3, 0.3, 0.3, 0.02);
            }
            // The Echo boost has its own length, `echo_ticks` (default 300), separate from the
            // wolves' `duration` (default 600).
            Echoes.empower(sp, a.getInt("echo_ticks", 300));
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12620_,
                    SoundSource.PLAYERS, 1.5f, 0.8f);
            return true;
        }
    }

    /** Blood lances. A small health toll makes every nearby enemy bleed and
     *  takes a hit at it; each enemy struck heals the caster, and the toll
     *  comes back too, capped. Too weak a caster can't cast it, and reaping
     *  nothing costs nothing. */
    public static final class Hemorrhage implements Third {
        @Override
        public boolean ascend(ServerPlayer sp, SoulData d,
                              AspectTuning.Ability a, AspectTuning t) {
            float cost = a.getFloat("health_cost", 4f);
            // Health must exceed cost + 1. With the default cost of 4, health 5 is refused and
            // health 5.5 is allowed, which leaves 1.5 after the toll. A refusal sends the whisper
            // and reports the cast as failed.
            if (sp.m_21223_() <= cost + 1.0f) {
                Spell.whisper(sp,
                        "ability.shadowslave.blood_lances.too_weak");
                return false;
            }
            List<LivingEntity> hit = enemies(sp, sp.m_20182_(),
                    a.getFloat("radius", 10f));
            // No enemies means the cast reports failure before any health is taken.
            if (hit.isEmpty()) return false;
            // the price is only paid for a volley that finds blood
            sp.m_21153_(sp.m_21223_() - cost);
            ServerLevel level = sp.m_284548_();
            // One dust option, built once, is shared by every lance in the volley.
            DustParticleOptions blood =
                    new DustParticleOptions(
                            new Vector3f(0.6f, 0.02f, 0.05f), 1.5f);
            for (LivingEntity e : hit) {
                // Bleeding uses `bleed_ticks` (default 160) and amplifier `bleed_level` (default
                // 1), and each enemy then takes `damage` (default 4).
                e.m_147207_(new MobEffectInstance(
                        ModEffects.BLEEDING.get(),
                        a.getInt("bleed_ticks", 160),
                        a.getInt("bleed_level", 1)), sp);
                hit(sp, e, a.getFloat("damage", 4f));
                line(level, e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0),
                        sp.m_20182_().m_82520_(0, 1.0, 0), blood);
            }
            // The heal is the number of enemies struck times `heal_per`, plus the toll, capped at
            // `max_heal`. With the defaults, 1 enemy gives 2 + 4 = 6, 3 enemies give 10, and 5
            // enemies give 14, capped at 10.
            sp.m_5634_(Math.min(a.getFloat("max_heal", 10f),
                    hit.size() * a.getFloat("heal_per", 2f) + cost));
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_215762_,
                    SoundSource.PLAYERS, 2.0f, 0.6f);
            return true;
        }
    }

    /** Total eclipse: freeze + burn + slowness across the field.
     *  Deals bonus damage to nightmare bosses and ranked creatures. */
    public static final class TotalEclipse implements Third {
        @Override
        public boolean ascend(ServerPlayer sp, SoulData d,
                              AspectTuning.Ability a, AspectTuning t) {
            ServerLevel level = sp.m_284548_();
            float radius = a.getFloat("radius", 10f);
            for (LivingEntity e : enemies(sp, sp.m_20182_(), radius)) {
                // The base damage is read fresh for each enemy, so the bonus applies once per
                // target and never compounds. A boss or ranked creature takes 14 * 1.25 = 17.5
                // with the defaults.
                float dmg = a.getFloat("damage", 14f);
                // nightmare bosses and ranked creatures take the bonus
                if (e.m_19880_().contains("shadowslave.nightmare_boss")
                        || (e instanceof Mob m
                        && Creatures.rankOf(m) != null))
                    dmg *= a.getFloat("nightmare_bonus", 1.25f);
                hit(sp, e, dmg);
                e.m_20254_(a.getInt("burn_seconds", 6));
                // The larger of the current value and `freeze_ticks` is kept, so the eclipse never
                // shortens a freeze already running on the target.
                e.m_146917_(Math.max(e.m_146888_(),
                        a.getInt("freeze_ticks", 300)));
                // Amplifier 2 is level III, lasting 100 ticks, and is applied after the damage,
                // fire and freeze.
                e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 100, 2), sp);
            }
            // two eclipse rings
            for (int i = 0; i < 2; i++)
                ring(level, sp.m_20182_().m_82520_(0, 0.5 + i, 0), radius * (0.5 + i * 0.5),
                        i == 0 ? ParticleTypes.f_123744_ : ParticleTypes.f_175821_, 64);
            level.m_8767_(ParticleTypes.f_123765_, sp.m_20185_(),
                    sp.m_20186_() + 4, sp.m_20189_(), 60, 1.5, 0.5, 1.5, 0.02);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11894_,
                    SoundSource.PLAYERS, 1.0f, 1.2f);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11983_,
                    SoundSource.PLAYERS, 1.0f, 0.5f);
            return true;
        }
    }

    /** Summons a phantom armory: for a while, blades orbit the caster and
     *  one strikes a nearby enemy every few ticks, harder while a Memory is
     *  held in the main hand. */
    public static final class ArmoryOfSouls implements Third {
        private static final String KEY = "armory_of_souls";

        @Override
        public boolean ascend(ServerPlayer sp, SoulData d,
                              AspectTuning.Ability a, AspectTuning t) {
            Buffs.start(sp, KEY, a.getInt("duration", 240));
            sp.m_284548_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_11887_, SoundSource.PLAYERS, 1.2f, 0.6f);
            return true;
        }

        @Override
        public void tick(ServerPlayer sp, SoulData d, AspectTuning t) {
            if (!Buffs.active(sp, KEY)) return;
            ServerLevel level = sp.m_284548_();
            // the blades orbit the caster while the buff holds
            double spin = sp.f_19797_ * 0.25;
            // Four particles sit 90 degrees apart on a circle of radius 1.6. Their shared angle
            // advances 0.25 radians per step of `f_19797_`, so they appear to orbit.
            for (int i = 0; i < 4; i++) {
                double ang = spin + i * Math.PI / 2;
                level.m_8767_(ParticleTypes.f_123808_,
                        sp.m_20185_() + Math.cos(ang) * 1.6, sp.m_20186_() + 1.2,
                        sp.m_20189_() + Math.sin(ang) * 1.6,
                        1, 0, 0, 0, 0);
            }
            // The orbit is drawn on every tick call. A strike happens only when `f_19797_` is a
            // multiple of 5.
            if (sp.f_19797_ % 5 != 0) return;
            List<LivingEntity> near = enemies(sp, sp.m_20182_(),
                    t.tertiary().getFloat("radius", 6f));
            if (near.isEmpty()) return;
            // The target rotates through the list by strike count. For example, with 3 enemies,
            // `f_19797_` 40 picks index 8 % 3 = 2 and 45 picks index 0. If the list changes
            // between strikes, the rotation shifts with it.
            LivingEntity e = near.get((sp.f_19797_ / 5) % near.size());
            float dmg = t.tertiary().getFloat("damage", 4f);
            // Holding a Memory raises the default 4 damage to 5.
            if (MemoryDef.isMemory(sp.m_21205_())) dmg *= 1.25f;
            hit(sp, e, dmg);
            line(level, sp.m_20182_().m_82520_(0, 1.2, 0),
                    e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0),
                    ParticleTypes.f_123797_);
            level.m_5594_(null, e.m_20183_(), SoundEvents.f_12317_,
                    SoundSource.PLAYERS, 0.6f, 1.4f);
        }
    }

    /** A shadow of self trails behind you and cuts in with every blow. */
    public static final class ShadowAvatar implements Third {
        private static final String KEY = "shadow_avatar";

        @Override
        public boolean ascend(ServerPlayer sp, SoulData d,
                              AspectTuning.Ability a, AspectTuning t) {
            int ticks = a.getInt("duration", 240);
            // The speed effect shares the buff's duration. Its trailing flags set ambient and
            // visible to false and the icon to true, so the effect shows as an icon without swirl
            // particles.
            Buffs.start(sp, KEY, ticks);
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ticks,
                    1, false, false, true));
            sp.m_284548_().m_8767_(ParticleTypes.f_123765_, sp.m_20185_(),
                    sp.m_20186_() + 1, sp.m_20189_(), 50, 0.4, 0.8, 0.4, 0.05);
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12052_,
                    SoundSource.PLAYERS, 1.2f, 0.5f);
            return true;
        }

        @Override
        public void afterMeleeHit(ServerPlayer sp, LivingEntity v, float dealt,
                                  AspectTuning t) {
            // The echo needs the buff, a positive dealt amount and a target that still passes
            // `m_6084_`, so nothing follows a blow that already finished the target.
            if (!Buffs.active(sp, KEY) || dealt <= 0 || !v.m_6084_()) return;
            // the shadow strikes again, for a fraction
            hit(sp, v, dealt * t.tertiary().getFloat("echo", 0.6f));
            // With the default `echo` of 0.6, a 10-damage blow adds a second hit of 6 through
            // `hit`. The particles then mark the target.
            sp.m_284548_().m_8767_(ParticleTypes.f_123765_, v.m_20185_(),
                    v.m_20186_() + 1, v.m_20189_(), 8, 0.3, 0.4, 0.3, 0.02);
        }

        @Override
        public void tick(ServerPlayer sp, SoulData d, AspectTuning t) {
            if (Buffs.active(sp, KEY) && sp.f_19797_ % 2 == 0) {
                // The trailing point is 0.8 blocks behind the caster along the look direction with
                // its vertical part removed, so looking up or down does not tilt it. It is drawn
                // when `f_19797_` is even.
                Vec3 back = sp.m_20182_().m_82546_(sp.m_20154_()
                        .m_82542_(1, 0, 1).m_82541_().m_82490_(0.8));
                sp.m_284548_().m_8767_(ParticleTypes.f_123762_, back.f_82479_,
                        back.f_82480_ + 1, back.f_82481_, 3, 0.2, 0.5, 0.2, 0.0);
            }
        }
    }

    /** Burst heal + undead smite around the party, paid for in health. */
    public static final class RadiantDawn implements Third {
        @Override
        public boolean ascend(ServerPlayer sp, SoulData d,
                              AspectTuning.Ability a, AspectTuning t) {
            float cost = a.getFloat("health_cost", 6f);
            // Health must exceed cost + 1, which is 7 with the default cost of 6. Unlike
            // Hemorrhage, a refusal here is silent.
            if (sp.m_21223_() <= cost + 1.0f) return false;
            // `f_19802_` is cleared before the self-inflicted cost, as `hit` does for targets. The
            // cost is paid through `m_6469_` with a damage source rather than by setting health
            // directly, as TimeSlip and Hemorrhage do.
            sp.f_19802_ = 0;
            sp.m_6469_(sp.m_269291_().m_269425_(), cost);
            ServerLevel level = sp.m_284548_();
            float radius = a.getFloat("radius", 10f);
            for (LivingEntity e : enemies(sp, sp.m_20182_(), radius)) {
                float dmg = a.getFloat("damage", 12f);
                // Targets whose `m_6336_` is `MobType.f_21641_` take `undead_bonus`, so 12 becomes
                // 18 with the defaults. Every enemy in the radius also burns for 6 seconds.
                if (e.m_6336_() == MobType.f_21641_)
                    dmg *= a.getFloat("undead_bonus", 1.5f);
                hit(sp, e, dmg);
                e.m_20254_(6);
            }
            // The party list always includes the caster, who therefore also gets `heal` (default
            // 8) and amplifier 1 of the effect for 100 ticks.
            for (ServerPlayer p : party(sp, radius)) {
                p.m_5634_(a.getFloat("heal", 8f));
                p.m_147207_(new MobEffectInstance(MobEffects.f_19605_, 100, 1), sp);
            }
            // Twelve small bursts stacked one block apart form a column above the caster.
            for (int i = 0; i < 12; i++)
                level.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(),
                        sp.m_20186_() + i, sp.m_20189_(), 6, 0.3, 0.2, 0.3, 0.02);
            ring(level, sp.m_20182_().m_82520_(0, 0.2, 0), radius,
                    ParticleTypes.f_123810_, 64);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_,
                    SoundSource.PLAYERS, 1.5f, 1.4f);
            return true;
        }
    }

    /** Paradox: slowness, mining fatigue and weakness on enemies around you,
     *  plus speed and haste for yourself, paid for in health. */
    public static final class TimeSlip implements Third {
        @Override
        public boolean ascend(ServerPlayer sp, SoulData d,
                              AspectTuning.Ability a, AspectTuning t) {
            float cost = a.getFloat("health_cost", 5f);
            // The same guard as RadiantDawn: with the default cost of 5, health must exceed 6. The
            // cost is then taken by setting health directly.
            if (sp.m_21223_() <= cost + 1.0f) return false;
            sp.m_21153_(sp.m_21223_() - cost);
            int ticks = a.getInt("duration", 100);
            for (LivingEntity e : enemies(sp, sp.m_20182_(),
                    a.getFloat("radius", 16f))) {
                // Amplifiers 4, 2 and 0 are levels V, III and I, all lasting `duration` (default
                // 100) over a default radius of 16.
                e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, ticks, 4), sp);
                e.m_147207_(new MobEffectInstance(MobEffects.f_19599_, ticks, 2), sp);
                e.m_147207_(new MobEffectInstance(MobEffects.f_19613_, ticks, 0), sp);
            }
            // The self effects reuse the enemies' duration at amplifiers 4 and 3, with particles
            // hidden and the icon shown.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ticks, 4, false, false, true));
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19598_, ticks, 3, false, false, true));
            sp.m_284548_().m_8767_(ParticleTypes.f_123789_, sp.m_20185_(),
                    sp.m_20186_() + 1, sp.m_20189_(), 80, 3, 1, 3, 0.05);
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11738_,
                    SoundSource.PLAYERS, 1.2f, 2.0f);
            return true;
        }
    }

    /** Judgement on the weak: nearby enemies below a health threshold are
     *  executed outright; bosses and players are immune to the execute and
     *  simply take the blow. Each soul reaped grants essence. */
    public static final class Harvest implements Third {
        @Override
        public boolean ascend(ServerPlayer sp, SoulData d,
                              AspectTuning.Ability a, AspectTuning t) {
            ServerLevel level = sp.m_284548_();
            List<LivingEntity> near = enemies(sp, sp.m_20182_(),
                    a.getFloat("radius", 8f));
            // No enemies means the cast reports failure, with no sound and no essence.
            if (near.isEmpty()) return false;
            float threshold = a.getFloat("execute_below", 0.3f);
            int reaped = 0;
            for (LivingEntity e : near) {
                // World bosses, entities tagged as nightmare bosses, and players never take the
                // execute branch and get the flat `damage` instead.
                boolean boss = e instanceof WorldBossEntity
                        || e.m_19880_().contains("shadowslave.nightmare_boss")
                        || e instanceof Player;
                // The threshold is a fraction of `m_21233_`. With a value of 20 and the default
                // 0.3, targets at 6 or less are executed.
                if (!boss && e.m_21223_() <= e.m_21233_() * threshold) {
                    // The blow is 100 more than the target's remaining health. A target counts as
                    // reaped as soon as this is sent, whether or not it dies.
                    hit(sp, e, e.m_21223_() + 100f);
                    reaped++;
                } else {
                    hit(sp, e, a.getFloat("damage", 8f));
                }
                line(level, e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0),
                        sp.m_20182_().m_82520_(0, 1.0, 0),
                        ParticleTypes.f_123746_);
            }
            // essence for each soul reaped
            if (reaped > 0)
                Abilities.giveEssence(sp, d,
                        reaped * a.getFloat("essence_per_soul", 20f));
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12404_,
                    SoundSource.PLAYERS, 2.0f, 0.6f);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12317_,
                    SoundSource.PLAYERS, 1.0f, 0.5f);
            return true;
        }
    }

    /** Phantom mirrors: for a while an incoming blow from a living attacker
     *  has a chance of finding a reflection instead of you. Players are
     *  fooled half as often. */
    public static final class HallOfMirrors implements Third {
        private static final String KEY = "hall_of_mirrors";

        @Override
        public boolean ascend(ServerPlayer sp, SoulData d,
                              AspectTuning.Ability a, AspectTuning t) {
            // Only the duration is read at cast time. The dodge chance is read from `t.tertiary()`
            // on each incoming blow.
            Buffs.start(sp, KEY, a.getInt("duration", 200));
            sp.m_284548_().m_8767_(ParticleTypes.f_123810_, sp.m_20185_(),
                    sp.m_20186_() + 1, sp.m_20189_(), 30, 0.6, 0.8, 0.6, 0.02);
            sp.m_284548_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_276532_, SoundSource.PLAYERS, 1.5f, 1.2f);
            return true;
        }

        @Override
        public float onTakeDamage(ServerPlayer sp, DamageSource s, float a,
                                  AspectTuning t) {
            // Blows whose source entity is not living, or is the caster itself, pass through
            // untouched, as does everything once the buff ends.
            if (!Buffs.active(sp, KEY)
                    || !(s.m_7639_() instanceof LivingEntity attacker)
                    || attacker == sp) return a;
            // With the default 0.4, a player's blow is dodged at 0.2. The roll from `m_188501_`
            // must come out below the chance, otherwise the full amount passes.
            float chance = t.tertiary().getFloat("dodge_chance", 0.4f);
            if (attacker instanceof Player) chance *= 0.5f; // not that fooled
            if (sp.m_217043_().m_188501_() >= chance) return a;

            ServerLevel level = sp.m_284548_();
            // the reflection shatters where you stood
            Vec3 behind = attacker.m_20182_().m_82546_(attacker.m_20154_()
                    .m_82542_(1, 0, 1).m_82541_().m_82490_(1.5));
            // The burst is drawn at the caster's spot before any move, so it stays where the
            // caster stood.
            level.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(),
                    sp.m_20186_() + 1, sp.m_20189_(), 15, 0.3, 0.6, 0.3, 0.05);
            // reappear behind the attacker if there is room there
            if (level.m_45756_(sp, sp.m_20191_().m_82383_(
                    behind.m_82546_(sp.m_20182_()))))
                sp.f_8906_.m_9774_(behind.f_82479_, behind.f_82480_,
                        behind.f_82481_, attacker.m_146908_(), sp.m_146909_());
            // The hitter gets 40 ticks of amplifier-0 effect whether or not the teleport happened.
            attacker.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 40, 0), sp);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11983_,
                    SoundSource.PLAYERS, 0.8f, 1.6f);
            // Returning 0 cancels the blow. Within a `Joined`, every later `onTakeDamage` link
            // then receives 0.
            return 0f;
        }
    }

    /** Golden field: for a while, enemies around you gain Frenzy stacks
     *  every second. */
    public static final class GoldenPlague implements Third {
        private static final String KEY = "golden_plague";

        @Override
        public boolean ascend(ServerPlayer sp, SoulData d,
                              AspectTuning.Ability a, AspectTuning t) {
            Buffs.start(sp, KEY, a.getInt("duration", 200));
            sp.m_284548_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_11893_, SoundSource.PLAYERS, 1.5f, 0.6f);
            return true;
        }

        @Override
        public void tick(ServerPlayer sp, SoulData d, AspectTuning t) {
            if (!Buffs.active(sp, KEY)) return;
            float radius = t.tertiary().getFloat("radius", 10f);
            // The dust option is rebuilt on every tick call while the buff is active, even on
            // ticks where it is not drawn.
            DustParticleOptions gold = new DustParticleOptions(
                    new Vector3f(1.0f, 0.8f, 0.2f), 1.1f);
            if (sp.f_19797_ % 2 == 0) {
                // gold dust rises over the field
                sp.m_284548_().m_8767_(gold, sp.m_20185_(), sp.m_20186_() + 1.5,
                        sp.m_20189_(), 12, radius / 2.5, 1.0, radius / 2.5, 0);
            }
            // every second, enemies in the field gain Frenzy stacks
            if (sp.f_19797_ % 20 != 0) return;
            // When `f_19797_` is a multiple of 20, each enemy in range (default 10) gets
            // `stacks_per_second` stacks, default 1, credited to the caster.
            for (LivingEntity e : enemies(sp, sp.m_20182_(), radius))
                Frenzy.addStacks(e,
                        t.tertiary().getInt("stacks_per_second", 1), sp);
        }
    }

    // ============================= helpers ===============================

    public static List<LivingEntity> enemies(ServerPlayer sp, Vec3 at,
                                             double radius) {
        // The box query is a cube of half-side `radius` around `at`. The filter then keeps targets
        // whose distance from `at` is within `radius` plus half their width, so radius 8 admits a
        // 0.6-wide mob at 8.3. Only players, `Enemy` instances or hostile mobs pass, and all must
        // clear `Allies.isValidTarget` and not be the caster.
        return sp.m_284548_().m_6443_(LivingEntity.class,
                new AABB(at, at).m_82400_(radius),
                e -> e != sp && e.m_6084_()
                        && e.m_20182_().m_82554_(at) <= radius + e.m_20205_() / 2
                        && Allies.isValidTarget(sp, e)
                        && (e instanceof Player || e instanceof Enemy
                        || (e instanceof Mob m
                        && Allies.isHostile(m))));
    }

    /**
     * Keeps online party members on the same level as the caster and within `range`. The caster is
     * appended if missing, so solo play still gets party effects, and the `contains` check keeps
     * the caster from appearing twice.
     */
    static List<ServerPlayer> party(ServerPlayer sp, double range) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : Parties.online(sp))
            if (p.m_9236_() == sp.m_9236_() && p.m_20270_(sp) <= range)
                out.add(p);
        if (!out.contains(sp)) out.add(sp);
        return out;
    }

    /**
     * Every ability damage in this file goes through here, with a source built from `sp` in both
     * of its roles. `f_19802_` is cleared before each call, so repeated calls on one target within
     * a cast all go through the same path.
     */
    static void hit(ServerPlayer sp, LivingEntity e, float amount) {
        e.f_19802_ = 0;
        e.m_6469_(sp.m_269291_().m_269104_(sp, sp), amount);
    }

    /** Shove a target AWAY from {@code from} with an upward pop.
     *  Zero-distance targets take no push — there's no direction to
     *  throw in. */
    static void push(LivingEntity e, Vec3 from, double power) {
        // Only the horizontal part of the direction sets the shove. The vertical kick is always
        // 0.35 and is added to the current velocity rather than replacing it.
        Vec3 away = e.m_20182_().m_82546_(from);
        if (away.m_82556_() < 1e-4) return;
        // With power 1.0, a target 3 blocks east gains 1.0 eastward velocity plus the 0.35 lift.
        Vec3 v = away.m_82541_().m_82490_(power);
        e.m_20256_(e.m_20184_().m_82520_(v.f_82479_, 0.35, v.f_82481_));
        e.f_19864_ = true;
    }

    /**
     * Points are spaced evenly at one height. 48 points are 7.5 degrees apart, and each spawns a
     * single particle with no spread, so the radius alone sets the ring's size.
     */
    static void ring(ServerLevel level, Vec3 center, double radius,
                     ParticleOptions particle, int points) {
        for (int i = 0; i < points; i++) {
            double a = Math.PI * 2 * i / points;
            level.m_8767_(particle, center.f_82479_ + Math.cos(a) * radius,
                    center.f_82480_, center.f_82481_ + Math.sin(a) * radius,
                    1, 0, 0, 0, 0);
        }
    }

    /** Draw a particle line between two points, one stamp per half block. */
    static void line(ServerLevel level, Vec3 a, Vec3 b,
                     ParticleOptions particle) {
        Vec3 d = b.m_82546_(a);
        // The segment count is twice the length but never below 2, and both ends are included. A
        // 3-block line gives 6 segments and 7 stamps, and a 0.2-block line still gives 3 stamps.
        int n = Math.max(2, (int) (d.m_82553_() * 2));
        for (int i = 0; i <= n; i++) {
            Vec3 p = a.m_82549_(d.m_82490_(i / (double) n));
            level.m_8767_(particle, p.f_82479_, p.f_82480_, p.f_82481_,
                    1, 0, 0, 0, 0);
        }
    }

    static void setBase(LivingEntity e, Attribute attr,
                        double value) {
        AttributeInstance inst = e.m_21051_(attr);
        // If the entity has no instance of the attribute, the value is silently not applied.
        if (inst != null) inst.m_22100_(value);
    }

    /**
     * All members are static, so instances are never needed.
     */
    private Ascended() {}
}
