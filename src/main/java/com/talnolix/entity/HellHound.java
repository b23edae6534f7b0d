/*
 * Drives a fire hound whose behaviour scales with a fixed head count. Each server tick counts down
 * the breath cooldown, updates the boss bar, lands any extra bites queued by a successful melee
 * hit, and, on first seeing a target, rallies idle nearby hounds with the same ally value.
 * Three-headed hounds also run the fireball volley, the pack call and the rage aura in that order.
 * BreathGoal reads and resets the cooldown shared with the tick, and both the breath and the rage
 * pick victims through spares(). The nested Events class cancels drops and experience for hounds
 * tagged as summoned, and only the call counter is saved with the entity.
 */
package com.talnolix.entity;

import com.talnolix.aspect.Allies;
import com.talnolix.registry.ModEntities;

import java.util.EnumSet;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A fire-immune hound in three tiers by head count: one head, two heads, and
 * the three-headed Hellhound. Every bite sets the victim alight and each extra
 * head bites again shortly after. Hounds with two or more heads breathe fire;
 * the three-headed one has a boss bar, fires fireball volleys, howls up more
 * hounds as it loses health and rages below half health.
 */
public class HellHound extends Monster implements GeoEntity {

    /**
     * WALK and IDLE loop under the "move" controller, LEAP holds its last frame, and the three
     * one-shot clips are fired by name through the "action" controller.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation LEAP = RawAnimation.begin().thenPlayAndHold("leap");
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("bite");
    private static final RawAnimation BREATH = RawAnimation.begin().thenPlay("breath");
    private static final RawAnimation HOWL = RawAnimation.begin().thenPlay("howl");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /** Tag on hounds called by a howl; they drop no loot or experience. */
    public static final String SUMMONED_TAG = "shadowslave.hellhound_called";
    /** The call stops answering when this many of its kind are already near. */
    private static final int MAX_CALLED = 4;

    /** 1 = the hound, 2 = the brute, 3 = the Hellhound. Fixed for the mob's life. */
    private final int heads;

    /** Whether it has voiced the hunt yet (the howl that rallies nearby hounds). */
    private boolean howled = false;

    /** Extra bites still to land after a successful bite. */
    private int bitesLeft = 0;
    /**
     * Ticks until the next extra bite lands. biteDamage is taken once, at the first bite, as 60%
     * of the attribute value: if that value is the default builder's 13.0, each extra bite deals
     * 7.8.
     */
    private int biteTimer = 0;
    private float biteDamage = 0.0f;
    /** Ticks until the breath may be used again, and until the next fireball volley. */
    private int breathCooldown = 80;
    /**
     * Counts down only while a target exists, so the first volley comes at least 100 targeted
     * ticks in; neither timer is saved, so both return to these values on load.
     */
    private int volleyTimer = 100;
    /** Pack calls already answered. */
    private int calls = 0;

    /**
     * Non-null only for three or more heads; every use checks for null first.
     */
    private final ServerBossEvent bossBar;

    /**
     * The tier ternaries here and elsewhere treat any head count other than 1 or 2 as the third
     * tier, but the boss bar needs heads >= 3.
     */
    public HellHound(EntityType<? extends Monster> type, Level level, int heads) {
        super(type, level);
        this.heads = heads;
        this.f_21364_ = heads == 1 ? 6 : (heads == 2 ? 15 : 40);
        this.bossBar = heads >= 3
                ? (ServerBossEvent) new ServerBossEvent(this.m_5446_(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10).m_7003_(false)
                : null;
        this.m_21441_(BlockPathTypes.LAVA, 8.0f);
        this.m_21441_(BlockPathTypes.DANGER_FIRE, 0.0f);
        this.m_21441_(BlockPathTypes.DAMAGE_FIRE, 0.0f);
    }

    public int heads() {
        return heads;
    }

    /**
     * Any value other than 1 or 2 falls to the default builder, the same as the constructor's
     * ternaries; only the two larger tiers set f_22278_.
     */
    public static AttributeSupplier.Builder createAttributes(int heads) {
        return switch (heads) {
            case 1 -> Monster.m_33035_()
                    .m_22268_(Attributes.f_22276_, 20.0)
                    .m_22268_(Attributes.f_22281_, 4.0)
                    .m_22268_(Attributes.f_22284_, 2.0)
                    .m_22268_(Attributes.f_22279_, 0.34)
                    .m_22268_(Attributes.f_22277_, 32.0);
            case 2 -> Monster.m_33035_()
                    .m_22268_(Attributes.f_22276_, 60.0)
                    .m_22268_(Attributes.f_22281_, 8.0)
                    .m_22268_(Attributes.f_22284_, 4.0)
                    .m_22268_(Attributes.f_22279_, 0.32)
                    .m_22268_(Attributes.f_22278_, 0.3)
                    .m_22268_(Attributes.f_22277_, 32.0);
            default -> Monster.m_33035_()
                    .m_22268_(Attributes.f_22276_, 160.0)
                    .m_22268_(Attributes.f_22281_, 13.0)
                    .m_22268_(Attributes.f_22284_, 10.0)
                    .m_22268_(Attributes.f_22279_, 0.30)
                    .m_22268_(Attributes.f_22278_, 0.8)
                    .m_22268_(Attributes.f_22277_, 40.0);
        };
    }

    /** Never on peaceful; the Nether uses its own spawn check. */
    public static boolean checkHellhoundSpawnRules(EntityType<? extends Monster> type, ServerLevelAccessor level,
                                                   MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Peaceful is checked before the dimension test, so it refuses spawns in every dimension.
        if (level.m_46791_() == Difficulty.PEACEFUL) return false;
        return level.m_6018_().m_46472_() == Level.f_46429_
                ? m_219019_(type, level, reason, pos, random)
                : m_219013_(type, level, reason, pos, random);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        if (heads >= 2) this.f_21345_.m_25352_(1, new BreathGoal(this));
        if (heads < 3) this.f_21345_.m_25352_(3, new LeapAtTargetGoal(this, 0.4f));
        this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, heads == 1 ? 1.2d : 1.1d, true));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.85d));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 10.0f));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));

        // The hurt-by goal has priority 1, ahead of the player targeting at 2.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, HellHound.class).m_26044_());
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public boolean m_6126_() {
        return true;
    }

    @Override
    public boolean m_5825_() {
        return true;
    }

    /** The three-headed hound takes no fall damage. */
    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        // For three heads this returns false without ever calling the super method.
        return heads < 3 && super.m_142535_(fallDistance, multiplier, source);
    }

    // -- client-side particles ----------------------------------------------

    @Override
    public void m_8107_() {
        super.m_8107_();
        // The flag is checked on the level, so none of these particles are spawned on the server.
        if (this.m_9236_().f_46443_) {
            // Flames flickering off the body; smoke where it looks ahead.
            float scale = heads == 1 ? 1.0f : (heads == 2 ? 1.3f : 1.7f);
            // One tick in three spawns a body particle, and a third of those use the first type,
            // so that type shows on about one tick in nine.
            if (f_19796_.m_188503_(3) == 0) {
                this.m_9236_().m_7106_(f_19796_.m_188503_(3) == 0 ? ParticleTypes.f_123744_ : ParticleTypes.f_175834_,
                        this.m_20208_(0.5), this.m_20186_() + this.m_20206_() * (0.6 + f_19796_.m_188500_() * 0.4),
                        this.m_20262_(0.5), 0.0, 0.03, 0.0);
            }
            // The scale pushes the smoke further out along the look vector for bigger hounds: 0.9
            // × 1.7 puts it 1.53 blocks ahead of the three-headed one.
            if (f_19796_.m_188503_(6) == 0) {
                this.m_9236_().m_7106_(ParticleTypes.f_123762_,
                        this.m_20185_() + this.m_20154_().f_82479_ * 0.9 * scale, this.m_20188_() - 0.1,
                        this.m_20189_() + this.m_20154_().f_82481_ * 0.9 * scale, 0.0, 0.04, 0.0);
            }
        }
    }

    // -- server tick: bites, howl, pack calls, rage -------------------------

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Counts down on every tick, with or without a target, so the breath can recharge while
        // the hound is idle.
        if (breathCooldown > 0) breathCooldown--;
        // The bar shows the health fraction, e.g. 80 of 160 gives 0.5.
        if (bossBar != null) bossBar.m_142711_(this.m_21223_() / this.m_21233_());

        LivingEntity target = this.m_5448_();
        // Bites run before the null check so that, when the target is lost, the next due bite sees
        // null and clears the queue.
        tickBites(target);

        if (target == null) {
            // Clearing the flag lets the next target acquired trigger the rally again.
            howled = false;
            return;
        }

        // Only hounds within the 16-block box that have no target and the same ally value are
        // rallied; two wild hounds both give null and match. Marking them as howled stops each one
        // from rallying in turn.
        if (!howled) {
            howled = true;
            this.m_5496_(SoundEvents.f_12620_, 1.8f, this.m_6100_());
            // The howl rallies the kennel within earshot.
            for (HellHound h : this.m_9236_().m_6443_(HellHound.class,
                    this.m_20191_().m_82400_(16.0), o -> o != this && o.m_5448_() == null
                            && Objects.equals(Allies.allyOf(o), Allies.allyOf(this)))) {
                h.m_6710_(target);
                h.howled = true;
            }
        }

        if (heads >= 3) {
            tickVolley(target);
            tickCalls(target);
            tickRage();
        }
    }

    /** Each maw worries the victim on its own — if the target lets them land. */
    @Override
    public boolean m_7327_(Entity entity) {
        // The animation is triggered before the hit is resolved, so it plays even on a miss.
        triggerAnim("action", "bite");
        boolean hit = super.m_7327_(entity);
        if (hit) {
            // Fire is set at 3, 4 or 6 by tier, and only when the hit lands.
            entity.m_20254_(heads == 1 ? 3 : (heads == 2 ? 4 : 6));
            if (heads > 1) {
                // The rest of the maws worry it too, a breath apart.
                bitesLeft = heads - 1;
                biteTimer = 5;
                biteDamage = (float) this.m_21133_(Attributes.f_22281_) * 0.6f;
            }
        }
        return hit;
    }

    private void tickBites(LivingEntity target) {
        if (bitesLeft <= 0) return;
        // The decrement comes first, so a timer of 5 fires on the fifth tick after it was set.
        if (--biteTimer > 0) return;
        bitesLeft--;
        biteTimer = 5;
        // Reach is compared squared: a hound 1.0 wide against a 0.6-wide target allows (1.4 + 0.6
        // + 1)² = 9. A dead, missing or out-of-reach target drops every remaining bite.
        if (target == null || !target.m_6084_()
                || m_20280_(target) > Math.pow(this.m_20205_() * 1.4 + target.m_20205_() + 1.0, 2)) {
            bitesLeft = 0;
            return;
        }
        // The fire and the sound follow only if the damage call reports that it was applied.
        if (target.m_6469_(this.m_269291_().m_269333_(this), biteDamage)) {
            target.m_20254_(heads == 2 ? 4 : 6);
            this.m_5496_(SoundEvents.f_12619_, 1.0f, this.m_6100_() + 0.15f);
        }
    }

    private void tickVolley(LivingEntity target) {
        if (--volleyTimer > 0) return;
        double dist = this.m_20270_(target);
        // Outside the 9–24 block band or without line of sight, it retries in 20 ticks without
        // firing.
        if (dist < 9.0 || dist > 24.0 || !this.m_142582_(target)) {
            volleyTimer = 20;
            return;
        }
        // A fired volley waits 80 to 119 ticks before the next one.
        volleyTimer = 80 + f_19796_.m_188503_(40);
        triggerAnim("action", "breath");
        this.m_5496_(SoundEvents.f_11705_, 1.4f, 0.6f);

        // One shot per maw, fanned across the heads.
        Vec3 side = Vec3.m_82498_(0.0f, this.m_146908_() + 90.0f);
        for (int i = -1; i <= 1; i++) {
            Vec3 from = new Vec3(this.m_20185_() + side.f_82479_ * i * 0.6, this.m_20188_() - 0.1,
                    this.m_20189_() + side.f_82481_ * i * 0.6);
            // Each shot aims from its own start point at the target's mid-height. Gaussian jitter
            // of scale 0.5 is added to the horizontal parts only.
            Vec3 aim = target.m_20182_().m_82520_(0, target.m_20206_() / 2.0f, 0).m_82546_(from);
            SmallFireball fb = new SmallFireball(this.m_9236_(), this, aim.f_82479_ + f_19796_.m_188583_() * 0.5,
                    aim.f_82480_, aim.f_82481_ + f_19796_.m_188583_() * 0.5);
            fb.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
            this.m_9236_().m_7967_(fb);
        }
    }

    /** A wounded brute howls hounds to its side, once per third of its health lost. */
    private void tickCalls(LivingEntity target) {
        // due counts the thirds lost: at half health it is 1, at 20% it is 2. calls never goes
        // down, and it is saved, so healing or reloading does not repeat a call.
        float frac = this.m_21223_() / this.m_21233_();
        int due = frac < 1.0f / 3.0f ? 2 : (frac < 2.0f / 3.0f ? 1 : 0);
        if (calls >= due || !(this.m_9236_() instanceof ServerLevel server)) return;

        // An allied hound uses up its thresholds without summoning anything.
        if (Allies.allyOf(this) != null) {     // an allied hound calls no pack
            calls = due;
            return;
        }

        calls = due;
        triggerAnim("action", "howl");
        this.m_5496_(SoundEvents.f_12620_, 3.0f, 0.45f);

        // Only hounds carrying the summoned tag within 32 blocks are counted, not every hound
        // nearby.
        int local = this.m_9236_().m_6443_(HellHound.class, this.m_20191_().m_82400_(32.0),
                h -> h.m_19880_().contains(SUMMONED_TAG)).size();
        // A call adds at most two pups and stops once the count reaches four: with three already
        // tagged nearby, only one spawns.
        for (int i = 0; i < 2 && local < MAX_CALLED; i++, local++) {
            HellHound pup = ModEntities.HELLHOUND.get().m_20615_(server);
            // If creation fails the rest of the call is dropped, but calls has already moved on.
            if (pup == null) return;
            double angle = f_19796_.m_188500_() * Math.PI * 2.0;
            // Pups are placed on a 3-block circle at a random angle, at the caller's height.
            pup.m_7678_(this.m_20185_() + Math.cos(angle) * 3.0, this.m_20186_(),
                    this.m_20189_() + Math.sin(angle) * 3.0, f_19796_.m_188501_() * 360.0f, 0.0f);
            pup.m_20049_(SUMMONED_TAG);
            // The spawn is finalized, the target set and the hound marked as howled before it is
            // added to the level, so the pup does not rally others.
            pup.m_6518_(server, server.m_6436_(pup.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
            pup.m_6710_(target);
            pup.howled = true;
            server.m_7967_(pup);
            server.m_8767_(ParticleTypes.f_123756_, pup.m_20185_(), pup.m_20186_() + 0.5, pup.m_20189_(),
                    10, 0.4, 0.3, 0.4, 0.1);
        }
    }

    /** Below half health the brute grows stronger and scorches everything pressed against it. */
    private void tickRage() {
        // Health exactly at half does not rage; the effects and the aura apply only on every 20th
        // tick and only on a server level.
        if (this.m_21223_() > this.m_21233_() / 2.0f || this.f_19797_ % 20 != 0
                || !(this.m_9236_() instanceof ServerLevel server)) return;
        // Both effects last 40 ticks but are renewed every 20, so they never lapse while the hound
        // stays below half.
        this.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 40, 0, false, false));
        this.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 40, 0, false, false));
        server.m_8767_(ParticleTypes.f_123744_, this.m_20185_(), this.m_20186_() + 0.3, this.m_20189_(),
                24, this.m_20205_() * 0.9, 0.2, this.m_20205_() * 0.9, 0.01);
        // Every living entity within the 2.5-block box that spares() rejects takes 2 damage, and
        // fire if the damage applied.
        for (LivingEntity e : this.m_9236_().m_6443_(LivingEntity.class,
                this.m_20191_().m_82400_(2.5), e -> !spares(e))) {
            if (e.m_6469_(this.m_269291_().m_269333_(this), 2.0f)) {
                e.m_20254_(3);
            }
        }
    }

    /**
     * Shared by the rage aura and the breath. An allied hound spares every player and anything
     * Allies.isFriendly accepts for its master, while a wild one spares only other wild hounds, so
     * it burns allied hounds and players.
     */
    boolean spares(LivingEntity e) {
        if (e == this || !e.m_6084_()) return true;
        if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) return true;
        UUID master = Allies.allyOf(this);
        if (master != null) {
            return e instanceof Player || Allies.isFriendly(master, e);
        }
        // A wild hound spares other wild hounds.
        return e instanceof HellHound && Allies.allyOf(e) == null;
    }

    // -- boss bar (three heads only) ----------------------------------------

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        // The bar is shown only to players tracking a wild hound, while removal below runs
        // whatever the ally state.
        if (bossBar != null && Allies.allyOf(this) == null) bossBar.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        if (bossBar != null) bossBar.m_6539_(player);
    }

    @Override
    public void m_6593_(@Nullable Component name) {
        super.m_6593_(name);
        // The bar title follows the display name, whether custom or default.
        if (bossBar != null) bossBar.m_6456_(this.m_5446_());
    }

    // -- persistence --------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only the call count is saved; the bite queue, the timers and the howled flag start fresh
        // after a reload.
        tag.m_128405_("HellhoundCalls", calls);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        calls = tag.m_128451_("HellhoundCalls");
        // The title is refreshed after the superclass has read the saved data.
        if (bossBar != null) bossBar.m_6456_(this.m_5446_());
    }

    // -- animation ----------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The number is the transition length in ticks, here 4 between walk and idle.
        controllers.add(new AnimationController<>(this, "move", 4, state ->
                state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        // When the conditions fail, the reset makes the next leap start again from its first
        // frame.
        controllers.add(new AnimationController<>(this, "leap", 3, state -> {
            // Only the lesser hounds leap.
            if (heads < 3 && !this.m_20096_() && !this.m_20069_() && !this.m_20077_()
                    && this.m_5448_() != null) {
                return state.setAndContinue(LEAP);
            }
            state.getController().forceAnimationReset();
            return PlayState.STOP;
        }));
        // This controller stops by default and only plays the bite, breath and howl clips named in
        // triggerAnim calls.
        controllers.add(new AnimationController<HellHound>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("bite", BITE)
                .triggerableAnim("breath", BREATH)
                .triggerableAnim("howl", HOWL));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    // -- audio --------------------------------------------------------------

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12619_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12621_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12618_;
    }

    @Override
    public float m_6100_() {
        // The tier base gets ±0.05 of random spread, e.g. 0.40 to 0.50 for three heads; the extra
        // bites add 0.15 to it.
        float base = heads == 1 ? 0.75f : (heads == 2 ? 0.6f : 0.45f);
        return base + (f_19796_.m_188501_() - 0.5f) * 0.1f;
    }

    // -- the breath goal ----------------------------------------------------

    /**
     * Sustained fire from each head toward the target: the server sends flame
     * particles along every jet and, every fifth tick, burns what stands in the
     * cone and in sight.
     */
    static class BreathGoal extends Goal {
        private final HellHound hound;
        private int ticks;

        BreathGoal(HellHound hound) {
            this.hound = hound;
            // Claiming MOVE and LOOK keeps other goals that need those flags from running during
            // the breath.
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        private double range() {
            return hound.heads >= 3 ? 9.0 : 7.0;
        }

        @Override
        public boolean m_8036_() {
            LivingEntity t = hound.m_5448_();
            if (hound.breathCooldown > 0 || t == null || !t.m_6084_()) return false;
            double d = hound.m_20270_(t);
            // The target must be more than 2.5 blocks away and closer than the range minus one (8
            // for three heads), in sight, and pass a one-in-ten roll each check.
            return d > 2.5 && d < range() - 1.0 && hound.m_142582_(t)
                    && hound.m_217043_().m_188503_(10) == 0;
        }

        @Override
        public void m_8056_() {
            // The breath lasts 30 ticks, and the hound's path is stopped so it stands still while
            // breathing.
            ticks = 30;
            hound.m_21573_().m_26573_();
            hound.triggerAnim("action", "breath");
            hound.m_5496_(SoundEvents.f_11705_, 1.2f, 0.5f);
        }

        @Override
        public boolean m_8045_() {
            // It ends early if the target dies or is lost; m_8041_ then sets the cooldown either
            // way.
            return ticks > 0 && hound.m_5448_() != null && hound.m_5448_().m_6084_();
        }

        @Override
        public void m_8037_() {
            ticks--;
            LivingEntity t = hound.m_5448_();
            if (t == null) return;
            hound.m_21563_().m_24960_(t, 30.0f, 30.0f);

            Level level = hound.m_9236_();
            if (!(level instanceof ServerLevel server)) return;

            // Flame jets from each maw toward the victim, spreading with distance.
            Vec3 look = t.m_146892_().m_82546_(hound.m_146892_()).m_82541_();
            Vec3 side = Vec3.m_82498_(0.0f, hound.m_146908_() + 90.0f);
            double radius = range();
            for (int h = 0; h < hound.heads; h++) {
                // Offsets are centred on the head: three heads give -1, 0 and 1, and two give -0.5
                // and 0.5, each times 0.45 of the width.
                double off = (h - (hound.heads - 1) / 2.0) * 0.45 * hound.m_20205_();
                Vec3 mouth = hound.m_146892_()
                        .m_82549_(look.m_82490_(hound.m_20205_() * 0.7)).m_82549_(side.m_82490_(off));
                for (int k = 0; k < 4; k++) {
                    // Particles land at a random distance between 0.4 and the range, and the
                    // spread grows 0.12 per block, so 0.84 at 7 blocks.
                    double dist = 0.4 + hound.m_217043_().m_188500_() * (radius - 0.4);
                    Vec3 p = mouth.m_82549_(look.m_82490_(dist));
                    double spread = 0.12 * dist;
                    server.m_8767_(ParticleTypes.f_123744_, p.f_82479_, p.f_82480_, p.f_82481_, 1,
                            spread, spread, spread, 0.01);
                }
            }

            // Every fifth tick, burn everything in the cone and in sight.
            if (ticks % 5 != 0) return;
            float dmg = hound.heads >= 3 ? 3.5f : 2.0f;
            for (LivingEntity e : server.m_6443_(LivingEntity.class,
                    hound.m_20191_().m_82400_(radius), e2 -> !hound.spares(e2))) {
                // Measured from the hound's eye to the victim's mid-height. The 0.01 floor skips
                // normalizing a near-zero vector.
                Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2.0f, 0).m_82546_(hound.m_146892_());
                double d = to.m_82553_();
                if (d > radius || d < 0.01) continue;
                if (to.m_82541_().m_82526_(look) < 0.82) continue;       // outside the ~35 deg cone
                if (!hound.m_142582_(e)) continue;
                if (e.m_6469_(hound.m_269291_().m_269333_(hound), dmg)) {
                    e.m_20254_(5);
                }
            }
        }

        @Override
        public void m_8041_() {
            // Shorter cooldown for the three-headed hound.
            hound.breathCooldown = (hound.heads >= 3 ? 100 : 140) + hound.m_217043_().m_188503_(40);
        }
    }

    /** Hounds called by a howl drop neither loot nor experience. */
    @Mod.EventBusSubscriber(modid = "shadowslave")
    public static final class Events {

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onDrops(LivingDropsEvent event) {
            // HIGHEST priority cancels the drops before listeners at lower priority see the event.
            if (event.getEntity() instanceof HellHound hound
                    && hound.m_19880_().contains(SUMMONED_TAG)) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onExperience(LivingExperienceDropEvent event) {
            // Uses the same tag test as the drops handler, so loot and experience are both
            // cancelled for any summoned hound.
            if (event.getEntity() instanceof HellHound hound
                    && hound.m_19880_().contains(SUMMONED_TAG)) {
                event.setCanceled(true);
            }
        }

        private Events() {
        }
    }
}
