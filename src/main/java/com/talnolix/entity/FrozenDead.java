package com.talnolix.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A frozen Dead: a vanilla {@link Stray} driven by GeckoLib animations.
 *
 * <p>It keeps a bow in its hand, but switches to a sword the moment its target closes to melee
 * range, and takes the bow back once the target is far away again or gone. Every swing that lands
 * also piles extra freezing onto the victim.
 */
public class FrozenDead extends Stray implements GeoEntity {
    /**
     * The swing plays once per trigger; the other three loop until the controller switches away.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation AIM = RawAnimation.begin().thenLoop("aim");
    private static final RawAnimation SWING = RawAnimation.begin().thenPlay("swing");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /** Inside this range the Dead stops shooting and swings the sword. Past it, bow. */
    private static final double MELEE_RANGE = 3.5;
    /** Past this distance from the target (or with no target), the Dead pulls the bow back out. */
    private static final double BOW_RANGE = 7.0;
    /** Ticks of freezing added by each landed melee hit. */
    private static final int FROST_PER_HIT = 80;

    public FrozenDead(EntityType<? extends Stray> type, Level level) {
        super((EntityType) type, level);
        this.f_21364_ = 6;
    }

    public static AttributeSupplier.Builder createFrozenDeadAttributes() {
        return AbstractSkeleton.m_32166_()
                .m_22268_(Attributes.f_22276_, 24.0)
                .m_22268_(Attributes.f_22277_, 24.0);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Only every tenth tick, so weapon swaps happen at most twice a second.
        if (this.f_19797_ % 10 != 0) {
            return;
        }
        // Swap the weapon by distance: sword in melee, bow at range. Checked every half-second
        // so the AI isn't flipping hands every tick on the range boundary.
        LivingEntity target = this.m_5448_();
        ItemStack hand = this.m_21205_();
        // Squared distances avoid a square root: 3.5 blocks compares against 12.25.
        if (target != null && hand.m_150930_(Items.f_42411_) && this.m_20280_(target) < MELEE_RANGE * MELEE_RANGE) {
            this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42425_));
            // A drop chance of zero keeps the swapped weapon from dropping on death.
            this.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
        } else if (hand.m_150930_(Items.f_42425_)
                && (target == null || this.m_20280_(target) > BOW_RANGE * BOW_RANGE)) {
            this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
            this.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
        }
    }

    //GeckoLib animations
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "move", 4,
                state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        controllers.add(new AnimationController<>(this, "aim", 4, state -> {
            // Aiming plays only while the mob is aggressive and holding the bow; otherwise the
            // pose is reset so it restarts cleanly next time.
            if (this.m_5912_() && this.m_21205_().m_150930_(Items.f_42411_)) {
                return state.setAndContinue(AIM);
            } else {
                state.getController().forceAnimationReset();
                return PlayState.STOP;
            }
        }));
        // Zero transition ticks so a triggered swing starts at once; the default state plays
        // nothing.
        controllers.add(new AnimationController<>(this, "attack", 0, state -> PlayState.STOP)
                .triggerableAnim("swing", SWING));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Triggered before the hit resolves, so a missed swing still animates.
        triggerAnim("attack", "swing");
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity living) {
            // Whatever the Dead hits keeps freezing, capped a little past fully frozen.
            int frozen = living.m_146888_() + FROST_PER_HIT;
            // The cap is the victim's full-freeze threshold plus 100 ticks, so repeated hits
            // cannot stack freezing without bound.
            living.m_146917_(Math.min(frozen, living.m_146891_() + 100));
        }
        return hit;
    }
}
