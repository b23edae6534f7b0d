package com.talnolix.dream.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Phantom;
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
 * The Chained Wyrm: a phantom-based flier, { 44 HP, 7 damage }. On its first server tick it runs
 * the phantom spawn setup once and takes size 2; it never burns in daylight, and its lash slows
 * the target and drags it along the wyrm's flight direction. Geckolib loops the glide and plays
 * the lash on command.
 */
public class ChainedWyrm extends Phantom implements GeoEntity {
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("fly");
    private static final RawAnimation LASH = RawAnimation.begin().thenPlay("lash");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /** Set once the spawn setup has run on the first server tick; saved so it runs only once. */
    private boolean anchored = false;

    public ChainedWyrm(EntityType<? extends Phantom> type, Level level) {
        super(type, level);
        this.f_21364_ = 18;
    }

    public static AttributeSupplier.Builder createWyrmAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 44.0D)
                .m_22268_(Attributes.f_22281_, 7.0D)
                .m_22268_(Attributes.f_22284_, 4.0D)
                .m_22268_(Attributes.f_22277_, 48.0D);
    }

    @Override
    public void m_8119_() {
        // Setup runs once, on the first server tick, and is deferred to then rather than done in
        // the constructor.
        if (!this.anchored && m_9236_() instanceof ServerLevel server) {
            this.anchored = true;
            // run the phantom spawn setup at the current position, then fix the size at 2
            this.m_6518_(server, server.m_6436_(this.m_20183_()), MobSpawnType.EVENT, null, null);
            // Set after the spawn setup so its size is the one that sticks.
            this.m_33108_(2);
            // The size update sets the base damage to 6 + size; put back the declared 7.
            this.m_21051_(Attributes.f_22281_).m_22100_(7.0D);
        }
        // The setup runs before the parent tick, so that tick already sees the size of 2.
        super.m_8119_();
    }

    @Override
    protected boolean m_21527_() {
        return false; // never burns in sunlight
    }

    @Override
    public boolean m_7327_(Entity target) {
        this.triggerAnim("action", "lash");
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity living) {
            living.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 1), this);
            // Drag follows the wyrm's own velocity at 0.6 strength; at zero velocity the
            // normalized vector is zero, so only the 0.15 lift applies.
            Vec3 drag = this.m_20184_().m_82541_().m_82490_(0.6D);
            living.m_5997_(drag.f_82479_, 0.15D, drag.f_82481_);
            // Marks the target's velocity as changed so a player target's client receives the
            // drag.
            living.f_19864_ = true;
            this.m_5496_(SoundEvents.f_11744_, 1.2F, 0.6F);
        }
        return hit;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Saving the flag keeps the setup from running again after reload, which would otherwise
        // repeat it.
        tag.m_128379_("Anchored", this.anchored);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Reading the size sets the base damage again; put back the declared 7.
        this.m_21051_(Attributes.f_22281_).m_22100_(7.0D);
        // A tag without the key reads false, so the setup then runs on its first tick.
        this.anchored = tag.m_128471_("Anchored");
    }

    // ---------- geckolib ----------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // the glide is the only loop; there is no walk animation
        controllers.add(new AnimationController<>(this, "fly", 4, state -> state.setAndContinue(FLY)));
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("lash", LASH));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
}
