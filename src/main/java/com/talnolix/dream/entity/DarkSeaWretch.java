/*
 * A GeckoLib-animated Drowned variant with its own attributes, an attack that adds mob effects,
 * and a server-side removal rule tied to the tide. m_7327_ fires the 'claw' trigger and runs the
 * inherited attack; only on a hit does it apply one effect for sure and a second by chance. When
 * f_19797_ is a multiple of 40, m_8107_ checks for DreamDimensions.DREAM_REALM, the
 * 'shadowslave.shore_mob' tag and an EBB result from ShoreLayout.tide for the level's m_46468_
 * value. If all hold, it emits particles and a sound, then calls m_146870_. Three controllers run
 * side by side: a movement loop, a reach loop gated on m_5912_, and a trigger-only attack
 * controller.
 */
package com.talnolix.dream.entity;

import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.ShoreLayout;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A drowned of the Dark Sea, animated with GeckoLib. Its claws afflict what
 * they hit, and on the shore it crumbles away at ebb tide.
 */
public class DarkSeaWretch extends Drowned implements GeoEntity {

    /**
     * REACH loops for as long as the 'reach' controller allows it; CLAW plays once each time it is
     * triggered.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation REACH = RawAnimation.begin().thenLoop("reach");
    private static final RawAnimation CLAW = RawAnimation.begin().thenPlay("claw");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public DarkSeaWretch(EntityType<? extends Drowned> type, Level level) {
        super(type, level);
        this.f_21364_ = 8;
    }

    /** Zombie base attributes, made tougher. */
    public static AttributeSupplier.Builder createWretchAttributes() {
        // Built on the Zombie builder from m_34328_ rather than Monster's, so any attribute not
        // overridden here keeps the value that builder sets.
        return Zombie.m_34328_()
                .m_22268_(Attributes.f_22276_, 30.0)
                .m_22268_(Attributes.f_22281_, 5.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22277_, 40.0)
                .m_22268_(Attributes.f_22284_, 2.0);
    }

    /** Does not burn in daylight. */
    @Override
    protected boolean m_5884_() {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "move", 4, state ->
                state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        controllers.add(new AnimationController<>(this, "reach", 5, state -> {
            // Arms reach out while the wretch is aggressive.
            if (this.m_5912_()) {
                return state.setAndContinue(REACH);
            }
            // Resetting before STOP makes the reach start again from its first frame the next time
            // m_5912_ turns true, rather than resuming mid-loop.
            state.getController().forceAnimationReset();
            return PlayState.STOP;
        }));
        // The predicate always stops, so this controller plays only what triggerAnim("attack",
        // "claw") starts.
        controllers.add(new AnimationController<>(this, "attack", 0, state -> PlayState.STOP)
                .triggerableAnim("claw", CLAW));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Triggered before the hit resolves, so the claw animation also plays on misses.
        this.triggerAnim("attack", "claw");
        boolean hit = super.m_7327_(target);
        // Effects go only to living targets that the inherited attack reports as hit: first 60
        // ticks at amplifier 1, then, if a draw from m_188501_ is below 0.3, a second effect for
        // 80 ticks at amplifier 0.
        if (hit && target instanceof LivingEntity living) {
            living.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 1), this);
            if (this.m_217043_().m_188501_() < 0.3F) {
                living.m_147207_(new MobEffectInstance(MobEffects.f_216964_, 80, 0), this);
            }
        }
        return hit;
    }

    /**
     * Shore wretches in the dream realm crumble away when the tide is at ebb.
     */
    @Override
    public void m_8107_() {
        super.m_8107_();
        // The modulo test comes first, so the level, dimension, tag and tide checks run only when
        // f_19797_ is a multiple of 40; the ServerLevel instanceof limits removal to the server
        // side.
        if (this.f_19797_ % 40 == 0
                && this.m_9236_() instanceof ServerLevel server
                && server.m_46472_() == DreamDimensions.DREAM_REALM && this.m_19880_().contains("shadowslave.shore_mob")
                && ShoreLayout.tide(server.m_46468_()) == ShoreLayout.Tide.EBB) {
            // Particles and sound are sent before m_146870_, so they appear at the mob's last
            // position.
            server.m_8767_(ParticleTypes.f_123765_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                    20, 0.3, 0.6, 0.3, 0.02);
            this.m_5496_(SoundEvents.f_11818_, 1.0F, 0.6F);
            this.m_146870_();
        }
    }
}
