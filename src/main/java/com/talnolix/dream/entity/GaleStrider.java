/*
 * A hostile steppe mob that mixes ordinary melee chasing with a scripted charge attack run from
 * the server AI tick. The charge is a small state machine held in three counters. When the
 * cooldown reaches zero and a visible target is 6 to 18 blocks away, a wind-up starts. At its end
 * the direction is locked and a straight charge begins. The charge ends early on the first entity
 * hit or on a wall. Two GeckoLib controllers show movement and the one-shot wind-up and gore
 * animations, and target selection is gated on time of day or the gale phase.
 */
package com.talnolix.dream.entity;

import com.talnolix.dream.steppe.Whitewind;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A tall, lean steppe beast that runs its prey down and gores it with its horn. It hunts at night
 * and whenever a gale blows.
 *
 * <p>It charges in clean, readable telegraphs: a stamp, a short wind-up, then a straight rush
 * that can be sidestepped.</p>
 */
public class GaleStrider extends Monster implements GeoEntity {

    /**
     * Looping clips serve the movement controller; the play-once wind-up and gore clips are fired
     * only by name through the action controller.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("run");
    private static final RawAnimation WINDUP = RawAnimation.begin().thenPlay("windup");
    private static final RawAnimation GORE = RawAnimation.begin().thenPlay("gore");

    /** Ticks between the wind-up stamp and the charge going live. */
    private static final int WINDUP_TICKS = 16;
    /** How long a charge carries the Strider forward. */
    private static final int CHARGE_TICKS = 22;
    /** Cooldown between charges. */
    private static final int COOLDOWN = 90;

    /**
     * GeckoLib keeps per-entity animation state here; it is handed back unchanged from
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Only one of windup and charge is non-zero at a time, because the wind-up hands over to the
     * charge on the same tick it reaches zero.
     */
    private int windup = 0;       // ticks left in the telegraph
    private int charge = 0;       // ticks left on the rush
    /**
     * Starting at 40 rather than 0 stops a freshly spawned Strider from winding up during its
     * first 40 AI ticks.
     */
    private int cooldown = 40;    // start unable to charge
    /**
     * Set only when a wind-up finishes, so it stays flat (zero vertical part) and unit length for
     * the whole charge.
     */
    private Vec3 chargeDir = Vec3.f_82478_;

    public GaleStrider(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        f_21364_ = 16;
        m_274367_(1.25F);
    }

    public static AttributeSupplier.Builder createStriderAttributes() {
        // Builds on the base monster attributes; the 9.0 damage value is also read by gore, where
        // it is multiplied by 1.6.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 70.0)
                .m_22268_(Attributes.f_22281_, 9.0)
                .m_22268_(Attributes.f_22277_, 36.0)
                .m_22268_(Attributes.f_22284_, 4.0)
                .m_22268_(Attributes.f_22279_, 0.30)
                .m_22268_(Attributes.f_22278_, 0.7);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers take priority, so staying afloat wins over the melee chase, which wins
        // over wandering and looking around.
        f_21345_.m_25352_(0, new FloatGoal(this));
        // plain melee pursuit between charges
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.15, true));
        f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // The predicate ignores the candidate and checks only restless(), so no player is picked
        // as a new target by day outside a gale; being hurt still sets a target through the
        // priority-1 goal.
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                t -> restless()));
    }

    /** Hunts players at night and whenever the Whitewind is in its gale phase. */
    private boolean restless() {
        // floorMod keeps the in-day time in 0 to 23999 even for a negative clock, e.g. t = 37000
        // gives 13000, which counts as night.
        long t = m_9236_().m_46468_();
        int day = (int) Math.floorMod(t, 24000L);
        return Whitewind.phase(t) == Whitewind.Phase.GALE || (day >= 13000 && day < 23000);
    }

    @Override
    protected void m_8024_() {
        // Running the base step first lets the goals update the target before the charge logic
        // reads it.
        super.m_8024_();
        LivingEntity target = m_5448_();

        // The cooldown ticks down during wind-ups and charges as well, so the 90 set at charge
        // start has 68 left after a full 22-tick charge.
        if (cooldown > 0) {
            cooldown--;
        }

        // ---- charging: a straight rush that can be sidestepped ----
        if (charge > 0) {
            charge--;
            // drive straight regardless of the pathfinder
            m_20334_(chargeDir.f_82479_ * 0.75, m_20184_().f_82480_, chargeDir.f_82481_ * 0.75);
            // Flags the new velocity so it is sent on and not overwritten before the move.
            f_19812_ = true;
            // Particles are sent only on the server and only every third tick.
            if (f_19797_ % 3 == 0 && m_9236_() instanceof ServerLevel server) {
                server.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + 0.3, m_20189_(),
                        3, 0.4, 0.1, 0.4, 0.01);
            }
            // gore whatever blunders into the lane
            for (LivingEntity hit : m_9236_().m_6443_(LivingEntity.class,
                    m_20191_().m_82400_(0.6), e -> e != this && e.m_6084_() && !(e instanceof GaleStrider))) {
                gore(hit);
                charge = 0;
                break;
            }
            // A horizontal collision ends the charge on this tick, so the Strider does not keep
            // pushing against a block.
            if (f_19862_) {
                charge = 0; // ran into a wall
            }
            // Returning here skips the wind-up and start logic for the whole charge.
            return;
        }

        // ---- wind-up telegraph: a stamp, a short pause, then the rush ----
        if (windup > 0) {
            // Pathing is stopped every wind-up tick so the Strider stands still while it keeps
            // facing its target.
            m_21573_().m_26573_();
            if (target != null) {
                m_21563_().m_24960_(target, 30.0F, 30.0F);
            }
            windup--;
            // If the target is lost by the last tick, the wind-up just ends with no charge and no
            // new cooldown, so a new wind-up can begin as soon as a target qualifies again.
            if (windup == 0 && target != null) {
                Vec3 d = target.m_20182_().m_82546_(m_20182_());
                // The height difference is dropped before normalising, so the charge runs flat
                // along the ground.
                chargeDir = new Vec3(d.f_82479_, 0, d.f_82481_).m_82541_();
                charge = CHARGE_TICKS;
                cooldown = COOLDOWN;
                m_5496_(SoundEvents.f_12363_, 1.4F, 1.3F);
            }
            return;
        }

        // ---- start a wind-up when the moment is right ----
        if (target != null && cooldown == 0 && m_20096_()) {
            // A wind-up starts only on the ground, more than 6 and less than 18 blocks away, with
            // line of sight; a closer target is left to the melee goal.
            double d = m_20270_(target);
            if (d > 6.0 && d < 18.0 && m_142582_(target)) {
                windup = WINDUP_TICKS;
                triggerAnim("action", "windup");
                m_5496_(SoundEvents.f_11972_, 1.2F, 0.5F);
            }
        }
    }

    /** The running gore — heavy knockback up and away. */
    private void gore(LivingEntity hit) {
        triggerAnim("action", "gore");
        // With the default 9.0 attack damage this is 9 × 1.6 = 14.4.
        float damage = (float) m_21133_(Attributes.f_22281_) * 1.6F;
        // Knockback and lift apply only if the hit is accepted; the sound below plays either way.
        if (hit.m_6469_(m_269291_().m_269333_(this), damage)) {
            // Knockback pushes away from the given direction, so the negated charge direction
            // throws the victim forward along the Strider's path.
            hit.m_147240_(2.2, -chargeDir.f_82479_, -chargeDir.f_82481_);
            hit.m_5997_(0.0, 0.45, 0.0);
            // Marks the victim's velocity as changed so the launch reaches its client.
            hit.f_19864_ = true;
        }
        m_5496_(SoundEvents.f_12357_, 1.2F, 1.1F);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Ordinary melee hits reuse the gore clip; the base attack decides whether damage lands.
        triggerAnim("action", "gore");
        return super.m_7327_(target);
    }

    // ---------------- animation ----------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Charging always shows the run clip; otherwise moving while aggressive runs, moving
        // otherwise walks, and standing idles, with a 4-tick blend.
        controllers.add(new AnimationController<>(this, "move", 4, state -> {
            if (charge > 0) {
                return state.setAndContinue(RUN);
            }
            return state.setAndContinue(state.isMoving() ? (m_5912_() ? RUN : WALK) : IDLE);
        }));
        // Returning STOP means the controller plays nothing of its own and shows only clips
        // started by triggerAnim.
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("windup", WINDUP)
                .triggerableAnim("gore", GORE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    protected SoundEvent m_7515_() { return SoundEvents.f_243764_; }
    protected SoundEvent m_7975_(DamageSource src) { return SoundEvents.f_243775_; }
    protected SoundEvent m_5592_() { return SoundEvents.f_243972_; }
    @Override public float m_6100_() { return 0.6F; }
}
