/*
 * Carries out the five Rift Walker abilities and two passive hooks for a server-side player. use
 * dispatches on the slot index to one ability method, and each method reads its tunables from the
 * Ability's parameters, falling back to built-in defaults. Each method returns false when it has
 * no effect, either because no enemy is in range or because the blink is too short, so the caller
 * can tell the cast did nothing. The area abilities share enemies for target selection, and the
 * blink and veil share burst for particles. onKill and onTakeDamage read flaw parameters from the
 * whole tuning rather than from one ability.
 */
package com.talnolix.rift.aspect;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.soul.SoulData;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Rift Walker behaviour. Slot order mirrors RiftAspect.ABILITIES. */
public final class RiftWalker implements AspectBehavior {

    @Override
    public boolean use(ServerPlayer p, SoulData soul, int slot, AspectTuning.Ability ab, AspectTuning tuning) {
        // Slots 0 to 4 follow the order of RiftAspect.ABILITIES, and any other slot, including a
        // negative one, returns false without effect. The soul and tuning arguments are not passed
        // on; each ability method reads only ab.
        return switch (slot) {
            case 0 -> step(p, ab);
            case 1 -> tether(p, ab);
            case 2 -> veil(p, ab);
            case 3 -> collapse(p, ab);
            case 4 -> sundered(p, ab);
            default -> false;
        };
    }

    /** RIFT_STEP — blink to the aimed point, stopping just short of the wall. */
    private boolean step(ServerPlayer p, AspectTuning.Ability ab) {
        // Range is 12 when the parameters lack the key, so by default the ray ends 12 units out
        // along the look vector from eye.
        double range = ab.getFloat("range", 12f);
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20154_();
        Vec3 end = eye.m_82549_(look.m_82490_(range));
        // The clip stops only at block colliders and ignores fluids, so the ray passes through
        // water and stops at solid blocks.
        BlockHitResult hit = p.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // A miss uses the full-range end point; a hit is pulled back 0.6 along the look vector so
        // the player is not placed in the block face. For example, with range 12 and a wall 5
        // away, the destination is 4.4 along the ray.
        Vec3 dest = hit.m_6662_() == HitResult.Type.MISS
                ? end : hit.m_82450_().m_82546_(look.m_82490_(0.6));
        // A floor hit lands the feet on the surface; otherwise the aim point is at eye level and the feet go below it.
        double feetY = hit.m_6662_() != HitResult.Type.MISS && hit.m_82434_() == Direction.UP
                ? hit.m_82450_().f_82480_ : dest.f_82480_ - p.m_20192_();
        // The current position is compared with the destination against 4.0, and a blink within
        // that threshold returns false before anything moves or spawns.
        if (p.m_20182_().m_82531_(dest.f_82479_, feetY, dest.f_82481_) < 4.0)
            return false; // blink too short to be worth it
        ServerLevel lvl = p.m_284548_();
        // Particles appear 1 above the feet, once at the origin before the teleport and once at
        // the destination after it.
        burst(lvl, p.m_20182_().m_82520_(0, 1, 0));
        p.m_6021_(dest.f_82479_, feetY, dest.f_82481_);
        p.f_19789_ = 0;
        burst(lvl, new Vec3(dest.f_82479_, feetY + 1, dest.f_82481_));
        lvl.m_6263_(null, dest.f_82479_, feetY, dest.f_82481_, SoundEvents.f_11852_, SoundSource.PLAYERS, 1f, 1.2f);
        return true;
    }

    /** TETHER_SNARE — pull nearby monsters in and slow them. */
    private boolean tether(ServerPlayer p, AspectTuning.Ability ab) {
        double r = ab.getFloat("radius", 10f);
        int slowTicks = ab.getInt("slow_ticks", 60);
        List<LivingEntity> hit = enemies(p, r);
        if (hit.isEmpty()) return false;
        for (LivingEntity e : hit) {
            // The pull points from the enemy toward the player, with Y zeroed, normalised and
            // scaled to 1.2. Every target therefore gets the same horizontal speed whatever its
            // distance.
            Vec3 pull = p.m_20182_().m_82546_(e.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(1.2);
            e.m_20334_(pull.f_82479_, 0.35, pull.f_82481_); // a tug, not a launch
            e.f_19864_ = true;
            // Each pulled target gets the same effect at amplifier 2 for slowTicks, which defaults
            // to 60 ticks.
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, slowTicks, 2));
        }
        p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_11745_,
                SoundSource.PLAYERS, 1.2f, 0.7f);
        return true;
    }

    /** PHASE_VEIL — brief invisibility, speed and resistance. */
    private boolean veil(ServerPlayer p, AspectTuning.Ability ab) {
        // All three effects share dur, 160 ticks by default. The first is fixed at amplifier 0,
        // and the other two amplifiers default to 1. The boolean flags make the effects
        // non-ambient, hide their particles and show their icons.
        int dur = ab.getInt("duration", 160);
        p.m_7292_(new MobEffectInstance(MobEffects.f_19609_, dur, 0, false, false, true));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, dur,
                ab.getInt("speed_level", 1), false, false, true));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur,
                ab.getInt("resistance_level", 1), false, false, true));
        burst(p.m_284548_(), p.m_20182_().m_82520_(0, 1, 0));
        p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_12052_, SoundSource.PLAYERS, 1f, 1f);
        return true;
    }

    /** SEAM_COLLAPSE — AOE damage plus a short slow. */
    private boolean collapse(ServerPlayer p, AspectTuning.Ability ab) {
        // The defaults are radius 6 and damage 10, and the method returns false with no particles
        // or sound when enemies finds nothing.
        double r = ab.getFloat("radius", 6f);
        float dmg = ab.getFloat("damage", 10f);
        List<LivingEntity> hit = enemies(p, r);
        if (hit.isEmpty()) return false;
        for (LivingEntity e : hit) {
            // Each target takes dmg from a source built from the player, followed by a fixed
            // 80-tick effect at amplifier 1 that the tuning cannot change.
            e.m_6469_(p.m_269291_().m_269075_(p), dmg);
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1));
        }
        ServerLevel lvl = p.m_284548_();
        // The horizontal spread is half the radius, so the cloud grows with a tuned radius: the
        // default 6 gives 3 either way.
        lvl.m_8767_(ParticleTypes.f_123789_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(),
                120, r / 2, 1, r / 2, 0.3);
        lvl.m_5594_(null, p.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1f, 0.8f);
        return true;
    }

    /** SUNDERED_SKY — mass disruption: heavy damage, lingering weakness and darkness. */
    private boolean sundered(ServerPlayer p, AspectTuning.Ability ab) {
        double r = ab.getFloat("radius", 14f);
        float dmg = ab.getFloat("damage", 24f);
        // The defaults are radius 14, damage 24 and 160 ticks for both lingering effects.
        int effectTicks = ab.getInt("effect_ticks", 160);
        List<LivingEntity> hit = enemies(p, r);
        if (hit.isEmpty()) return false;
        for (LivingEntity e : hit) {
            e.m_6469_(p.m_269291_().m_269104_(p, p), dmg);
            // Both effects last effectTicks, the first at amplifier 1 and the second at 0.
            e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, effectTicks, 1));
            e.m_7292_(new MobEffectInstance(MobEffects.f_216964_, effectTicks, 0));
        }
        ServerLevel lvl = p.m_284548_();
        // A single particle marks the centre. Then 300 particles spread a third of the radius
        // horizontally (about 4.67 at radius 14) and 2 vertically.
        lvl.m_8767_(ParticleTypes.f_123812_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 1, 0, 0, 0, 0);
        lvl.m_8767_(ParticleTypes.f_123789_, p.m_20185_(), p.m_20186_() + 2, p.m_20189_(),
                300, r / 3, 2, r / 3, 0.4);
        lvl.m_5594_(null, p.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 1.5f, 0.7f);
        return true;
    }

    // Kill essence and extra damage taken are read from the flaw parameters.
    @Override
    public void onKill(ServerPlayer p, SoulData soul, LivingEntity victim, AspectTuning tuning) {
        // Each kill pays the same flat amount, 3 by default, because the victim is not used.
        Abilities.giveEssence(p, soul, tuning.flaw().getFloat("kill_essence", 3f));
    }

    @Override
    public float onTakeDamage(ServerPlayer p, DamageSource s, float amount, AspectTuning tuning) {
        // Incoming damage is scaled by 1 plus the factor, which defaults to 0.1, so a 10-point hit
        // becomes 11. A negative factor would scale damage down instead.
        return amount * (1f + tuning.flaw().getFloat("extra_damage_taken", 0.1f));
    }

    /**
     * Candidates come from the player's bounding box grown by radius. The filter excludes the
     * player, keeps entities that pass the m_6084_ check and implement Enemy, and trims the box
     * corners by comparing distance against radius squared.
     */
    private static List<LivingEntity> enemies(ServerPlayer p, double radius) {
        return p.m_9236_().m_6443_(LivingEntity.class,
                p.m_20191_().m_82400_(radius),
                e -> e != p && e.m_6084_() && e instanceof Enemy
                        && e.m_20280_(p) <= radius * radius);
    }

    private static void burst(ServerLevel lvl, Vec3 at) {
        // The shared puff is 30 particles with spread 0.3, 0.6 and 0.3 around the given point.
        lvl.m_8767_(ParticleTypes.f_123789_, at.f_82479_, at.f_82480_, at.f_82481_, 30, 0.3, 0.6, 0.3, 0.1);
    }
}
