/*
 * Defines a stationary, GeckoLib-animated NPC. The constructor configures each instance once. The
 * goal list holds only floating and looking goals, so she turns toward players but has no goal
 * that walks. A main-hand click on the server side plays the "greet" animation on the "action"
 * controller and passes the ServerPlayer to Threadmending.open. The damage handler and two other
 * boolean hooks return false unconditionally, and animation state lives in the per-instance cache
 * that GeckoLib reads back through getAnimatableInstanceCache.
 */
package com.talnolix.entity;

import com.talnolix.trait.Threadmending;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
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
 * The Threadmender — a stationary, named NPC that never despawns.
 *
 * Right-clicking her with the main hand plays her greeting and opens the
 * Threadmending menu for the player.
 *
 * She is invulnerable and every source of damage is denied.
 */
public class Threadmender extends PathfinderMob implements GeoEntity {

    /**
     * IDLE loops for as long as the "move" controller runs it, while GREET plays once and is not
     * repeated until triggered again.
     */
    private static final RawAnimation IDLE  = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation GREET = RawAnimation.begin().thenPlay("special");

    /**
     * Built from this entity so that GeckoLib keeps animation state per instance;
     * getAnimatableInstanceCache must hand back this same object.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * The four setup calls run at construction, one of them taking the translated name component,
     * so every instance starts configured without spawn-time setup.
     */
    public Threadmender(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_20331_(true);
        m_21530_();
        m_6593_(Component.m_237115_("entity.shadowslave.threadmender"));
        m_20340_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }

    /**
     * Lower numbers take priority: FloatGoal at 0 runs ahead of the looking goals.
     * LookAtPlayerGoal follows players within 8 blocks, and RandomLookAroundGoal fills the idle
     * time.
     */
    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8f));
        f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Accepting only the main hand stops one click from being handled once per hand; the
        // m_6084_ check must also pass.
        if (hand == InteractionHand.MAIN_HAND && m_6084_()) {
            // Both sides reach the return below, but only the server-side ServerPlayer starts the
            // animation and opens the menu, so each happens once per click.
            if (player instanceof ServerPlayer sp) {
                triggerAnim("action", "greet");   // play her greeting
                Threadmending.open(sp);
            }
            return InteractionResult.m_19078_(m_9236_().m_5776_());
        }
        return InteractionResult.PASS;
    }

    // ------------------------------------------------------------------
    // She cannot be hurt, pushed or despawned
    // ------------------------------------------------------------------

    @Override public boolean m_6469_(DamageSource source, float amount) { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_6785_(double distance) { return false; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The predicate always sets IDLE and continues, with a 5-tick blend into it.
        controllers.add(new AnimationController<>(this, "move", 5,
                state -> state.setAndContinue(IDLE)));
        // The predicate returns STOP, so this controller plays only the triggerable "greet"; the
        // controller and animation names must match the strings passed to triggerAnim.
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("greet", GREET));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
