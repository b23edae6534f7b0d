/*
 * Defines a spider-based hostile mob that adds a tide check to the normal spider tick and adds
 * Bleeding to its melee hits. On the server, every 40 ticks it asks ShoreLayout for the tide and,
 * at EBB, plays particles and a sound and removes itself. The attack override fires the "bite"
 * trigger before resolving the hit. GeckoLib reads two controllers from registerControllers:
 * "move" picks climb, walk or idle on its own, and "action" stays idle until that trigger starts
 * BITE.
 */
package com.talnolix.dream.entity;

import com.talnolix.dream.ShoreLayout;
import com.talnolix.registry.ModEffects;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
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
 * Abyss Crawler — a spider-based hostile with GeckoLib animations (idle,
 * walk, climb and a triggered bite).
 *
 * Mechanics: its bite applies 5s of Bleeding; at ebb tide it withdraws and
 * is removed from the world.
 */
public class AbyssCrawler extends Spider implements GeoEntity {

    /**
     * The loop animations repeat for as long as the move controller keeps selecting them; BITE
     * uses thenPlay, so one trigger plays it a single time.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation CLIMB = RawAnimation.begin().thenLoop("climb");
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("bite");

    /**
     * Each crawler gets its own cache, which getAnimatableInstanceCache hands to GeckoLib so that
     * controller state is kept per entity.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public AbyssCrawler(EntityType<? extends Spider> type, Level level) {
        super(type, level);
        this.f_21364_ = 10;
    }

    public static AttributeSupplier.Builder createCrawlerAttributes() {
        // Starts from Spider's attribute builder, so any spider attribute not set again here keeps
        // the spider value.
        return Spider.m_33815_()
                .m_22268_(Attributes.f_22276_, 30.0)
                .m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22284_, 4.0)
                .m_22268_(Attributes.f_22279_, 0.32)
                .m_22268_(Attributes.f_22277_, 32.0);
    }

    @Override
    protected void m_8099_() {
        // A lower number wins when goals compete, so floating comes before attacking, and
        // attacking before strolling; the two priority-6 look goals compete as equals.
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.0, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0f));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));

        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Retaliation at 1 comes before hunting at 2; the false flag lets it pick a player it
        // cannot see, unlike the two Barrow mobs, which pass true.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    @Override
    public void m_8119_() {
        // The inherited tick runs first, so normal spider movement and climbing happen even on a
        // tick that ends in removal.
        super.m_8119_();
        // Tide retreat: every 40 ticks at ebb the crawler withdraws (particles,
        // sound) and is removed.
        if (!this.m_9236_().f_46443_ && this.f_19797_ % 40 == 0
                && this.m_9236_() instanceof ServerLevel sl
                && ShoreLayout.tide(sl.m_46468_()) == ShoreLayout.Tide.EBB) {
            // Reached only server-side, on ticks whose age counter is a multiple of 40 (0, 40, 80,
            // …), and when ShoreLayout.tide of sl.m_46468_() is EBB; the pattern match also binds
            // sl for the particle call.
            sl.m_8767_(ParticleTypes.f_123765_,
                    this.m_20185_(), this.m_20186_() + 0.3, this.m_20189_(), 30, 0.8, 0.2, 0.8, 0.02);
            // Particles and sound are sent before m_146870_, so both use the crawler's position
            // while it is still in the level.
            this.m_5496_(SoundEvents.f_11816_, 1.0F, 0.5F);
            this.m_146870_();
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The animation is triggered before the hit is resolved, so the bite plays even when the
        // attack fails.
        this.triggerAnim("action", "bite");
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity le) {
            // Bleeding is added only on a successful hit against a living target: 100 ticks is 5
            // seconds at 20 ticks per second, amplifier 0 is the first level, and the crawler is
            // passed as the effect's source.
            le.m_147207_(new MobEffectInstance(ModEffects.BLEEDING.get(), 100, 0), this);
        }
        return hit;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A 3-tick transition. m_33816_ is checked first, so when it is true CLIMB is shown even
        // while the crawler is moving.
        controllers.add(new AnimationController<>(this, "move", 3, state -> {
            if (this.m_33816_()) return state.setAndContinue(CLIMB);
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        // The predicate always returns STOP, so this controller plays nothing by itself; BITE
        // starts only through triggerAnim("action", "bite"), and those names must match the
        // strings registered here.
        controllers.add(new AnimationController<>(this, "action", 0,
                state -> PlayState.STOP)
                .triggerableAnim("bite", BITE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    // Spider sounds, pitched lower.
    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_12419_; }
    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12421_; }
    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_12420_; }
    @Override
    public float m_6100_() { return 0.5F; }
}
