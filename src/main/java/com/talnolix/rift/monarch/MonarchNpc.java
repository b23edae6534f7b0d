/*
 * Defines a stationary, GeckoLib-animated Monarch mob that counts down a lifetime, sheds particles
 * matching its Monarch, and ignores most damage. A main-hand interaction is handed to
 * MonarchCovenant.interact. The lifetime counter is shared by setLifetime, leaveSoon, the per-tick
 * countdown and NBT save/load, and it starts at 20 * 60 * 10 = 12000 ticks, ten minutes at 20
 * ticks per second. The bless method only works because it uses the controller and animation names
 * registered in registerControllers.
 */
package com.talnolix.rift.monarch;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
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
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A spectral Monarch NPC that appears in the dream realm and offers a covenant when a player interacts with it.
 *
 * It is passive, can only be harmed by damage carrying a single tag, and never follows. It vanishes once its
 * lifetime runs out.
 */
public class MonarchNpc extends PathfinderMob implements GeoEntity {

    /**
     * IDLE loops as the controller's default state, while BLESS plays once when triggered and then
     * falls back to IDLE.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation BLESS = RawAnimation.begin().then("bless", Animation.LoopType.PLAY_ONCE);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Fixed per instance; it chooses the particle in the tick switch and the translation key in
     * m_7755_.
     */
    private final Monarch monarch;
    /** Server ticks until this Monarch dissipates. */
    private int lifetime = 20 * 60 * 10;
    /** Players needing a gentle warning, throttled per-player. */
    private final Map<UUID, Long> warned = new HashMap<>();

    public MonarchNpc(EntityType<? extends MonarchNpc> type, Level level, Monarch monarch) {
        super(type, level);
        this.monarch = monarch;
        // Drops no experience and is never despawned.
        this.f_21364_ = 0;
        m_21530_();
    }

    public Monarch monarch() {
        return monarch;
    }

    public void setLifetime(int ticks) {
        this.lifetime = ticks;
    }

    /**
     * Returns the live map rather than a copy, so package callers mutate this entity's state
     * directly; it is not written by m_7380_, so it empties whenever the entity is reloaded.
     */
    Map<UUID, Long> warned() {
        return warned;
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 400.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22277_, 16.0);
    }

    @Override
    protected void m_8099_() {
        // Stands its ground and watches - never follows, wanders, or attacks.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(2, new RandomLookAroundGoal(this));
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Any other hand returns PASS, so one click is handled once, for the main hand only.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // When the level reports f_46443_, it returns SUCCESS before any covenant logic, so
        // MonarchCovenant.interact runs only on the other branch.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;

        if (player instanceof ServerPlayer sp) {
            MonarchCovenant.interact(this, sp);
        }
        // CONSUME is returned even when the player is not a ServerPlayer and nothing was
        // forwarded.
        return InteractionResult.CONSUME;
    }

    /** Plays the blessing pose (server-driven). */
    public void bless() {
        // The "main" and "bless" strings must match the controller and triggerable names in
        // registerControllers, or the trigger finds nothing to play.
        this.triggerAnim("main", "bless");
    }

    /** Shortens the dissipation timer, so it vanishes soon. */
    public void leaveSoon() {
        // This can only shorten the timer, to at most 80 ticks (four seconds): 5000 becomes 80,
        // while 30 stays 30.
        this.lifetime = Math.min(this.lifetime, 20 * 4);
    }

    // === Behaviour =========================================================

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (this.m_9236_().f_46443_) {
            // Ambient particles matching the Monarch.
            if (this.f_19796_.m_188503_(2) == 0) {
                // The switch expression has no default, so every Monarch constant needs a case;
                // adding a constant to Monarch without one fails to compile.
                SimpleParticleType effect = switch (monarch) {
                    case FROST -> ParticleTypes.f_175821_;
                    case BEAST -> ParticleTypes.f_123797_;
                    case PLAGUE -> ParticleTypes.f_175833_;
                    case STONE -> ParticleTypes.f_123783_;
                    case DESTRUCTION -> ParticleTypes.f_123744_;
                    case SHADOW -> ParticleTypes.f_123765_;
                    case DEMON -> ParticleTypes.f_123745_;
                };
                this.m_9236_().m_7106_(effect,
                        this.m_20208_(0.8),
                        this.m_20186_() + this.f_19796_.m_188500_() * this.m_20206_(),
                        this.m_20262_(0.8),
                        0.0, 0.03, 0.0);
            }
            // Returning here keeps the lifetime countdown on the non-f_46443_ branch only.
            return;
        }

        // Pre-decrement: a lifetime of 1 becomes 0 and vanishes on this call, and a value set to 0
        // or below vanishes on the first call.
        if (--lifetime <= 0) {
            vanish();
        }
    }

    /** Removes this Monarch with a burst of particles and a sound. */
    public void vanish() {
        // Particles and sound need a ServerLevel, but removal below happens either way.
        if (this.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123789_,
                    this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(),
                    80, 0.5, 1.0, 0.5, 0.2);
            level.m_5594_(null, this.m_20183_(), SoundEvents.f_11852_,
                    SoundSource.NEUTRAL, 1.0F, 0.5F);
        }
        this.m_146870_();
    }

    /**
     * The && short-circuits, so untagged sources return false without ever reaching super, and no
     * health is lost.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Ignores all damage that lacks this tag.
        return source.m_269533_(DamageTypeTags.f_268738_) && super.m_6469_(source, amount);
    }

    public boolean m_6094_() {
        // Cannot be pushed.
        return false;
    }

    protected void m_6138_() {
        // Does not push other entities.
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    public boolean m_6573_(Player player) {
        // Cannot be leashed.
        return false;
    }

    @Override
    public boolean m_21532_() {
        return true;
    }

    @Override
    public Component m_7755_() {
        // Uses the same key format as MonarchSpawner.announce, so both show the same name.
        return Component.m_237115_("entity.ssriftbound." + monarch.key + "_monarch");
    }

    // === Persistence =======================================================

    @Override
    public void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Lifetime", lifetime);
    }

    @Override
    public void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        // A tag without the key leaves lifetime at its current value, 12000 unless already
        // changed.
        if (tag.m_128441_("Lifetime")) lifetime = tag.m_128451_("Lifetime");
    }

    // === Animation =========================================================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller blends over 6 ticks and resets to IDLE each frame unless a triggered
        // animation is playing.
        controllers.add(
                new AnimationController<>(this, "main", 6, state -> state.setAndContinue(IDLE))
                        .triggerableAnim("bless", BLESS)
        );
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // Always returns the single cache built when the field was initialised.
        return this.geoCache;
    }
}
