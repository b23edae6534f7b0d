/*
 * Defines a ranged mob whose RangedAttackGoal calls m_6504_ to fire arrows at its target, with
 * GeckoLib controllers that follow its state. Each shot aims at the lower part of the target's
 * body, lifted with horizontal distance, and makes the arrow critical and non-pickupable. It then
 * triggers the shoot animation, a sound and particles. m_8024_ updates the aggressive flag each AI
 * step from whether a target exists, and the aim controller reads that flag to hold the bow
 * raised.
 */
package com.talnolix.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A ranged mob that shoots critical, non-pickupable arrows and never despawns.
 */
public class PaleArcher extends PathfinderMob implements RangedAttackMob, GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation AIM = RawAnimation.begin().thenLoop("aim");
    /**
     * SHOOT plays once, only when m_6504_ triggers it on the "attack" controller.
     */
    private static final RawAnimation SHOOT = RawAnimation.begin().thenPlay("shoot");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public PaleArcher(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_21364_ = 0; // drops no experience
    }

    /**
     * The 5.0 set here is the attack damage that m_6504_ halves, so each arrow has a base damage
     * of 2.5.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 22.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22281_, 5.0)
                .m_22268_(Attributes.f_22277_, 32.0);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        // Fires about every 25 ticks at targets within 18 blocks, moving at speed 1.0.
        this.f_21345_.m_25352_(3, new RangedAttackGoal(this, 1.0, 25, 18.0F));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    @Override
    public void m_6504_(LivingEntity target, float power) {
        Arrow arrow = new Arrow(this.m_9236_(), this);
        double dx = target.m_20185_() - m_20185_();
        // Aims at a third of the target's height, measured from the arrow's starting height rather
        // than the archer's feet.
        double dy = target.m_20227_(0.3333) - arrow.m_20186_();
        double dz = target.m_20189_() - m_20189_();
        // For a target 20 blocks away horizontally, flat is 20 and the aim is raised by 3 blocks.
        double flat = Math.sqrt(dx * dx + dz * dz);
        // Aim at the target's body, lifted with distance to make up for the drop.
        arrow.m_6686_(dx, dy + flat * 0.15, dz, 2.0F, 2.0F);
        // Arrow damage is half the attack damage attribute.
        arrow.m_36781_(m_21133_(Attributes.f_22281_) / 2.0);
        arrow.m_36762_(true);
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        // The arrow is added to the level before the animation, sound and particles, which are
        // cosmetic.
        this.m_9236_().m_7967_(arrow);

        this.triggerAnim("attack", "shoot");
        // The pitch varies randomly between 1.3 and 1.5.
        this.m_5496_(SoundEvents.f_12382_, 1.0F, 1.3F + this.f_19796_.m_188501_() * 0.2F);
        // Particles are sent only from the server level: four at eye height for each shot.
        if (this.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20188_(), m_20189_(),
                    4, 0.2, 0.2, 0.2, 0.02);
        }
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Aggressive while it has a target.
        this.m_21561_(this.m_5448_() != null);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Emits one particle just above the feet when the counter is a multiple of 10, so the
        // trail is sparse.
        if (this.m_9236_() instanceof ServerLevel sl && this.f_19797_ % 10 == 0) {
            sl.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 0.3, m_20189_(),
                    1, 0.25, 0.1, 0.25, 0.005);
        }
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_144245_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12404_;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Switches between WALK and IDLE based on movement, with a 4-tick blend.
        controllers.add(new AnimationController<>(this, "move", 4,
                state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        // Bow raised while aggressive.
        controllers.add(new AnimationController<>(this, "aim", 4, state -> {
            if (this.m_5912_()) return state.setAndContinue(AIM);
            // Resets the aim loop so that it starts from the beginning the next time the archer
            // becomes aggressive.
            state.getController().forceAnimationReset();
            return PlayState.STOP;
        }));
        // Stays stopped until m_6504_ triggers the shoot animation, with no blend time.
        controllers.add(new AnimationController<>(this, "attack", 0, state -> PlayState.STOP)
                .triggerableAnim("shoot", SHOOT));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
