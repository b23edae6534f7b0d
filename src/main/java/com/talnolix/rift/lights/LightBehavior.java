/*
 * Implements one Light's aspect behaviour. use picks the Spec for the cast slot from LightTable,
 * and cast branches on its kind to choose targets and apply damage, foe effects and fire through
 * hit. bless then gives the caster heal, effects and xp, and optionally shares heal and effects
 * with nearby players. The Spec's damage, size and heal can be overridden per ability by the
 * tuning config. The passive hooks switch on the Light and read flaw params with hard-coded
 * defaults, to scale dealt and taken damage, react to kills and apply effects in tickSecond. isFoe
 * is the single enemy test used by every targeted kind and by the Fear aura.
 */
package com.talnolix.rift.lights;

import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.rift.monarch.MonarchBehavior;
import com.talnolix.rift.monarch.MonarchNpc;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/* ═════════════════════════════  LIGHTS (CASTING)  ═════════════════════════════ */

/** Casting and passives for a Light — one class handles all of them, reading the magnitudes from {@link LightTable}.
 *  Every cast plays the aspect's particle over the effect; sharing casts also bless nearby players. */
public final class LightBehavior implements AspectBehavior {

    /**
     * The Light this instance serves; every switch below branches on it.
     */
    private final Light light;

    public LightBehavior(Light light) { this.light = light; }

    @Override
    public boolean use(ServerPlayer player, SoulData soul, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
        Spec[] specs = LightTable.SPECS.get(light);
        // The specs array is indexed by ability slot, and a slot outside it fails the use with no
        // effect.
        if (slot < 0 || slot >= specs.length) return false;
        return cast(player, specs[slot], ability);
    }

    /* ── targeting ── */

    private static boolean isFoe(ServerPlayer player, LivingEntity e) {
        // Monarch enemies count as foes before the Mob checks, so they qualify even when they are
        // not a Mob.
        if (MonarchBehavior.isEnemy(player, e)) return true;
        // Otherwise only a Mob other than the player can be a foe, so other players are never foes
        // here.
        if (e == player || !e.m_6084_() || !(e instanceof Mob mob)) return false;
        if (e instanceof MonarchNpc) return false;
        var id = player.m_20148_();
        // A mob friendly to the player is never a foe. Other mobs are foes only while their
        // current target is the player or one of the player's friends, so a hostile mob that is
        // not targeting them is skipped.
        if (Allies.isFriendly(id, e)) return false;
        var aggro = mob.m_5448_();
        return aggro != null && (aggro == player || Allies.isFriendly(id, aggro));
    }

    private static List<LivingEntity> enemies(ServerPlayer player, double r) {
        // The box query grows the player's box by r, which also reaches the corners, and the
        // squared-distance filter trims that to a sphere. For example, r = 6 keeps squared
        // distances up to 36.
        return player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(r),
                e -> isFoe(player, e) && e.m_20280_(player) <= r * r);
    }

    /**
     * Casts a ray from the eye along the look vector for range blocks and returns the foe it hits,
     * or null.
     */
    private static LivingEntity lookTarget(ServerPlayer player, double range) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(range));
        // The candidate box is the player's box stretched along the look vector and grown by one
        // block, so entities beside the ray are still tested.
        AABB box = player.m_20191_().m_82369_(player.m_20154_().m_82490_(range)).m_82400_(1.0D);
        EntityHitResult hit = ProjectileUtil.m_150175_(
                player.m_9236_(), player, eye, end, box,
                e -> e instanceof LivingEntity && isFoe(player, (LivingEntity) e), 0.5F);
        return (hit != null && hit.m_82443_() instanceof LivingEntity le) ? le : null;
    }

    /**
     * Tells the player there is no target. Callers then return false, so the cast counts as
     * failed.
     */
    private static void noTarget(ServerPlayer player) { Spell.whisper(player, "ability.shadowslave.no_target"); }

    /* ── effect ── */

    private boolean cast(ServerPlayer player, Spec s, AspectTuning.Ability cfg) {
        ServerLevel level = player.m_284548_();
        // Damage and size default to the Spec's values unless the ability config overrides them.
        // Size is the ray range for BOLT, the radius for CONE and RING, and the horizontal speed
        // for DASH.
        float dmg = cfg.getFloat("damage", s.damage);
        float size = cfg.getFloat("size", s.size);
        switch (s.kind) {
            case BOLT -> {
                LivingEntity t = lookTarget(player, size);
                // With no foe on the ray the cast fails before any effect or bless.
                if (t == null) { noTarget(player); return false; }
                hit(player, t, s, dmg);
                MonarchBehavior.trail(level, player, t, light.fx);
                level.m_8767_(light.fx, t.m_20185_(), t.m_20186_() + t.m_20206_()/2, t.m_20189_(), 20, 0.4D, 0.5D, 0.4D, 0.05D);
                MonarchBehavior.sound(level, player, SoundEvents.f_12049_, 1.0F, 1.2F);
            }
            case CONE -> {
                List<LivingEntity> within = enemies(player, size);
                Vec3 look = player.m_20154_();
                boolean hitAny = false;
                for (LivingEntity e : within) {
                    Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_()/2, 0).m_82546_(player.m_146892_());
                    // Skips targets at the eye itself and any whose direction has a dot product
                    // under 0.4 with the look vector, which is more than about 66 degrees
                    // off-centre. A target dead ahead gives 1.0 and one directly beside gives 0.
                    if (to.m_82556_() < 1.0E-4D || to.m_82541_().m_82526_(look) < 0.4D) continue;
                    hit(player, e, s, dmg);
                    // Knocks each hit target with strength 0.6 along the look direction, away from
                    // the caster.
                    e.m_147240_(0.6D, -look.f_82479_, -look.f_82481_);
                    hitAny = true;
                }
                // Fails only if no enemy in the cone was hit. Any hits already made stay, but
                // there is no burst and no bless.
                if (!hitAny) { noTarget(player); return false; }
                // The particle burst is centred 3 blocks ahead of the eye.
                Vec3 f = player.m_146892_().m_82549_(look.m_82490_(3.0D));
                level.m_8767_(light.fx, f.f_82479_, f.f_82480_, f.f_82481_, 40, 1.4D, 0.5D, 1.4D, 0.05D);
                MonarchBehavior.sound(level, player, SoundEvents.f_12317_, 1.3F, 0.8F);
            }
            case DASH -> {
                Vec3 look = player.m_20154_();
                // The look vector is flattened to horizontal and normalised. Looking straight up
                // or down leaves a zero vector, so the dash then gives no horizontal push.
                Vec3 dir = new Vec3(look.f_82479_, 0.0D, look.f_82481_).m_82541_();
                // Velocity is set outright: size becomes horizontal speed, with a fixed 0.2 upward
                // lift.
                player.m_20334_(dir.f_82479_ * size, 0.2D, dir.f_82481_ * size);
                // Flags the changed velocity so it is sent to the client.
                player.f_19864_ = true;
                player.f_19789_ = 0.0F;
                // Hits foes within 6 blocks of the feet at cast time in a wider forward arc (dot
                // 0.3 or more). DASH never fails, even when nobody is hit.
                for (LivingEntity e : enemies(player, 6.0D)) {
                    Vec3 to = e.m_20182_().m_82546_(player.m_20182_());
                    if (to.m_82556_() < 1.0E-4D || to.m_82541_().m_82526_(dir) < 0.3D) continue;
                    hit(player, e, s, dmg);
                }
                level.m_8767_(light.fx, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 25, 0.5D, 0.5D, 0.5D, 0.1D);
                MonarchBehavior.sound(level, player, SoundEvents.f_12232_, 1.0F, 1.3F);
            }
            case RING -> {
                List<LivingEntity> within = enemies(player, size);
                // RING fails for lack of enemies only if it would harm. With zero damage and no
                // foe effects it still succeeds as a pure self or shared buff.
                if (within.isEmpty() && (dmg > 0.0F || !s.foe.isEmpty())) { noTarget(player); return false; }
                for (LivingEntity e : within) hit(player, e, s, dmg);
                MonarchBehavior.ring(level, player, light.fx, size);
                MonarchBehavior.sound(level, player, SoundEvents.f_11739_, 1.2F, 1.0F);
            }
            case SELF -> {
                level.m_8767_(light.fx, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 30, 0.5D, 0.9D, 0.5D, 0.05D);
                MonarchBehavior.sound(level, player, SoundEvents.f_11736_, 1.0F, 1.4F);
            }
        }
        // Reached only by successful casts, because every failure path returns earlier.
        bless(player, s, cfg, level);
        return true;
    }

    private void hit(ServerPlayer player, LivingEntity target, Spec s, float dmg) {
        // The player is both direct and causing entity of the damage. Zero damage skips the hit
        // entirely, so effect-only spells deal none.
        if (dmg > 0.0F) target.m_6469_(player.m_269291_().m_269104_(player, player), dmg);
        // Foe effects and fire apply even when damage is zero.
        for (Spec.Fx f : s.foe) target.m_7292_(new MobEffectInstance(f.effect(), f.ticks(), f.amp()));
        if (s.fire > 0) target.m_20254_(s.fire);
    }

    private void bless(ServerPlayer player, Spec s, AspectTuning.Ability cfg, ServerLevel level) {
        // The heal can be overridden by config, and the same value goes to the caster and to
        // allies.
        float heal = cfg.getFloat("heal", s.heal);
        applySelf(player, s, heal);
        // Xp goes to the caster only and is never shared.
        if (s.xp > 0) player.m_6756_(s.xp);
        if (!s.share) return;
        for (ServerPlayer ally : level.m_6907_()) {
            // Allies must be alive, not spectating and within 10 blocks (squared distance 100).
            // The caster is skipped because it was already blessed above.
            if (ally == player || ally.m_5833_() || !ally.m_6084_() || ally.m_20280_(player) > 100.0D) continue;
            applySelf(ally, s, heal);
            level.m_8767_(light.fx, ally.m_20185_(), ally.m_20186_() + 1, ally.m_20189_(), 12, 0.4D, 0.7D, 0.4D, 0.03D);
        }
    }

    private static void applySelf(ServerPlayer p, Spec s, float heal) {
        if (heal > 0.0F) p.m_5634_(heal);
        // Self effects are non-ambient, show no particles and keep their icon.
        for (Spec.Fx f : s.self) p.m_7292_(new MobEffectInstance(f.effect(), f.ticks(), f.amp(), false, false, true));
    }

    /* ── the passive's other half: the flaws. Magnitudes come from the aspect's flaw Params, falling back to the
     *     hardcoded defaults. ── */

    /** Rage hits harder the more health is missing; Compassion hits softer. */
    @Override
    public float onDealDamage(ServerPlayer player, LivingEntity target, DamageSource source, float amount, AspectTuning tuning) {
        if (light == Light.RAGE) {
            var p = tuning.flaw();
            // The missing-health fraction is clamped to 0..1 and scales the bonus. With fury_max
            // 0.30 and 5 of 20 health left, the fraction is 0.75, so damage is multiplied by
            // 1.225.
            float hp = 1.0F - player.m_21223_() / player.m_21233_();
            return amount * (1.0F + p.getFloat("fury_max", 0.30F) * Math.max(0.0F, Math.min(1.0F, hp)));
        } else if (light == Light.COMPASSION) {
            // A flat cut: with the default 0.15, 10 damage becomes 8.5.
            return amount * (1.0F - tuning.flaw().getFloat("damage_penalty", 0.15F));
        }
        return amount;
    }

    /** Weaknesses: Fear to projectiles, Rage to everything, Hope in the dark, Life to wither, Death to fire; Love
     *  may turn nauseous when hit. */
    @Override
    public float onTakeDamage(ServerPlayer player, DamageSource source, float amount, AspectTuning tuning) {
        var p = tuning.flaw();
        switch (light) {
            // FEAR, HOPE, LIFE and DEATH return early only when their condition holds; otherwise
            // the case ends and amount comes back unchanged.
            case FEAR -> { if (source.m_269533_(DamageTypeTags.f_268524_)) return amount * (1.0F + p.getFloat("projectile_extra", 0.25F)); }
            // Rage takes 15% more from every source by default.
            case RAGE -> { return amount * (1.0F + p.getFloat("extra", 0.15F)); }
            // A light level below 4 at the player's block position counts as dark.
            case HOPE -> { if (player.m_9236_().m_46803_(player.m_20183_()) < 4) return amount * (1.0F + p.getFloat("dark_extra", 0.25F)); }
            case LIFE -> { if (source.m_276093_(DamageTypes.f_268493_)) return amount * (1.0F + p.getFloat("wither_extra", 0.50F)); }
            case DEATH -> { if (source.m_269533_(DamageTypeTags.f_268745_)) return amount * (1.0F + p.getFloat("fire_extra", 0.25F)); }
            // LOVE never changes the damage. With nausea_percent 10, a roll of 0..99 below 10
            // gives a 10% chance of 60 ticks of the effect.
            case LOVE -> { if (player.m_217043_().m_188503_(100) < p.getInt("nausea_percent", 10))
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 60, 0, false, false, true)); }
            default -> {}
        }
        return amount;
    }

    @Override
    public void onKill(ServerPlayer player, SoulData soul, LivingEntity victim, AspectTuning tuning) {
        var p = tuning.flaw();
        switch (light) {
            // DEATH gains absorption per kill, up to a cap
            case DEATH -> {
                float cap = p.getFloat("absorb_cap", 10.0F);
                // Adds to the current absorption but caps the result. At 9 with the defaults it
                // becomes min(10, 12) = 10, and absorption already above the cap is lowered to it.
                player.m_7911_(Math.min(cap, player.m_6103_() + p.getFloat("absorb_per_kill", 3.0F)));
            }
            // LOVE heals the killer
            case LOVE -> player.m_5634_(p.getFloat("heal_per_kill", 2.0F));
            // Xp per kill comes from the flaw params, 3 by default.
            case AVARICE -> player.m_6756_(p.getInt("xp_per_kill", 3));
            default -> {}
        }
    }

    @Override
    public void tickSecond(ServerPlayer player, SoulData soul, AspectTuning tuning) {
        ServerLevel level = player.m_284548_();
        switch (light) {
            case FEAR -> {   // dread radiates
                // Each call gives foes in the radius a 40-tick effect, so it holds only while they
                // stay near.
                for (LivingEntity e : enemies(player, tuning.flaw().getFloat("aura_radius", 6.0F)))
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 0));
            }
            case HOPE -> {   // kicks in below half health
                // Applies only below half of max health, with a 60-tick effect.
                if (player.m_21223_() < player.m_21233_() * 0.5F)
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, false, false, true));
            }
            case LIFE -> {   // slow renewal
                // Heals only while hurt and only once the tick count is more than 100 past the
                // timestamp it is compared with.
                if (player.m_21223_() < player.m_21233_() && player.f_19797_ - player.m_21213_() > 100)
                    player.m_5634_(tuning.flaw().getFloat("renew", 0.5F));
            }
            // Adds exhaustion on every call, 0.4 by default.
            case AVARICE -> player.m_36324_().m_38703_(tuning.flaw().getFloat("exhaustion", 0.4F));   // insatiable hunger
            case WILL -> {   // absorption regrows up to a cap, plus a periodic effect pulse
                // Regen adds scale_regen while below the cap, so absorption can overshoot it: at
                // 5.8 with the defaults it becomes 6.3.
                if (player.m_6103_() < tuning.flaw().getFloat("scale_cap", 6.0F))
                    player.m_7911_(player.m_6103_() + tuning.flaw().getFloat("scale_regen", 0.5F));
                int pulse = tuning.flaw().getInt("pulse_seconds", 40);
                // The pulse fires when the player's tick count in whole seconds is a multiple of
                // pulse, so 40 means every 40 seconds. A pulse of 0 or less turns it off.
                if (pulse > 0 && (player.f_19797_ / 20) % pulse == 0)
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 100, 0, false, false, true));
            }
            case COMPASSION -> {   // heals hurt players nearby
                double r = tuning.flaw().getFloat("heal_radius", 8.0F);
                for (ServerPlayer ally : level.m_6907_()) {
                    // The radius is compared squared, so 8 means squared distance 64.
                    if (ally == player || ally.m_5833_() || !ally.m_6084_() || ally.m_20280_(player) > r * r) continue;
                    if (ally.m_21223_() < ally.m_21233_()) {
                        ally.m_5634_(tuning.flaw().getFloat("heal_per_second", 0.5F));
                        // Always uses this fixed particle type, not the Light's own.
                        level.m_8767_(ParticleTypes.f_123809_, ally.m_20185_(), ally.m_20186_() + 1, ally.m_20189_(), 6, 0.4D, 0.6D, 0.4D, 0.05D);
                    }
                }
            }
            default -> {}
        }
    }
}
