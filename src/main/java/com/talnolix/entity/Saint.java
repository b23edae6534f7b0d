/*
 * Defines a GeckoLib NPC that hands main-hand interactions to Saints, either to talk or to turn
 * away a player it was not summoned for. summonFor binds it to one player and starts a server-side
 * countdown in m_8119_ that calls vanish at zero, while client ticks only spawn particles. The
 * binding and remaining lifetime are saved, and a reload caps a bound saint's lifetime at 200
 * ticks. m_6469_ passes only damage in one tag, and greet and bless trigger animations on the
 * "action" controller.
 */
package com.talnolix.entity;

import com.talnolix.dream.saint.Saints;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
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

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

// An invulnerable saint that talks to players and, when summoned for one, vanishes
// after a set number of ticks.
public class Saint extends PathfinderMob implements GeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation GREET = RawAnimation.begin().thenPlay("greet");
    private static final RawAnimation BLESS = RawAnimation.begin().thenPlay("bless");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    // The player it was summoned for (null: anyone may talk to it); lifetime in ticks, -1 for none.
    private @Nullable UUID summonedFor = null;
    /**
     * Example: summonFor(p, 3) makes server ticks count 3 to 2 to 1 to 0 and vanish on the third;
     * 0 or any negative value never counts down, so the saint stays.
     */
    private int lifetime = -1;

    public Saint(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_20331_(true);
        this.m_21530_();
        // Sets a fixed name from a translation key; m_7378_ does not change it.
        this.m_6593_(Component.m_237115_("entity.shadowslave.saint"));
        this.m_20340_(true);
    }

    public static AttributeSupplier.Builder createSaintAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22276_, 100.0D);
    }

    /** Binds the saint to a player; it vanishes after the given number of ticks. */
    public void summonFor(ServerPlayer player, int ticks) {
        // Only records the UUID and tick count; a later call replaces both and restarts the
        // countdown.
        this.summonedFor = player.m_20148_();
        this.lifetime = ticks;
    }

    public @Nullable UUID summonedFor() { return summonedFor; }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Off-hand uses and a dead saint pass, so each click is handled only once, for the main
        // hand.
        if (hand != InteractionHand.MAIN_HAND || !this.m_6084_()) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) {
            // A saint summoned for someone else turns the player away.
            if (summonedFor != null && !summonedFor.equals(sp.m_20148_())) {
                Saints.say(sp, this, "saint.shadowslave.not_for_you");
            } else {
                // Reached both by the bound player and by anyone when summonedFor is null.
                Saints.talk(sp, this);
            }
        }
        // Both sides return the same m_19078_ result, but only the server side talks.
        return InteractionResult.m_19078_(this.m_9236_().m_5776_());
    }

    /**
     * Must match the "greet" trigger on the "action" controller; bless below works the same way
     * with "bless".
     */
    public void greet() { this.triggerAnim("action", "greet"); }

    public void bless() { this.triggerAnim("action", "bless"); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().m_5776_()) {
            // Occasional particles above its head.
            if (this.f_19796_.m_188503_(6) == 0) {
                // Subtracting 0.5 from each random draw centers the horizontal offset on the
                // saint, and the height starts 2.1 above its position.
                this.m_9236_().m_7106_(ParticleTypes.f_123810_,
                        m_20185_() + (f_19796_.m_188500_() - 0.5D) * 0.8D,
                        m_20186_() + 2.1D + f_19796_.m_188500_() * 0.3D,
                        m_20189_() + (f_19796_.m_188500_() - 0.5D) * 0.8D, 0.0D, 0.01D, 0.0D);
            }
        } else if (lifetime > 0 && --lifetime == 0) {
            // Reached only on the server: the decrement runs only while lifetime is positive, so
            // -1 and 0 never get here.
            vanish();
        }
    }

    /** Disappears in a burst of particles and a sound. */
    public void vanish() {
        // Particles and the sound need a ServerLevel, but m_146870_ below runs on any side.
        if (m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 1.0D, m_20189_(),
                    60, 0.3D, 1.2D, 0.3D, 0.05D);
            m_5496_(SoundEvents.f_11738_, 1.0F, 1.4F);
        }
        m_146870_();
    }

    /**
     * Untagged damage returns false before super.m_6469_ is called, so it has no effect at all.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only damage of the tagged type can hurt it.
        return source.m_269533_(DamageTypeTags.f_268738_) && super.m_6469_(source, amount);
    }

    @Override
    public boolean m_6094_() { return false; }

    @Override
    public boolean m_6785_(double dist) { return false; }

    @Override
    public boolean m_6573_(Player player) { return false; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The UUID is written only when bound, while Lifetime is always written, including -1.
        if (summonedFor != null) tag.m_128362_("SummonedFor", summonedFor);
        tag.m_128405_("Lifetime", lifetime);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing key restores the unbound state rather than keeping the current value.
        this.summonedFor = tag.m_128403_("SummonedFor") ? tag.m_128342_("SummonedFor") : null;
        // A missing Lifetime means no countdown; for example, a bound saint saved with 1000 ticks
        // resumes at 200, an unbound one keeps 1000, and values at or below 200 are unchanged.
        this.lifetime = tag.m_128441_("Lifetime") ? tag.m_128451_("Lifetime") : -1;
        // After a reload a summoned saint lingers at most 200 more ticks.
        if (this.summonedFor != null && this.lifetime > 200) this.lifetime = 200;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Loops idle with a 5-tick blend regardless of movement.
        controllers.add(new AnimationController<>(this, "idle", 5, state -> state.setAndContinue(IDLE)));
        // Silent until greet or bless triggers one of its two animations.
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("greet", GREET)
                .triggerableAnim("bless", BLESS));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
}
