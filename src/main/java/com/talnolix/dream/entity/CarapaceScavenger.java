/*
 * Sets up a spider-based pack hunter that takes its climbing and base behaviour from the parent
 * and adds its own stats, goal list and animation layers. Its melee hit triggers the jab clip on
 * the "attack" controller. On a landed blow it then rolls a 40% chance to slow the target. Four
 * controllers run side by side, so walking, the aggressive claw loop, climbing and the jab can
 * overlap.
 */
package com.talnolix.dream.entity;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Carapace Scavenger: a spider by body plan.
 *
 * A pack runner: { 24 HP, 4 damage, 0.3 base speed }. It leaps onto prey (LeapAtTargetGoal),
 * climbs like its parent, and its jab slows the target on 40% of hits.
 * Geckolib drives its loops by state (idle / walk, hunt while aggressive, climb while climbing)
 * and a jab, triggered during a melee swing.
 */
public class CarapaceScavenger extends Spider implements GeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation HUNT = RawAnimation.begin().thenLoop("hunt");
    private static final RawAnimation CLIMB = RawAnimation.begin().thenLoop("climb");
    private static final RawAnimation JAB = RawAnimation.begin().thenPlay("jab");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public CarapaceScavenger(EntityType<? extends Spider> type, Level level) {
        super(type, level);
        this.f_21364_ = 6;
    }

    /**
     * Starts from the spider's defaults and overrides five entries, among them the 24 HP, 4 damage
     * and 0.3 speed stated above.
     */
    public static AttributeSupplier.Builder createScavengerAttributes() {
        return Spider.m_33815_()
                .m_22268_(Attributes.f_22276_, 24.0D)
                .m_22268_(Attributes.f_22281_, 4.0D)
                .m_22268_(Attributes.f_22284_, 6.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22277_, 24.0D);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers take precedence. The leap at 3 outranks the melee chase at 4, and
        // wandering at 5 runs only when neither is active. Both look goals share priority 6.
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        // 0.4F is the upward speed given to the leap.
        this.f_21345_.m_25352_(3, new LeapAtTargetGoal(this, 0.4F));
        this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.0D, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // ---------- geckolib ----------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // independent layers: movement, aggressive claws, climbing and the triggered jab
        controllers.add(new AnimationController<>(this, "move", 3,
                state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        // When the spider is no longer aggressive the controller is reset, so the next bout of
        // aggression restarts the hunt loop from its first frame instead of resuming midway.
        controllers.add(new AnimationController<>(this, "claws", 4, state -> {
            if (this.m_5912_()) return state.setAndContinue(HUNT);
            state.getController().forceAnimationReset();
            return PlayState.STOP;
        }));
        // Same reset pattern as the claws layer, keyed on climbing instead of aggression.
        controllers.add(new AnimationController<>(this, "climb", 4, state -> {
            if (this.m_33816_()) return state.setAndContinue(CLIMB);
            state.getController().forceAnimationReset();
            return PlayState.STOP;
        }));
        // Idle by default; it plays only when m_7327_ triggers "jab".
        controllers.add(new AnimationController<>(this, "attack", 0, state -> PlayState.STOP)
                .triggerableAnim("jab", JAB));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Triggered before the hit is resolved, so the jab animates on misses too.
        this.triggerAnim("attack", "jab");
        boolean hit = super.m_7327_(target);
        // The roll happens only after a landed hit on a living target. A random float in [0, 1)
        // below 0.4 gives the 40% chance, and a success applies the slowing effect for 50 ticks at
        // amplifier 1.
        if (hit && target instanceof LivingEntity living && this.m_217043_().m_188501_() < 0.4F) {
            living.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 50, 1), this);
        }
        return hit;
    }
}
