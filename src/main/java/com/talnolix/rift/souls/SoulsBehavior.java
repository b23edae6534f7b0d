/*
 * Implements the five Souls aspects for a player: five active abilities per aspect, plus passive
 * bonuses and flaws that run on damage, melee hits, kills and a once-per-second tick. The enum
 * value given to the constructor picks the branch that every hook follows. use passes the slot to
 * one private method per aspect, and each of those switches on slots 0 to 4; any other slot
 * returns false. Ability values come from AspectTuning.Ability, and flaw values come from
 * tuning.flaw(). Each key has an inline default. MonarchBehavior's shared helpers do the
 * targeting, trails, rings and sounds.
 */
package com.talnolix.rift.souls;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.rift.monarch.MonarchBehavior;
import com.talnolix.soul.SoulData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Abilities, passive bonuses and flaws for the five Souls aspects.
 */
public final class SoulsBehavior implements AspectBehavior {

    /**
     * The fixed aspect for this instance. Each hook below branches on it, so one instance only
     * ever acts as one aspect.
     */
    private final Souls souls;

    public SoulsBehavior(Souls souls) {
        this.souls = souls;
    }

    @Override
    public boolean use(ServerPlayer p, SoulData soul, int slot, AspectTuning.Ability ab, AspectTuning tuning) {
        // This is a switch expression over the enum with no default, so a new Souls constant will
        // not compile until it gets a case here. The boolean is passed straight back from the
        // aspect method: true when the ability took effect, false when the slot is unknown or
        // there was nothing to act on.
        return switch (souls) {
            case ABYSSWALKER -> abyss(p, slot, ab);
            case DRAGONSLAYER -> lightning(p, slot, ab);
            case CRYSTAL_SORCERER -> crystal(p, slot, ab);
            case FIRST_OF_THE_DEAD -> death(p, slot, ab);
            case LORD_OF_CINDER -> cinder(p, slot, ab);
        };
    }

    // talent 1: abysswalker
    private boolean abyss(ServerPlayer p, int slot, AspectTuning.Ability ab) {
        // The level is used only for server-side particles and sounds. Damage and effects go
        // through the entities themselves.
        ServerLevel level = p.m_284548_();
        switch (slot) {
            case 0 -> {
                // dash forward, hitting enemies in front
                Vec3 look = p.m_20154_();
                // The vertical part of the look is dropped and the rest is normalized, so the dash
                // speed does not depend on pitch. The upward push is a fixed 0.2 instead.
                Vec3 dir = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
                float power = ab.getFloat("power", 1.9f);
                p.m_20334_(dir.f_82479_ * power, 0.2, dir.f_82481_ * power);
                // The same flag is set after every velocity change in this file, both on the
                // player and on pushed enemies.
                p.f_19864_ = true;
                p.f_19789_ = 0;
                boolean any = false;
                // Slot 0 always returns true, even when no enemy is in reach. The dash itself is
                // the effect, and the hit check only decides who takes damage.
                for (LivingEntity e : MonarchBehavior.enemies(p, ab.getFloat("reach", 6f))) {
                    Vec3 to = e.m_20182_().m_82546_(p.m_20182_());
                    // Enemies at the player's own position are skipped first, so a near-zero
                    // vector is never normalized. The second test keeps only targets in front: the
                    // normalized offset must score at least 0.3 against the flat dash direction.
                    // The offset runs feet to feet here, while slots 3 and 0 of cinder measure
                    // from the eye to the target's mid-height.
                    if (to.m_82556_() < 1.0E-4 || to.m_82541_().m_82526_(dir) < 0.3) continue;
                    // Slot 0 here and cinder's slot 0 build their damage source with the
                    // one-argument call. Every other damaging ability uses the two-argument form
                    // with the player given twice.
                    e.m_6469_(p.m_269291_().m_269075_(p), ab.getFloat("damage", 12f));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 80, 0)); // darkness
                    any = true;
                }
                level.m_8767_(ParticleTypes.f_123765_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 25, 0.5, 0.5, 0.5, 0.1);
                MonarchBehavior.sound(level, p, SoundEvents.f_12232_, 1.2f, 0.6f);
                return true;
            }
            case 1 -> { // tidal ward: resistance + absorption, but slowed
                // All three effects share one duration. Amplifiers count from zero, so the default
                // resistance_level 2 means level III, while the slow is fixed at level I. The
                // trailing false, false, true arguments mark the effect as not ambient, hide its
                // particles and keep its icon.
                int dur = ab.getInt("duration", 120);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur, ab.getInt("resistance_level", 2), false, false, true));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, dur, ab.getInt("absorption_level", 2), false, false, true));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, dur, 0, false, false, true));
                level.m_8767_(ParticleTypes.f_123797_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 30, 0.6, 0.8, 0.6, 0.1);
                MonarchBehavior.sound(level, p, SoundEvents.f_12346_, 1.3f, 0.6f);
                return true;
            }
            case 2 -> { // abyssal aegis: regen + strength
                // The strength level is fixed at 0 and only regen is tunable. Both effects last
                // for the same duration.
                int dur = ab.getInt("duration", 160);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, dur, ab.getInt("regen_level", 1), false, false, true));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, dur, 0, false, false, true));
                level.m_8767_(ParticleTypes.f_123745_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 40, 0.5, 0.9, 0.5, 0.05);
                MonarchBehavior.sound(level, p, SoundEvents.f_12620_, 1.3f, 0.7f);
                return true;
            }
            case 3 -> { // strike enemies in a cone ahead, wither them and pull them in
                Vec3 look = p.m_20154_();
                float reach = ab.getFloat("reach", 8f);
                boolean any = false;
                for (LivingEntity e : MonarchBehavior.enemies(p, reach)) {
                    // Half of m_20206_ is added to the target's y before subtracting the player's
                    // eye position, so the offset points at the target's middle rather than its
                    // feet.
                    Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0).m_82546_(p.m_146892_());
                    // The cone is slightly narrower than the dash's: 0.35 here against 0.3. The
                    // test uses the full look vector, pitch included, so looking up or down moves
                    // the cone too.
                    if (to.m_82556_() < 1.0E-4 || to.m_82541_().m_82526_(look) < 0.35) continue;
                    e.m_6469_(p.m_269291_().m_269075_(p), ab.getFloat("damage", 24f));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19615_, ab.getInt("wither_ticks", 100), 1));
                    // Knockback moves targets opposite the given vector, so passing the look
                    // direction pulls them toward the player rather than pushing them away.
                    e.m_147240_(1.2, look.f_82479_, look.f_82481_);
                    any = true;
                }
                // With no one in the cone, the method returns before any particles or sound. A
                // miss plays nothing.
                if (!any) return false;
                // The burst is placed 3 blocks out along the look vector from the eye, roughly
                // where the cone's targets stand.
                Vec3 at = p.m_146892_().m_82549_(look.m_82490_(3));
                level.m_8767_(ParticleTypes.f_123766_, at.f_82479_, at.f_82480_, at.f_82481_, 6, 1.5, 0.5, 1.5, 0);
                level.m_8767_(ParticleTypes.f_123765_, at.f_82479_, at.f_82480_, at.f_82481_, 40, 1.5, 0.6, 1.5, 0.05);
                MonarchBehavior.sound(level, p, SoundEvents.f_12317_, 1.5f, 0.5f);
                return true;
            }
            case 4 -> { // leviathan bloom
                float r = ab.getFloat("radius", 10f);
                List<LivingEntity> hit = MonarchBehavior.enemies(p, r);
                // The list is checked before anything happens, so an empty area returns false and
                // the player gets no lift.
                if (hit.isEmpty()) return false;
                for (LivingEntity e : hit) {
                    e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 40f));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 160, 0));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 120, 1));
                    // Here the vertical boost is added to each target's current velocity rather
                    // than replacing it. The player gets a 0.9 boost of its own just after the
                    // loop.
                    e.m_20256_(e.m_20184_().m_82520_(0, 0.8, 0));
                    e.f_19864_ = true;
                }
                p.m_20256_(p.m_20184_().m_82520_(0, 0.9, 0));
                p.f_19864_ = true;
                MonarchBehavior.ring(level, p, ParticleTypes.f_123765_, r);
                level.m_8767_(ParticleTypes.f_123746_, p.m_20185_(), p.m_20186_() + 0.5, p.m_20189_(), 120, r / 3, 0.5, r / 3, 0.15);
                MonarchBehavior.sound(level, p, SoundEvents.f_215771_, 1.4f, 0.5f);
                return true;
            }
            default -> { return false; }
        }
    }

    // talent 2: lightning
    private boolean lightning(ServerPlayer p, int slot, AspectTuning.Ability ab) {
        ServerLevel level = p.m_284548_();
        switch (slot) {
            case 0 -> { // chain lightning
                // Returns false when nothing lies along the aim within range. The trail, damage
                // and arcs below all need a primary target.
                LivingEntity t = MonarchBehavior.lookTarget(p, ab.getFloat("range", 28f));
                if (t == null) return false;
                MonarchBehavior.trail(level, p, t, ParticleTypes.f_175830_);
                t.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 14f));
                int arcs = ab.getInt("arcs", 3);
                // Each pass decrements arcs after checking it. With arcs = 3 the checks see 3, 2
                // and 1 and hit three neighbours, then see 0 and stop. Zero or a negative value
                // hits none. Which neighbours come first depends on the order nearbyEnemies
                // returns.
                for (LivingEntity n : MonarchBehavior.nearbyEnemies(p, t, ab.getFloat("arc_range", 6f))) {
                    if (arcs-- <= 0) break;
                    MonarchBehavior.trail(level, t, n, ParticleTypes.f_175830_);
                    n.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("arc_damage", 8f));
                }
                // The sound plays at the primary target, not at the caster.
                MonarchBehavior.sound(level, t, SoundEvents.f_12089_, 1.0f, 1.6f);
                return true;
            }
            case 1 -> { // volt leap forward, slowing enemies around
                Vec3 look = p.m_20154_();
                Vec3 dir = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
                // The leap speeds are fixed, 1.6 horizontal and 0.8 up, and not read from tuning.
                // The enemy radius is measured from where the player stands when the leap starts,
                // because setting velocity does not move the player within this call.
                p.m_20334_(dir.f_82479_ * 1.6, 0.8, dir.f_82481_ * 1.6);
                p.f_19864_ = true;
                p.f_19789_ = 0;
                for (LivingEntity e : MonarchBehavior.enemies(p, ab.getFloat("radius", 7f))) {
                    e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 8f));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
                }
                level.m_8767_(ParticleTypes.f_175830_, p.m_20185_(), p.m_20186_() + 0.3, p.m_20189_(), 60, 0.8, 0.3, 0.8, 0.3);
                MonarchBehavior.sound(level, p, SoundEvents.f_12521_, 1.0f, 1.4f);
                return true;
            }
            case 2 -> { // thunderflow: speed + resistance + haste
                int dur = ab.getInt("duration", 200);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, dur, 1, false, false, true));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur, 0, false, false, true));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19598_, dur, 1, false, false, true));
                level.m_8767_(ParticleTypes.f_175830_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 50, 0.5, 0.9, 0.5, 0.3);
                MonarchBehavior.sound(level, p, SoundEvents.f_11739_, 1.2f, 1.5f);
                return true;
            }
            case 3 -> { // thunder burst: extra damage to big foes + weakness
                float r = ab.getFloat("radius", 7f);
                List<LivingEntity> hit = MonarchBehavior.enemies(p, r);
                if (hit.isEmpty()) return false;
                for (LivingEntity e : hit) {
                    float dmg = ab.getFloat("damage", 20f);
                    // The base damage is read again for each target, so one big foe's multiplier
                    // never carries over to the next. Example: with the defaults, a target whose
                    // m_21233_ is 200 reaches the 100 threshold and takes 20 × 1.5 = 30. A target
                    // at 80 takes 20.
                    if (e.m_21233_() >= ab.getFloat("big_health", 100f)) dmg *= ab.getFloat("big_multiplier", 1.5f);
                    e.m_6469_(p.m_269291_().m_269104_(p, p), dmg);
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, 1));
                }
                MonarchBehavior.ring(level, p, ParticleTypes.f_175830_, r);
                MonarchBehavior.sound(level, p, SoundEvents.f_12089_, 1.2f, 1.0f);
                return true;
            }
            case 4 -> { // lightning storm: visual bolts on the nearest enemies
                float r = ab.getFloat("radius", 18f);
                // The result is copied into a new list so it can be sorted without touching the
                // list the helper returned.
                List<LivingEntity> hit = new ArrayList<>(MonarchBehavior.enemies(p, r));
                if (hit.isEmpty()) return false;
                // Targets are sorted by their m_20280_ value against the player, so the first
                // strikes slots go to the closest entries.
                hit.sort(Comparator.comparingDouble(e -> e.m_20280_(p)));
                // Capped by the number of enemies found: 6 strikes with 4 enemies gives 4.
                int strikes = Math.min(ab.getInt("strikes", 6), hit.size());
                for (int i = 0; i < strikes; i++) {
                    LivingEntity e = hit.get(i);
                    // The bolt only adds the visual. Damage and slowness below apply even when
                    // creating the bolt returns null.
                    LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
                    if (bolt != null) {
                        bolt.m_6027_(e.m_20185_(), e.m_20186_(), e.m_20189_());
                        bolt.m_20874_(true);
                        level.m_7967_(bolt);
                    }
                    e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 30f));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2));
                }
                return true;
            }
            default -> { return false; }
        }
    }

    // talent 3: crystal
    private boolean crystal(ServerPlayer p, int slot, AspectTuning.Ability ab) {
        ServerLevel level = p.m_284548_();
        switch (slot) {
            case 0 -> { // glass shard: ranged hurt + slow
                LivingEntity t = MonarchBehavior.lookTarget(p, ab.getFloat("range", 24f));
                if (t == null) return false;
                MonarchBehavior.trail(level, p, t, ParticleTypes.f_123810_);
                t.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 14f));
                t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
                MonarchBehavior.sound(level, t, SoundEvents.f_144242_, 1.2f, 1.4f);
                return true;
            }
            case 1 -> { // shard lash: beam + glowing
                Vec3 look = p.m_20154_();
                Vec3 start = p.m_146892_();
                float len = ab.getFloat("length", 18f);
                // The box spans from the eye to len blocks along the look and is widened by width
                // on every side. Because it is axis-aligned, a diagonal beam covers far more than
                // a thin line: looking 45° sideways with length 18, the box is about 12.7 by 12.7
                // blocks across plus 1.5 on each side. Any enemy inside that box is hit.
                AABB box = new AABB(start, start.m_82549_(look.m_82490_(len))).m_82400_(ab.getFloat("width", 1.5f));
                boolean any = false;
                for (LivingEntity e : p.m_9236_().m_6443_(LivingEntity.class, box, x -> MonarchBehavior.isEnemy(p, x))) {
                    e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 12f));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 120, 0, false, false, false));
                    any = true;
                }
                // One particle puff is drawn per whole block; (int) cuts 18.9 down to 18. The line
                // is drawn before the hit check, so a miss still shows the beam but returns false.
                for (int i = 1; i <= (int) len; i++) {
                    Vec3 at = start.m_82549_(look.m_82490_(i));
                    level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ - 0.3, at.f_82481_, 2, 0.1, 0.1, 0.1, 0);
                }
                if (!any) return false;
                MonarchBehavior.sound(level, p, SoundEvents.f_144050_, 1.4f, 0.8f);
                return true;
            }
            case 2 -> { // diamond hide: absorption + resistance
                int dur = ab.getInt("duration", 240);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, dur, ab.getInt("absorption_level", 3), false, false, true));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur, 0, false, false, true));
                level.m_8767_(ParticleTypes.f_123810_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 50, 0.6, 0.9, 0.6, 0.05);
                MonarchBehavior.sound(level, p, SoundEvents.f_144243_, 1.5f, 0.7f);
                return true;
            }
            case 3 -> { // crystal crush: hurt + heal
                float r = ab.getFloat("radius", 10f);
                List<LivingEntity> hit = MonarchBehavior.enemies(p, r);
                if (hit.isEmpty()) return false;
                // drained adds up the configured damage, not the health each target actually lost.
                // The heal is therefore the same whether or not the hits landed in full.
                float drained = 0f;
                for (LivingEntity e : hit) {
                    float d = ab.getFloat("damage", 4f);
                    e.m_6469_(p.m_269291_().m_269104_(p, p), d);
                    drained += d;
                    MonarchBehavior.trail(level, e, p, ParticleTypes.f_123746_);
                }
                // The heal is drained × heal_ratio, capped at max_heal. Example with defaults: 5
                // enemies × 4 = 20 drained, 20 × 0.5 = 10, and min(12, 10) heals 10. With 7
                // enemies, 14 is capped to 12.
                p.m_5634_(Math.min(ab.getFloat("max_heal", 12f), drained * ab.getFloat("heal_ratio", 0.5f)));
                MonarchBehavior.sound(level, p, SoundEvents.f_12404_, 1.4f, 0.8f);
                return true;
            }
            case 4 -> { // shatter nova: hurt + slow + weaken
                float r = ab.getFloat("radius", 14f);
                List<LivingEntity> hit = MonarchBehavior.enemies(p, r);
                if (hit.isEmpty()) return false;
                // One duration covers both the slow and the weakness on every target.
                int dur = ab.getInt("effect_ticks", 160);
                for (LivingEntity e : hit) {
                    e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 28f));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, dur, 1));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, dur, 0));
                    // A block-particle burst is spawned above each struck target, in addition to
                    // the ring around the player after the loop.
                    level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152490_.m_49966_()),
                            e.m_20185_(), e.m_20186_() + 2, e.m_20189_(), 40, 0.4, 1.0, 0.4, 0.1);
                }
                MonarchBehavior.ring(level, p, ParticleTypes.f_123810_, r);
                MonarchBehavior.sound(level, p, SoundEvents.f_144050_, 1.8f, 0.5f);
                return true;
            }
            default -> { return false; }
        }
    }

    // talent 4: death influence
    private boolean death(ServerPlayer p, int slot, AspectTuning.Ability ab) {
        ServerLevel level = p.m_284548_();
        switch (slot) {
            case 0 -> { // deathly beam: hurt + wither + slow
                Vec3 look = p.m_20154_();
                Vec3 start = p.m_146892_();
                float len = ab.getFloat("length", 14f);
                // This is the same axis-aligned beam box as crystal's shard lash, with a shorter
                // default length and a wider default width. A diagonal look therefore catches
                // enemies well off the center line.
                AABB box = new AABB(start, start.m_82549_(look.m_82490_(len))).m_82400_(ab.getFloat("width", 2f));
                boolean any = false;
                for (LivingEntity e : p.m_9236_().m_6443_(LivingEntity.class, box, x -> MonarchBehavior.isEnemy(p, x))) {
                    e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 10f));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19615_, ab.getInt("wither_ticks", 100), 0));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
                    any = true;
                }
                // Two particle kinds are drawn per whole block, sitting 0.5 below the eye line. As
                // with shard lash, they show even when nothing was hit.
                for (int i = 1; i <= (int) len; i++) {
                    Vec3 at = start.m_82549_(look.m_82490_(i));
                    level.m_8767_(ParticleTypes.f_123746_, at.f_82479_, at.f_82480_ - 0.5, at.f_82481_, 3, 0.4, 0.2, 0.4, 0.02);
                    level.m_8767_(ParticleTypes.f_123762_, at.f_82479_, at.f_82480_ - 0.5, at.f_82481_, 2, 0.3, 0.2, 0.3, 0.01);
                }
                if (!any) return false;
                MonarchBehavior.sound(level, p, SoundEvents.f_12558_, 1.2f, 0.6f);
                return true;
            }
            case 1 -> { // blight: wither + poison + weakness
                float r = ab.getFloat("radius", 8f);
                List<LivingEntity> hit = MonarchBehavior.enemies(p, r);
                // Blight deals no direct damage; it only applies effects. It still returns false
                // when no enemy is in range.
                if (hit.isEmpty()) return false;
                for (LivingEntity e : hit) {
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19615_, ab.getInt("wither_ticks", 120), 1));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 0));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, 0));
                }
                // The particle spread is half the radius on each horizontal axis, so the cloud
                // covers about the whole area.
                level.m_8767_(ParticleTypes.f_123746_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 120, r / 2, 1.0, r / 2, 0.03);
                MonarchBehavior.sound(level, p, SoundEvents.f_12554_, 1.4f, 0.5f);
                return true;
            }
            case 2 -> { // grave aura: resistance + absorption
                int dur = ab.getInt("duration", 200);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur, 1, false, false, true));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, dur, 1, false, false, true));
                level.m_8767_(ParticleTypes.f_123783_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 60, 0.6, 0.9, 0.6, 0.05);
                MonarchBehavior.sound(level, p, SoundEvents.f_12423_, 1.4f, 0.5f);
                return true;
            }
            case 3 -> { // grave grip: hurt + hold in place + wither
                float r = ab.getFloat("radius", 10f);
                List<LivingEntity> hit = MonarchBehavior.enemies(p, r);
                if (hit.isEmpty()) return false;
                for (LivingEntity e : hit) {
                    e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 12f));
                    // Amplifier 9 makes this level X slowness for hold_ticks, which is meant to
                    // pin targets in place. The wither that follows has a fixed duration of 80
                    // ticks.
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ab.getInt("hold_ticks", 60), 9));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 80, 0));
                    level.m_8767_(ParticleTypes.f_123746_, e.m_20185_(), e.m_20186_() + 0.2, e.m_20189_(), 30, 0.3, 0.1, 0.3, 0.05);
                }
                MonarchBehavior.sound(level, p, SoundEvents.f_12381_, 1.4f, 0.5f);
                return true;
            }
            case 4 -> { // dark blossom: hurt + big wither + slow + small heal
                float r = ab.getFloat("radius", 16f);
                List<LivingEntity> hit = MonarchBehavior.enemies(p, r);
                if (hit.isEmpty()) return false;
                for (LivingEntity e : hit) {
                    e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 35f));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 160, 2));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 160, 1));
                }
                // The heal is 2 per enemy hit, capped at max_heal. 3 enemies heal 6, and 5 enemies
                // would give 10 but are capped to 8.
                p.m_5634_(Math.min(ab.getFloat("max_heal", 8f), hit.size() * 2f));
                MonarchBehavior.ring(level, p, ParticleTypes.f_123746_, r);
                level.m_8767_(ParticleTypes.f_123765_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 200, r / 3, 1.5, r / 3, 0.1);
                MonarchBehavior.sound(level, p, SoundEvents.f_12563_, 1.0f, 0.5f);
                return true;
            }
            default -> { return false; }
        }
    }

    // talent 5: cinder
    private boolean cinder(ServerPlayer p, int slot, AspectTuning.Ability ab) {
        ServerLevel level = p.m_284548_();
        switch (slot) {
            case 0 -> { // firestrike: swing of fire
                Vec3 look = p.m_20154_();
                float reach = ab.getFloat("reach", 7f);
                boolean any = false;
                for (LivingEntity e : MonarchBehavior.enemies(p, reach)) {
                    Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0).m_82546_(p.m_146892_());
                    // This cone is the narrowest of the file's cone tests at 0.4. As in abyss slot
                    // 3, it uses the full look vector from the eye toward the target's mid-height.
                    if (to.m_82556_() < 1.0E-4 || to.m_82541_().m_82526_(look) < 0.4) continue;
                    e.m_6469_(p.m_269291_().m_269075_(p), ab.getFloat("damage", 14f));
                    // Ignition uses whole seconds from fire_seconds, default 4, rather than ticks.
                    e.m_20254_(ab.getInt("fire_seconds", 4));
                    any = true;
                }
                if (!any) return false;
                Vec3 at = p.m_146892_().m_82549_(look.m_82490_(3));
                level.m_8767_(ParticleTypes.f_123766_, at.f_82479_, at.f_82480_, at.f_82481_, 5, 1.2, 0.4, 1.2, 0);
                level.m_8767_(ParticleTypes.f_123744_, at.f_82479_, at.f_82480_, at.f_82481_, 40, 1.4, 0.5, 1.4, 0.05);
                MonarchBehavior.sound(level, p, SoundEvents.f_12317_, 1.3f, 0.7f);
                return true;
            }
            case 1 -> { // ember veil: heal + fire resistance + burn and push back enemies
                // The heal and fire resistance apply even with no enemies nearby, and the method
                // returns true in either case.
                p.m_5634_(ab.getFloat("heal", 8f));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 200, 0, false, false, true));
                float r = ab.getFloat("radius", 5f);
                for (LivingEntity e : MonarchBehavior.enemies(p, r)) {
                    e.m_20254_(ab.getInt("fire_seconds", 4));
                    // The y part of the offset is multiplied by 0 before normalizing, so the push
                    // is purely horizontal. The fixed 0.3 lift is set separately.
                    Vec3 away = e.m_20182_().m_82546_(p.m_20182_()).m_82542_(1, 0, 1).m_82541_();
                    // This sets the enemy's velocity outright instead of adding to it, so any
                    // motion the enemy had is replaced.
                    e.m_20334_(away.f_82479_ * 0.6, 0.3, away.f_82481_ * 0.6);
                    e.f_19864_ = true;
                }
                MonarchBehavior.ring(level, p, ParticleTypes.f_123744_, r);
                MonarchBehavior.sound(level, p, SoundEvents.f_11874_, 1.3f, 0.6f);
                return true;
            }
            case 2 -> { // ashen-flesh: resistance + big absorption + fire immunity
                int dur = ab.getInt("duration", 240);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur, 1, false, false, true));
                // Absorption is fixed at level III and resistance at level II. All three buffs
                // share the tunable duration.
                p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, dur, 2, false, false, true));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19607_, dur, 0, false, false, true));
                level.m_8767_(ParticleTypes.f_123744_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 50, 0.5, 0.9, 0.5, 0.05);
                MonarchBehavior.sound(level, p, SoundEvents.f_11736_, 1.2f, 1.3f);
                return true;
            }
            case 3 -> { // ring of fire: hurt + burn + launch upward
                float r = ab.getFloat("radius", 9f);
                List<LivingEntity> hit = MonarchBehavior.enemies(p, r);
                if (hit.isEmpty()) return false;
                for (LivingEntity e : hit) {
                    e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 22f));
                    e.m_20254_(ab.getInt("fire_seconds", 8));
                    // The 0.7 lift is added to existing motion, so a target already moving upward
                    // rises higher.
                    e.m_20256_(e.m_20184_().m_82520_(0, 0.7, 0));
                    e.f_19864_ = true;
                }
                MonarchBehavior.ring(level, p, ParticleTypes.f_123744_, r);
                level.m_8767_(ParticleTypes.f_123756_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 40, r / 2, 0.5, r / 2, 0.1);
                MonarchBehavior.sound(level, p, SoundEvents.f_11705_, 1.6f, 0.5f);
                return true;
            }
            case 4 -> { // inferno: hurt + burn + weaken, then strength + resistance
                float r = ab.getFloat("radius", 18f);
                List<LivingEntity> hit = MonarchBehavior.enemies(p, r);
                if (hit.isEmpty()) return false;
                for (LivingEntity e : hit) {
                    e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 55f));
                    e.m_20254_(ab.getInt("fire_seconds", 10));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 160, 1));
                }
                // The self-buffs are applied only after the empty check above. A cast with no
                // enemies in range gives no buff and returns false.
                int dur = ab.getInt("buff_ticks", 200);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, dur, 1, false, false, true));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur, 0, false, false, true));
                MonarchBehavior.ring(level, p, ParticleTypes.f_123744_, r);
                // Only 3 particles are spawned, spread over a quarter of the radius.
                level.m_8767_(ParticleTypes.f_123812_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 3, r / 4, 0.5, r / 4, 0);
                MonarchBehavior.sound(level, p, SoundEvents.f_11913_, 2.0f, 0.5f);
                // Two sounds are layered for the finisher, the second at a higher pitch.
                MonarchBehavior.sound(level, p, SoundEvents.f_215771_, 1.2f, 0.7f);
                return true;
            }
            default -> { return false; }
        }
    }

    // sharp side, then the flaw

    @Override
    public float onDealDamage(ServerPlayer p, LivingEntity target, DamageSource source, float amount, AspectTuning tuning) {
        // The bonus applies only while the current value is below half of the maximum. Example:
        // with a maximum of 20, a player at 9 deals 10 damage × 1.2 = 12; at exactly 10 the hit is
        // unchanged.
        if (souls == Souls.ABYSSWALKER && p.m_21223_() < p.m_21233_() * 0.5f) {
            return amount * (1f + tuning.flaw().getFloat("low_health_bonus", 0.2f)); // strong at low health
        }
        return amount;
    }

    @Override
    public void afterMeleeHit(ServerPlayer p, LivingEntity target, float amount, AspectTuning tuning) {
        switch (souls) {
            case DRAGONSLAYER -> { // arc dmg to one nearby
                // The loop breaks after the first neighbour, so at most one enemy within 4.5
                // blocks of the target takes the arc. Which one is chosen follows the helper's
                // return order.
                for (LivingEntity n : MonarchBehavior.nearbyEnemies(p, target, 4.5)) {
                    n.m_6469_(p.m_269291_().m_269104_(p, p), tuning.flaw().getFloat("arc_damage", 4f));
                    MonarchBehavior.trail(p.m_284548_(), target, n, ParticleTypes.f_175830_);
                    break;
                }
            }
            // Every melee hit sets the target on fire for fire_seconds, default 3, in whole
            // seconds.
            case LORD_OF_CINDER -> target.m_20254_(tuning.flaw().getInt("fire_seconds", 3));
            default -> { }
        }
    }

    @Override
    public float onTakeDamage(ServerPlayer p, DamageSource source, float amount, AspectTuning tuning) {
        return switch (souls) {
            case DRAGONSLAYER -> {
                // The lightning check yields first, so a wet player struck by lightning takes only
                // the lightning multiplier and never both. Example: 10 lightning damage becomes
                // 15, and 10 damage of another kind while wet becomes 11.
                if (source.m_269533_(DamageTypeTags.f_268725_)) yield amount * (1f + tuning.flaw().getFloat("lightning_extra", 0.5f));
                if (p.m_20070_()) yield amount * (1f + tuning.flaw().getFloat("wet_extra", 0.1f));
                yield amount;
            }
            case CRYSTAL_SORCERER -> source.m_269533_(DamageTypeTags.f_268415_) ? amount * (1f + tuning.flaw().getFloat("explosion_extra", 0.4f)) : amount;
            // Both listed damage types share one multiplier. Any other source passes through
            // unchanged.
            case FIRST_OF_THE_DEAD -> (source.m_276093_(DamageTypes.f_268515_) || source.m_276093_(DamageTypes.f_268530_))
                    ? amount * (1f + tuning.flaw().getFloat("magic_extra", 0.25f)) : amount;
            // Compares a reading from the level at the player's block position against 4, matching
            // the dark_extra key. Values of 0 to 3 raise damage by 25% by default, and 4 or more
            // leave it unchanged.
            case LORD_OF_CINDER -> p.m_9236_().m_46803_(p.m_20183_()) < 4
                    ? amount * (1f + tuning.flaw().getFloat("dark_extra", 0.25f)) : amount;
            // Only ABYSSWALKER reaches this default, because the four other constants each have a
            // case.
            default -> amount; // abyss: no dmg side
        };
    }

    @Override
    public boolean ignoresDamage(ServerPlayer p, DamageSource source) {
        // Only LORD_OF_CINDER ignores anything, and only damage whose source carries this one tag.
        // The other aspects always return false here.
        return souls == Souls.LORD_OF_CINDER && source.m_269533_(DamageTypeTags.f_268745_);
    }

    @Override
    public void onKill(ServerPlayer p, SoulData soul, LivingEntity victim, AspectTuning tuning) {
        if (souls == Souls.FIRST_OF_THE_DEAD) {
            float cap = tuning.flaw().getFloat("absorb_cap", 8f); // kills stack absorption hearts
            // The new amount is min(cap, current + absorb_per_kill). Example: 7 plus 2 gives
            // min(8, 9) = 8. If absorption is already above the cap from some other source, a kill
            // lowers it to the cap.
            p.m_7911_(Math.min(cap, p.m_6103_() + tuning.flaw().getFloat("absorb_per_kill", 2f)));
        }
    }

    @Override
    public void tickSecond(ServerPlayer p, SoulData soul, AspectTuning tuning) {
        switch (souls) {
            case ABYSSWALKER -> { // periodic darkness pulse
                int period = tuning.flaw().getInt("pulse_seconds", 45);
                // The pulse fires when the whole seconds of f_19797_ (the counter divided by 20)
                // are a multiple of period. With 45, that is counter values 0 to 19, 900 to 919
                // and so on. A period of zero or less turns the pulse off and also avoids a modulo
                // by zero.
                if (period > 0 && p.f_19797_ / 20 % period == 0) {
                    p.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 80, 0, false, false, true));
                }
            }
            case CRYSTAL_SORCERER -> { // slowly regrow absorption up to the cap
                // Regrowth is checked against the cap before adding, so the last step can
                // overshoot it. Example: 3.8 plus 0.5 sets 4.3 with a cap of 4, and growth stops
                // after that.
                if (p.m_6103_() < tuning.flaw().getFloat("scale_cap", 4f)) {
                    p.m_7911_(p.m_6103_() + tuning.flaw().getFloat("scale_regen", 0.5f));
                }
            }
            default -> { }
        }
    }
}
