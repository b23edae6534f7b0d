/*
 * Thirteen third-stage abilities, each a nested class implementing Ascended.Third, plus the aim
 * helper that Sunfall uses to pick its impact point. An ability's ascend runs the cast and reads
 * its settings from the passed Ability; its tick and damage hooks read theirs from t.fifth(), so
 * both sources must describe the same ability. Timed abilities record a start in Buffs under a
 * string key, and their later hooks do nothing unless Buffs.active reports that key. Sunfall,
 * Cataclysm and OathboundJudgment instead keep static maps keyed by player UUID, which ascend or
 * onShieldBlock fill and which tick, ascend or onLogout empty.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.effect.Frenzy;
import com.talnolix.entity.WorldBossEntity;
import com.talnolix.memory.Echoes;
import com.talnolix.memory.MemoryDef;
import com.talnolix.registry.ModEffects;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** The Third-stage abilities of the Supreme aspects. */
public final class Supreme {

    /**
     * Private, so the outer class serves only to group the nested abilities and the shared aim
     * helper.
     */
    private Supreme() {}

    /** THE SUNFALL: a delayed meteor strike at your crosshair — a telegraph, then a blast
     * that scorches and flings everything in its radius. */
    public static final class Sunfall implements Ascended.Third {
        /**
         * Where the strike will land: the dimension it was cast in, the impact point, and the
         * absolute game-time tick of impact.
         */
        private record Fall(ResourceKey<Level> dim, Vec3 at, int landsAt) {}
        /**
         * Static and shared by all players, so at most one pending strike exists per UUID; an
         * entry leaves on landing, on a dimension change or on logout.
         */
        private static final Map<UUID, Fall> FALLS = new HashMap<>();

        @Override
        public boolean ascend(ServerPlayer sp, SoulData data, AspectTuning.Ability a, AspectTuning t) {
            // The impact point is fixed at cast time, so a target that moves away afterwards is
            // not followed.
            Vec3 at = aim(sp, a.getFloat("range", 32f));
            // One pending strike per player: a second cast before landing replaces the first.
            // landsAt is an absolute tick in the level's game time, so tick() must compare against
            // the same clock.
            FALLS.put(sp.m_20148_(), new Fall(sp.m_9236_().m_46472_(), at,
                    (int) sp.m_9236_().m_46467_() + a.getInt("delay", 30)));
            // The cast sound plays at the impact point rather than at the caster, marking where
            // the strike will come down.
            sp.m_284548_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11705_,
                    SoundSource.PLAYERS, 2f, 0.4f);
            return true;
        }

        @Override
        public void tick(ServerPlayer sp, SoulData data, AspectTuning t) {
            // With no pending strike, the tick returns at once.
            Fall f = FALLS.get(sp.m_20148_());
            if (f == null) return;
            ServerLevel level = sp.m_284548_();
            // A strike cast in another dimension is dropped without landing, so it cannot hit at
            // the same coordinates somewhere else.
            if (f.dim() != level.m_46472_()) { FALLS.remove(sp.m_20148_()); return; }
            // Ticks until impact; for example, with landsAt 1030 and game time 1010, left is 20.
            int left = f.landsAt() - (int) level.m_46467_();
            Vec3 c = f.at();
            if (left > 0) {
                // The falling particles sit 1.2 blocks higher per remaining tick, so 20 ticks left
                // puts them 24 blocks up, and they descend to the point as left reaches 0.
                double h = left * 1.2;
                level.m_8767_(ParticleTypes.f_123744_, c.f_82479_, c.f_82480_ + h, c.f_82481_, 20, 0.8, 0.8, 0.8, 0.05);
                level.m_8767_(ParticleTypes.f_123756_, c.f_82479_, c.f_82480_ + h, c.f_82481_, 3, 0.5, 0.5, 0.5, 0.0);
                // The ground ring uses the same radius as the blast below, so the telegraph shows
                // exactly the area that will be hit.
                Ascended.ring(level, c.m_82520_(0, 0.2, 0), t.fifth().getFloat("radius", 7f),
                        ParticleTypes.f_123744_, 24);
                return;
            }
            // The entry is removed before damage is applied, so the blast resolves only once;
            // because the test is left > 0, a strike whose exact tick was skipped still lands on
            // the next tick.
            FALLS.remove(sp.m_20148_());
            float r = t.fifth().getFloat("radius", 7f);
            // Every enemy within r takes the configured damage, burns for burn_seconds and is
            // pushed away from the centre with strength 1.6.
            for (LivingEntity e : Ascended.enemies(sp, c, r)) {
                Ascended.hit(sp, e, t.fifth().getFloat("damage", 24f));
                e.m_20254_(t.fifth().getInt("burn_seconds", 10));
                Ascended.push(e, c, 1.6);
            }
            level.m_8767_(ParticleTypes.f_123812_, c.f_82479_, c.f_82480_ + 1, c.f_82481_, 2, 1, 0.5, 1, 0);
            level.m_8767_(ParticleTypes.f_123744_, c.f_82479_, c.f_82480_ + 1, c.f_82481_, 200, r / 2.0f, 1, r / 2.0f, 0.2);
            level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 2f, 0.6f);
        }

        /**
         * Clears a pending strike so it does not linger in the static map after the player leaves.
         */
        @Override public void onLogout(ServerPlayer sp) { FALLS.remove(sp.m_20148_()); }
    }

    /** THE HERALD'S WRATH: puts stacks of frenzy on every foe in a wide radius at once. */
    public static final class HeraldsWrath implements Ascended.Third {
        @Override
        public boolean ascend(ServerPlayer sp, SoulData data, AspectTuning.Ability a, AspectTuning t) {
            // The radius comes from the cast's Ability, centred on the caster's position.
            List<LivingEntity> near = Ascended.enemies(sp, sp.m_20182_(), a.getFloat("radius", 14f));
            // With no foes in range the cast reports failure and spawns no particles or sound.
            if (near.isEmpty()) return false;
            DustParticleOptions gold = new DustParticleOptions(new Vector3f(1f, 0.8f, 0.2f), 1.6f);
            ServerLevel level = sp.m_284548_();
            for (LivingEntity e : near) {
                // A fixed five stacks per foe, attributed to the caster, with the configured burst
                // damage handed to Frenzy.
                Frenzy.addStacks(e, 5, sp,
                        a.getFloat("burst_damage", 14f));
            }
            level.m_8767_(gold, sp.m_20185_(), sp.m_20186_() + 2, sp.m_20189_(), 200, 7, 2, 7, 0.0);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11894_,
                    SoundSource.PLAYERS, 1.2f, 1.4f);
            return true;
        }
    }

    /** KINGDOM OF MIRRORS: for a while, an attacker's blow may miss entirely; otherwise part
     * of it is reflected back at the attacker. */
    public static final class KingdomOfMirrors implements Ascended.Third {
        /**
         * Buff key shared by ascend, which starts the buff, and onTakeDamage, which checks it.
         */
        private static final String KEY = "kingdom_of_mirrors";

        @Override
        public boolean ascend(ServerPlayer sp, SoulData data, AspectTuning.Ability a, AspectTuning t) {
            // The buff lasts duration ticks, 300 by default.
            Buffs.start(sp, KEY, a.getInt("duration", 300));
            sp.m_284548_().m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 1,
                    sp.m_20189_(), 60, 1.5, 1.0, 1.5, 0.05);
            sp.m_284548_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_276532_, SoundSource.PLAYERS, 2f, 0.8f);
            return true;
        }

        @Override
        public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount,
                                  AspectTuning t) {
            // Only hits whose m_7639_() is a living entity other than the caster are handled;
            // every other source passes through unchanged.
            if (Buffs.active(sp, KEY) && source.m_7639_() instanceof LivingEntity attacker
                    && attacker != sp) {
                // Players see through it more easily.
                float chance = t.fifth().getFloat("dodge_chance", 0.4f)
                        * (attacker instanceof Player ? 0.5f : 1f);
                // A roll below chance cancels the hit; with the default 0.4, a mob misses 40% of
                // the time and a player 20%.
                if (sp.m_217043_().m_188501_() < chance) {
                    sp.m_284548_().m_8767_(ParticleTypes.f_123810_, sp.m_20185_(),
                            sp.m_20186_() + 1, sp.m_20189_(), 10, 0.3, 0.5, 0.3, 0.05);
                    return 0f;
                }
                // On a non-dodged hit the attacker takes a share of the incoming amount from a
                // source built on the caster; for example, 10 incoming with reflect 0.5 sends 5
                // back.
                attacker.m_6469_(sp.m_269291_().m_269374_(sp),
                        amount * t.fifth().getFloat("reflect", 0.5f));
                sp.m_284548_().m_5594_(null, sp.m_20183_(),
                        SoundEvents.f_11985_, SoundSource.PLAYERS, 1f, 1.4f);
                return amount; // still takes the full blow
            }
            return amount;
        }
    }

    /** REAPER'S TOLL: strikes the looked-at target for a share of its max health (a smaller
     * share for bosses and players), heals you for part of it and grants essence. */
    public static final class ReapersToll implements Ascended.Third {
        @Override
        public boolean ascend(ServerPlayer sp, SoulData data, AspectTuning.Ability a, AspectTuning t) {
            // Without a looked-at entity within range the cast fails and nothing is spent.
            LivingEntity target = Targeting.lookTarget(sp, a.getFloat("range", 24f));
            if (target == null) return false;
            // Bosses, players and anything whose m_19880_() contains the nightmare-boss tag count
            // as mighty and take the smaller share.
            boolean mighty = target instanceof WorldBossEntity || target instanceof Player
                    || target.m_19880_().contains("shadowslave.nightmare_boss");
            float share = mighty ? a.getFloat("boss_share", 0.08f) : a.getFloat("share", 0.25f);
            // Damage is the share of the target's m_21233_(), floored at min_damage; a 200 value
            // at 0.25 gives 50, a mighty 200 at 0.08 gives 16, and 20 at 0.25 gives 5, raised to
            // 10.
            float dmg = Math.max(a.getFloat("min_damage", 10f), target.m_21233_() * share);
            Ascended.hit(sp, target, dmg);
            // Heals half the damage, capped at max_heal: 50 damage heals min(20, 25) = 20, and 10
            // damage heals 5.
            sp.m_5634_(Math.min(a.getFloat("max_heal", 20f), dmg * 0.5f));
            Abilities.giveEssence(sp, data, a.getFloat("essence", 30f));
            ServerLevel level = sp.m_284548_();
            level.m_8767_(ParticleTypes.f_123746_, target.m_20185_(), target.m_20186_() + 1,
                    target.m_20189_(), 40, 0.4, 0.8, 0.4, 0.05);
            level.m_8767_(ParticleTypes.f_123766_, target.m_20185_(), target.m_20186_() + 1,
                    target.m_20189_(), 3, 0.3, 0.3, 0.3, 0.0);
            // The particle line runs from the target back to the caster, drawn at chest height on
            // both ends.
            Ascended.line(level, target.m_20182_().m_82520_(0, 1, 0), sp.m_20182_().m_82520_(0, 1, 0),
                    ParticleTypes.f_123746_);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_12558_,
                    SoundSource.PLAYERS, 1.0f, 0.5f);
            return true;
        }
    }

    /** AFTERIMAGE: costs health; for a while you are fast, may dodge blows from attackers,
     * and periodically strike the nearest enemy. */
    public static final class Afterimage implements Ascended.Third {
        /**
         * Buff key that gates the periodic strikes in tick and the dodge in onTakeDamage.
         */
        private static final String KEY = "afterimage";

        @Override
        public boolean ascend(ServerPlayer sp, SoulData data, AspectTuning.Ability a, AspectTuning t) {
            float cost = a.getFloat("health_cost", 6f);
            // Health must exceed cost plus one; with the default 6, the caster needs more than 7,
            // so paying the cost leaves more than 1.
            if (sp.m_21223_() <= cost + 1f) return false;
            sp.m_21153_(sp.m_21223_() - cost);
            int ticks = a.getInt("duration", 200);
            Buffs.start(sp, KEY, ticks);
            // The effect lasts exactly as long as the buff, at amplifier 4.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ticks, 4, false, false, true));
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11886_,
                    SoundSource.PLAYERS, 0.8f, 2f);
            return true;
        }

        @Override
        public void tick(ServerPlayer sp, SoulData data, AspectTuning t) {
            if (!Buffs.active(sp, KEY)) return;
            ServerLevel level = sp.m_284548_();
            // Trail particles appear on even values of f_19797_, and strikes only on multiples of
            // 20.
            if (sp.f_19797_ % 2 == 0) {
                level.m_8767_(ParticleTypes.f_123796_, sp.m_20185_(), sp.m_20186_() + 0.8, sp.m_20189_(),
                        2, 0.2, 0.4, 0.2, 0);
            }
            if (sp.f_19797_ % 20 != 0) return;
            // Picks the enemy with the smallest m_20280_ to the caster within the radius; ties
            // keep whichever the stream meets first.
            LivingEntity nearest = Ascended.enemies(sp, sp.m_20182_(), t.fifth().getFloat("radius", 12f))
                    .stream().min(Comparator.comparingDouble(e -> e.m_20280_(sp)))
                    .orElse(null);
            if (nearest == null) return;
            Ascended.hit(sp, nearest, t.fifth().getFloat("damage", 8f));
            Ascended.line(level, sp.m_20182_().m_82520_(0, 1, 0), nearest.m_20182_().m_82520_(0, 1, 0),
                    ParticleTypes.f_123796_);
            level.m_8767_(ParticleTypes.f_123766_, nearest.m_20185_(), nearest.m_20186_() + 1, nearest.m_20189_(),
                    1, 0.0, 0.0, 0.0, 0.0);
        }

        @Override
        public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning t) {
            // Hits with a null m_7639_() are never dodged; any other source, living or not, may
            // be.
            if (!Buffs.active(sp, KEY) || source.m_7639_() == null) return amount;
            // Players see through the blur more easily.
            float chance = t.fifth().getFloat("dodge_chance", 0.5f)
                    * (source.m_7639_() instanceof Player ? 0.5f : 1f);
            if (sp.m_217043_().m_188501_() < chance) {
                sp.m_284548_().m_8767_(ParticleTypes.f_123796_, sp.m_20185_(), sp.m_20186_() + 1,
                        sp.m_20189_(), 10, 0.3, 0.5, 0.3, 0.02);
                return 0f;
            }
            return amount;
        }
    }

    /** BLOOD MOON: costs health; for a while, nearby enemies bleed and you heal for part of
     * the damage you deal. */
    public static final class BloodMoon implements Ascended.Third {
        /**
         * Buff key shared by tick and onDealDamage.
         */
        private static final String KEY = "blood_moon";
        /**
         * Dark red dust reused for the cast burst and the periodic aura.
         */
        private static final DustParticleOptions BLOOD = new DustParticleOptions(
                new Vector3f(0.7f, 0.02f, 0.05f), 1.6f);

        @Override
        public boolean ascend(ServerPlayer sp, SoulData data, AspectTuning.Ability a, AspectTuning t) {
            float cost = a.getFloat("health_cost", 8f);
            // Casting requires more health than cost plus one, 9 by default; otherwise the player
            // is told and nothing is spent.
            if (sp.m_21223_() <= cost + 1f) {
                Spell.whisper(sp, "ability.shadowslave.blood_lances.too_weak");
                return false;
            }
            sp.m_21153_(sp.m_21223_() - cost);
            Buffs.start(sp, KEY, a.getInt("duration", 400));
            sp.m_284548_().m_8767_(BLOOD, sp.m_20185_(), sp.m_20186_() + 2, sp.m_20189_(), 80, 2, 1, 2, 0.0);
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_215762_,
                    SoundSource.PLAYERS, 2f, 0.5f);
            return true;
        }

        @Override
        public void tick(ServerPlayer sp, SoulData data, AspectTuning t) {
            if (!Buffs.active(sp, KEY)) return;
            // Every 40 ticks of f_19797_, enemies in range get bleeding for 60 ticks at amplifier
            // 1; because 60 exceeds 40, the effect is renewed before it runs out while foes stay
            // near.
            if (sp.f_19797_ % 40 == 0) {
                for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(),
                        t.fifth().getFloat("radius", 12f))) {
                    e.m_147207_(new MobEffectInstance(ModEffects.BLEEDING.get(), 60, 1), sp);
                }
                sp.m_284548_().m_8767_(BLOOD, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                        20, 1.5, 0.8, 1.5, 0);
            }
        }

        @Override
        public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source,
                                  float amount, AspectTuning t) {
            if (Buffs.active(sp, KEY) && amount > 0f) {
                float heal = amount * t.fifth().getFloat("lifesteal", 0.5f);
                // Heals only when the stolen amount exceeds 1: with lifesteal 0.5, a 2-damage hit
                // heals nothing and a 4-damage hit heals 2.
                if (heal > 1f) sp.m_5634_(heal);
            }
            return amount;
        }
    }

    /** CATACLYSM: staggered waves of ruin around you, one per second. Even waves ignite,
     * odd waves freeze and slow. */
    public static final class Cataclysm implements Ascended.Third {
        /**
         * Maps a player's UUID to the f_19797_ value at cast; the waves are timed from it, and a
         * recast overwrites it and restarts the sequence.
         */
        private static final Map<UUID, Integer> STARTED = new HashMap<>();

        @Override
        public boolean ascend(ServerPlayer sp, SoulData data, AspectTuning.Ability a, AspectTuning t) {
            STARTED.put(sp.m_20148_(), sp.f_19797_);
            // The caster's effect runs 100 ticks, which is the span of the default five waves at
            // 20 ticks apart.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 100, 0, false, false));
            return true;
        }

        @Override
        public void tick(ServerPlayer sp, SoulData data, AspectTuning t) {
            Integer start = STARTED.get(sp.m_20148_());
            if (start == null) return;
            int age = sp.f_19797_ - start;
            // If f_19797_ has dropped below the recorded start, the sequence is abandoned.
            if (age < 0) { STARTED.remove(sp.m_20148_()); return; }
            int bursts = t.fifth().getInt("bursts", 5);
            // Waves fire only on exact multiples of 20 ticks after the cast, starting at age 0.
            if (age % 20 != 0) return;
            int n = age / 20;
            // With bursts 5, waves n = 0 to 4 fire at ages 0, 20, 40, 60 and 80, and the entry is
            // removed at age 100.
            if (n >= bursts) { STARTED.remove(sp.m_20148_()); return; }
            // Waves 0, 2 and 4 burn; waves 1 and 3 freeze and slow.
            boolean fire = (n % 2 == 0);
            ServerLevel level = sp.m_284548_();
            float r = t.fifth().getFloat("radius", 12f);
            for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), r)) {
                Ascended.hit(sp, e, t.fifth().getFloat("damage", 12f));
                if (fire) e.m_20254_(6);
                else { e.m_146917_(Math.max(e.m_146888_(), 200));
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 2), sp); }
            }
            Ascended.ring(level, sp.m_20182_().m_82520_(0, 0.5, 0), r,
                    fire ? ParticleTypes.f_123744_ : ParticleTypes.f_175821_, 72);
            level.m_8767_(fire ? ParticleTypes.f_123744_ : ParticleTypes.f_175821_,
                    sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 80, r / 2.0f, 1, r / 2.0f, 0.1);
            level.m_5594_(null, sp.m_20183_(),
                    fire ? SoundEvents.f_11705_ : SoundEvents.f_11983_,
                    SoundSource.PLAYERS, 1.5f, fire ? 0.6f : 0.4f);
        }

        /**
         * Drops an unfinished wave sequence when the player leaves.
         */
        @Override public void onLogout(ServerPlayer sp) { STARTED.remove(sp.m_20148_()); }
    }

    /** GRAND ARSENAL: for a while, blades circle you and every few ticks one strikes a nearby
     * foe; wielding a memory strengthens both the blades and your melee hits. */
    public static final class GrandArsenal implements Ascended.Third {
        /**
         * Buff key shared by tick, for the blades, and onMeleeHit, for the bonus.
         */
        private static final String KEY = "grand_arsenal";

        @Override
        public boolean ascend(ServerPlayer sp, SoulData data, AspectTuning.Ability a, AspectTuning t) {
            Buffs.start(sp, KEY, a.getInt("duration", 400));
            sp.m_284548_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_11887_, SoundSource.PLAYERS, 1.5f, 0.5f);
            sp.m_284548_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_12471_, SoundSource.PLAYERS, 1.2f, 0.6f);
            return true;
        }

        @Override
        public void tick(ServerPlayer sp, SoulData data, AspectTuning t) {
            if (!Buffs.active(sp, KEY)) return;
            ServerLevel level = sp.m_284548_();
            // The orbit advances 0.3 radians per tick of f_19797_.
            double spin = sp.f_19797_ * 0.3;
            // Eight blades orbiting the player.
            for (int i = 0; i < 8; i++) {
                // Eight blades spaced π/4 (45°) apart on a 2-block circle; the sin(2·ang) term
                // bobs each blade 0.2 blocks up and down.
                double ang = spin + i * Math.PI / 4.0;
                level.m_8767_(ParticleTypes.f_123808_, sp.m_20185_() + Math.cos(ang) * 2.0,
                        sp.m_20186_() + 1.1 + Math.sin(ang * 2.0) * 0.2, sp.m_20189_() + Math.sin(ang) * 2.0,
                        1, 0, 0, 0, 0);
            }
            // Blade strikes happen only every fourth tick.
            if (sp.f_19797_ % 4 != 0) return;
            List<LivingEntity> near = Ascended.enemies(sp, sp.m_20182_(),
                    t.fifth().getFloat("radius", 8f));
            if (near.isEmpty()) return;
            // Cycles through the enemy list: at f_19797_ 40 with three foes, the index is 10 % 3 =
            // 1; the rotation follows list order as returned by Ascended.enemies.
            LivingEntity e = near.get(sp.f_19797_ / 4 % near.size());
            // Holding a memory in the main hand raises blade damage by a quarter: 6 becomes 7.5.
            float dmg = t.fifth().getFloat("damage", 6f) * (MemoryDef.isMemory(sp.m_21205_()) ? 1.25f : 1f);
            Ascended.hit(sp, e, dmg);
            Ascended.line(level, sp.m_20182_().m_82520_(0, 1.2, 0),
                    e.m_20182_().m_82520_(0, e.m_20206_() / 2f, 0), ParticleTypes.f_123797_);
        }

        @Override
        public float onMeleeHit(ServerPlayer sp, LivingEntity target, float amount, AspectTuning t) {
            // Melee hits gain memory_bonus only while the buff is active and a memory is held; the
            // default 0.5 turns 10 into 15.
            return Buffs.active(sp, KEY) && MemoryDef.isMemory(sp.m_21205_())
                    ? amount * (1f + t.fifth().getFloat("memory_bonus", 0.5f)) : amount;
        }
    }

    /** SHADOW DOMINION: for a while, nearby foes are struck and blinded every second, and you
     * take less damage. */
    public static final class ShadowDominion implements Ascended.Third {
        /**
         * Buff key shared by tick and onTakeDamage.
         */
        private static final String KEY = "shadow_dominion";

        @Override
        public boolean ascend(ServerPlayer sp, SoulData data, AspectTuning.Ability a, AspectTuning t) {
            Buffs.start(sp, KEY, a.getInt("duration", 400));
            sp.m_284548_().m_8767_(ParticleTypes.f_123765_, sp.m_20185_(), sp.m_20186_() + 0.2,
                    sp.m_20189_(), 150, 6, 0.2, 6, 0.02);
            sp.m_284548_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_215769_, SoundSource.PLAYERS, 0.8f, 1.2f);
            return true;
        }

        @Override
        public void tick(ServerPlayer sp, SoulData data, AspectTuning t) {
            // Works once per 20 ticks of f_19797_ while the buff lasts.
            if (!Buffs.active(sp, KEY) || sp.f_19797_ % 20 != 0) return;
            ServerLevel level = sp.m_284548_();
            for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(),
                    t.fifth().getFloat("radius", 16f))) {
                Ascended.hit(sp, e, t.fifth().getFloat("damage", 5f));
                // The blindness lasts 40 ticks and is renewed every 20, so it stays on while foes
                // remain in range.
                e.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 40, 0), sp);
                // Stacks four particle puffs up each target at 0.4-block steps, from its base to
                // 1.2 blocks up.
                for (int y = 0; y < 4; y++) {
                    level.m_8767_(ParticleTypes.f_123765_, e.m_20185_(), e.m_20186_() + y * 0.4,
                            e.m_20189_(), 3, 0.2, 0.1, 0.2, 0);
                }
            }
        }

        @Override
        public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount,
                                  AspectTuning t) {
            // Cuts every incoming hit while active, whatever its source: with the default 0.4, 10
            // damage becomes 6.
            return Buffs.active(sp, KEY)
                    ? amount * (1f - t.fifth().getFloat("damage_reduction", 0.4f)) : amount;
        }
    }

    /** SUPERNOVA: an instant outburst that sears enemies and aids the party around you
     * (allies fully healed, everyone cleansed and regenerating) — paid for in your own health. */
    public static final class Supernova implements Ascended.Third {
        @Override
        public boolean ascend(ServerPlayer sp, SoulData data, AspectTuning.Ability a, AspectTuning t) {
            float cost = a.getFloat("health_cost", 10f);
            // Requires health above cost plus one, 11 by default, before anything happens.
            if (sp.m_21223_() <= cost + 1f) return false;
            // Reset immediately before the caster pays the cost through a damage source of their
            // own.
            sp.f_19802_ = 0;
            sp.m_6469_(sp.m_269291_().m_269425_(), cost);
            ServerLevel level = sp.m_284548_();
            float r = a.getFloat("radius", 16f);
            for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), r)) {
                float dmg = a.getFloat("damage", 30f);
                // Targets whose m_6336_() equals MobType.f_21641_ take damage times undead_bonus:
                // 30 becomes 45.
                if (e.m_6336_() == MobType.f_21641_) {
                    dmg *= a.getFloat("undead_bonus", 1.5f);
                }
                Ascended.hit(sp, e, dmg);
                e.m_20254_(8);
            }
            // The caster appears in the party loop too, but is excluded from the full heal; every
            // party member is still cleansed and given the 200-tick effect.
            for (ServerPlayer p : Ascended.party(sp, r)) {
                if (p != sp) p.m_21153_(p.m_21233_());
                // Only effects whose m_19486_() is false are removed; they are collected into a
                // list first so removal does not happen while the effect collection is being
                // streamed.
                p.m_21220_().stream()
                        .filter(i -> !i.m_19544_().m_19486_())
                        .map(MobEffectInstance::m_19544_)
                        .toList().forEach(p::m_21195_);
                p.m_147207_(new MobEffectInstance(MobEffects.f_19605_, 200, 1), sp);
            }
            level.m_8767_(ParticleTypes.f_123747_, sp.m_20185_(), sp.m_20186_() + 1,
                    sp.m_20189_(), 3, 0, 0, 0, 0);
            level.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                    300, r / 2.0f, 2, r / 2.0f, 0.3);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_,
                    SoundSource.PLAYERS, 2f, 1.8f);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11913_,
                    SoundSource.PLAYERS, 1.5f, 1.4f);
            return true;
        }
    }

    /** NIGHT ABSOLUTE: for a while you are invisible, nearby foes are shrouded in darkness
     * and blinded, and your damage rises. */
    public static final class NightAbsolute implements Ascended.Third {
        /**
         * Buff key shared by tick and onDealDamage.
         */
        private static final String KEY = "night_absolute";

        @Override
        public boolean ascend(ServerPlayer sp, SoulData data, AspectTuning.Ability a, AspectTuning t) {
            int ticks = a.getInt("duration", 300);
            Buffs.start(sp, KEY, ticks);
            // The caster's effect lasts exactly as long as the buff.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19609_, ticks, 0,
                    false, false, true));
            sp.m_284548_().m_8767_(ParticleTypes.f_123765_, sp.m_20185_(),
                    sp.m_20186_() + 1, sp.m_20189_(), 80, 1.5, 1, 1.5, 0.05);
            sp.m_284548_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_215772_, SoundSource.PLAYERS, 1f, 0.5f);
            return true;
        }

        @Override
        public void tick(ServerPlayer sp, SoulData data, AspectTuning t) {
            if (!Buffs.active(sp, KEY) || sp.f_19797_ % 20 != 0) return;
            for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(),
                    t.fifth().getFloat("radius", 16f))) {
                // Every 20 ticks, foes in range get darkness for 40 ticks and blindness for 30, so
                // both are renewed before they expire.
                e.m_147207_(new MobEffectInstance(MobEffects.f_216964_, 40, 0), sp);
                e.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 30, 0), sp);
            }
        }

        @Override
        public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source,
                                  float amount, AspectTuning t) {
            // Raises all damage dealt while active: with the default 0.6, 10 becomes 16.
            return Buffs.active(sp, KEY)
                    ? amount * (1f + t.fifth().getFloat("damage_bonus", 0.6f)) : amount;
        }
    }

    /** OATHBOUND JUDGMENT: strikes nearby foes for damage that grows with what you recently
     * blocked with a shield, then clears that record. */
    public static final class OathboundJudgment implements Ascended.Third {
        /**
         * One blocked hit: the game-time tick it happened and the amount blocked.
         */
        private record Block(long at, float amount) {}
        /**
         * Per-player history of blocked hits in arrival order; onShieldBlock appends, stored trims
         * old entries, and ascend or onLogout clears it.
         */
        private static final Map<UUID, Deque<Block>> BLOCKED =
                new HashMap<>();

        @Override
        public boolean ascend(ServerPlayer sp, SoulData data, AspectTuning.Ability a, AspectTuning t) {
            // Only blocks from the last memory_ticks game ticks count towards the stored amount.
            float stored = stored(sp, a.getInt("memory_ticks", 600));
            // Damage is the base plus a share of the blocked amount, capped: 40 stored gives 10 +
            // 20 = 30, while 120 stored gives 70, capped to 60.
            float dmg = Math.min(a.getFloat("max_damage", 60f),
                    a.getFloat("damage", 10f) + stored * a.getFloat("blocked_share", 0.5f));
            ServerLevel level = sp.m_284548_();
            List<LivingEntity> near = Ascended.enemies(sp, sp.m_20182_(),
                    a.getFloat("radius", 10f));
            for (LivingEntity e : near) {
                Ascended.hit(sp, e, dmg);
                e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 9), sp);
                e.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 60, 2), sp);
            }
            // The history is cleared even when no enemy was in range, so stored blocks are spent
            // by every cast.
            BLOCKED.remove(sp.m_20148_());
            level.m_8767_(ParticleTypes.f_123797_, sp.m_20185_(), sp.m_20186_() + 0.5,
                    sp.m_20189_(), 120, 4, 0.3, 4, 0.3);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11668_,
                    SoundSource.PLAYERS, 2f, 0.4f);
            // Reports the damage truncated to a whole number.
            Spell.whisper(sp, "ability.shadowslave.oathbound_judgment.dealt", (int) dmg);
            return true;
        }

        /** Sum of the damage blocked within the last {@code window} game ticks. */
        private static float stored(ServerPlayer sp, int window) {
            // With no history yet, the stored amount is zero.
            Deque<Block> d = BLOCKED.get(sp.m_20148_());
            if (d == null) return 0f;
            // Since entries are appended at the current game time, the deque is ordered oldest
            // first, so trimming from the front can stop at the first recent entry; at time 5000
            // with a window of 600, blocks before 4400 are dropped.
            long now = sp.m_284548_().m_46467_();
            while (!d.isEmpty() && d.peekFirst().at() < now - window) d.removeFirst();
            float sum = 0f;
            for (Block b : d) sum += b.amount();
            return sum;
        }

        @Override
        public void onShieldBlock(ServerPlayer sp, DamageSource source, float blocked,
                                  AspectTuning t) {
            // Zero or negative blocks are not recorded.
            if (blocked > 0f) {
                BLOCKED.computeIfAbsent(sp.m_20148_(), k -> new ArrayDeque<>())
                        .addLast(new Block(sp.m_284548_().m_46467_(), blocked));
            }
        }

        /**
         * Forgets a player's blocked-hit history when they leave.
         */
        @Override public void onLogout(ServerPlayer sp) { BLOCKED.remove(sp.m_20148_()); }
    }

    /** PRIMAL AVATAR: strength, speed, regeneration and resistance all at once, plus
     * empowered echoes for the same span. */
    public static final class PrimalAvatar implements Ascended.Third {
        @Override
        public boolean ascend(ServerPlayer sp, SoulData data, AspectTuning.Ability a, AspectTuning t) {
            // All four effects and the echo empowerment share this one duration.
            int ticks = a.getInt("duration", 400);
            // Two effects at amplifier 1 and two at 0, each attributed to the caster.
            sp.m_147207_(new MobEffectInstance(MobEffects.f_19600_, ticks, 1), sp);
            sp.m_147207_(new MobEffectInstance(MobEffects.f_19596_, ticks, 1), sp);
            sp.m_147207_(new MobEffectInstance(MobEffects.f_19605_, ticks, 0), sp);
            sp.m_147207_(new MobEffectInstance(MobEffects.f_19606_, ticks, 0), sp);
            Echoes.empower(sp, ticks);
            sp.m_284548_().m_8767_(ParticleTypes.f_123792_, sp.m_20185_(),
                    sp.m_20186_() + 1.5, sp.m_20189_(), 10, 0.5, 0.5, 0.5, 0);
            sp.m_284548_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_12363_, SoundSource.PLAYERS, 1.2f, 0.8f);
            sp.m_284548_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_12620_, SoundSource.PLAYERS, 1.5f, 0.6f);
            return true;
        }
    }

    /** Where the player aims: the looked-at entity, else the block face in front of the
     * looked-at block, else a point ahead on the horizontal plane at half the range. */
    static Vec3 aim(ServerPlayer sp, double range) {
        // A looked-at entity wins, and its position is used as the point.
        LivingEntity target = Targeting.lookTarget(sp, range);
        if (target != null) return target.m_20182_();
        BlockHitResult hit = Targeting.lookBlock(sp, range, ClipContext.Fluid.NONE);
        // Takes the block adjacent to the hit face, so the point sits in the open space in front
        // of the surface rather than inside the block.
        if (hit != null) return Vec3.m_82539_(hit.m_82425_().m_121945_(hit.m_82434_()));
        // Flattens the look vector by zeroing its y part, normalises it and scales it to half the
        // range: with range 32, the point lies 16 blocks ahead at the player's height.
        return sp.m_20182_().m_82549_(sp.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(range / 2.0));
    }
}
