/*
 * Defines a boss mob built on the Ravager that adds a timed ground stomp, a telegraphed
 * straight-line charge, a one-way enrage below half health and a teleport back to a home point
 * after a long fall. Each server AI step counts down the shared cooldowns, checks for enrage, runs
 * the stomp state machine and then the home check, while ChargeGoal runs through the goal selector
 * and reads and writes the beast's cooldown, charging and action fields directly. The current
 * action and the enraged flag are packed into one synced byte that the GeckoLib controllers read
 * on the client to choose telegraph animations.
 */
package com.talnolix.entity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Horned Beast — a mountain boss. A slow brute with a charge,
 * {@link #stomp() a shockwave stomp on melee range}, and an
 * {@link #enrage() enrage at half health}.
 */
public class HornedBeast extends Ravager implements GeoEntity {
    // ---- animations ----
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation CHARGE_WINDUP_ANIM =
            RawAnimation.begin().thenLoop("charge_windup");
    private static final RawAnimation CHARGE_ANIM = RawAnimation.begin().thenLoop("charge");
    /**
     * Held on its last frame rather than looped, so the crouch stays in place for the whole
     * 24-tick stomp windup until the action returns to none.
     */
    private static final RawAnimation STOMP_WINDUP_ANIM =
            RawAnimation.begin().thenPlayAndHold("stomp_windup");
    private static final RawAnimation STUNNED = RawAnimation.begin().thenLoop("stunned");
    private static final RawAnimation ROAR = RawAnimation.begin().thenPlay("roar");
    private static final RawAnimation GORE = RawAnimation.begin().thenPlay("gore");

    /**
     * One cache per entity instance, returned to GeckoLib through getAnimatableInstanceCache so
     * every beast animates on its own.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    /**
     * Fixed identifiers give each enrage modifier the same identity every time it is applied,
     * which lets addIfMissing find it and skip adding a second copy.
     */
    private static final java.util.UUID ENRAGE_SPEED_ID =
            java.util.UUID.fromString("8d2c41a7-3b6e-4f0a-9e15-6c4b2f7d9a01");
    private static final java.util.UUID ENRAGE_DAMAGE_ID =
            java.util.UUID.fromString("8d2c41a7-3b6e-4f0a-9e15-6c4b2f7d9a02");

    // Synced action state. The low bits drive the action-controller
    // animation; ENRAGED_BIT is set independently of the others so an
    // in-progress charge or stomp keeps its windup animation AND the
    // enraged posture — enrage shows for the whole fight from then on.
    private static final net.minecraft.network.syncher.EntityDataAccessor<Byte> DATA_ACTION =
            net.minecraft.network.syncher.SynchedEntityData.m_135353_(
                    HornedBeast.class,
                    net.minecraft.network.syncher.EntityDataSerializers.f_135027_);
    /**
     * Action codes must fit in the low three bits (0 to 7) because bit value 8 is reserved for the
     * enraged flag in the same byte.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_CHARGE_WINDUP = 1;
    public static final int ACTION_CHARGING = 2;
    public static final int ACTION_STOMP_WINDUP = 3;
    private static final int ENRAGED_BIT = 8;

    /**
     * Masks off the enraged bit, so a stored byte of 11 (enraged, stomp windup) reads back as 11 &
     * 7 = 3, ACTION_STOMP_WINDUP.
     */
    public int getAction() {
        return this.f_19804_.m_135370_(DATA_ACTION) & 7;
    }

    public boolean isEnragedVisual() {
        return (this.f_19804_.m_135370_(DATA_ACTION) & ENRAGED_BIT) != 0;
    }

    /**
     * Always re-ORs the current enraged flag, so changing the action never clears the enraged
     * posture; for example, setAction(2) while enraged stores 2 | 8 = 10.
     */
    void setAction(int action) {
        this.f_19804_.m_135381_(DATA_ACTION,
                (byte) ((action & 7) | (this.enraged ? ENRAGED_BIT : 0)));
    }

    /**
     * Used for the stomp hit box, the circular distance cut-off and the particle spread, so one
     * value keeps the visual and the damage area matched.
     */
    private static final double STOMP_RADIUS = 4.5;
    private static final int STOMP_WINDUP = 24;              // 1.2 s tell
    private boolean enraged = false;
    int chargeCooldown = 100;                                // 5 s after spawn
    boolean charging = false;                                // blocks stomping mid-charge
    /**
     * Counted down once per AI step, so at 20 ticks per second the first stomp becomes possible 6
     * seconds after spawn.
     */
    private int stompCooldown = 120;
    /** Ticks until the queued stomp detonates (windup), 0 = idle. */
    int stompWindup = 0;
    /**
     * While null, keepOnMountain does nothing; it is set through setHome or restored from the
     * saved HomeX, HomeY and HomeZ values.
     */
    @Nullable private Vec3 home = null;                      // the mountaintop it defends

    public HornedBeast(EntityType<? extends Ravager> type, Level level) {
        super(type, level);
        this.f_21364_ = 50;                                  // experience reward
        this.m_37897_(false);                                // never joins raids
    }

    /**
     * Starts from the Ravager attribute set and overrides four values; the 10.0 base attack damage
     * also scales the stomp and charge damage.
     */
    public static AttributeSupplier.Builder createBeastAttributes() {
        return Ravager.m_33371_()
                .m_22268_(Attributes.f_22276_, 120.0)        // 60 hearts
                .m_22268_(Attributes.f_22281_, 10.0)         // 5 hearts per hit
                .m_22268_(Attributes.f_22277_, 48.0)         // follow range
                .m_22268_(Attributes.f_22278_, 0.9);         // knockback resistance
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // The default of 0 means no action and no enraged bit, which matches a freshly spawned
        // beast.
        this.f_19804_.m_135372_(DATA_ACTION, (byte) 0);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();                                     // Ravager goals
        // Added after the inherited Ravager goals at priority 3; its MOVE, LOOK and JUMP flags
        // keep it from running alongside other goals that claim the same flags.
        this.f_21345_.m_25352_(3, new ChargeGoal(this));
    }

    public void setHome(Vec3 home) {
        this.home = home;
    }

    public boolean isEnraged() {
        return enraged;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Both cooldowns tick here whatever else the beast is doing, so time spent stunned or
        // charging still counts toward the next attack.
        if (this.chargeCooldown > 0) this.chargeCooldown--;
        if (this.stompCooldown > 0) this.stompCooldown--;

        // Half health: rage, forever.
        if (!this.enraged && this.m_21223_() < this.m_21233_() / 2f) {
            // With 120 max health, enrage fires on the first step where health drops below 60; the
            // flag is never cleared, so this branch runs once.
            enrage();
        }
        // Smoke creeping off the shoulders once it's enraged.
        if (this.enraged && this.f_19797_ % 10 == 0
                && this.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123755_,
                    this.m_20185_(), this.m_20186_() + 2.4, this.m_20189_(),
                    2, 0.6, 0.2, 0.6, 0.01);
        }
        // The stomp runs before the home check, so a stomp released on the same tick as a
        // fall-back teleport still hits around the pre-teleport position.
        tickStomp();
        keepOnMountain();
    }

    // ---- animations ------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Movement and idle loop on their own controller with a 5-tick blend, so they keep playing
        // under the action and attack layers.
        controllers.add(new AnimationController<>(this, "move", 5, state ->
                state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        // The action controller plays the telegraph animation for the
        // current action; when idle, stun and roar reuse the same controller.
        controllers.add(new AnimationController<>(this, "action", 3, state -> {
            // Reads the synced action byte, so the client picks the telegraph from the value the
            // server last wrote with setAction.
            switch (getAction()) {
                case ACTION_CHARGE_WINDUP:
                    return state.setAndContinue(CHARGE_WINDUP_ANIM);
                case ACTION_CHARGING:
                    return state.setAndContinue(CHARGE_ANIM);
                case ACTION_STOMP_WINDUP:
                    return state.setAndContinue(STOMP_WINDUP_ANIM);
                default:
                    if (this.m_33364_() > 0) return state.setAndContinue(STUNNED);
                    if (this.m_33366_() > 0) return state.setAndContinue(ROAR);
                    // Resetting when nothing plays ensures the next windup starts from its first
                    // frame instead of resuming a half-finished animation.
                    state.getController().forceAnimationReset();
                    return PlayState.STOP;
            }
        }));
        // Melee (inherited from Ravager) plays the triggerable gore animation.
        controllers.add(new AnimationController<>(this, "attack", 0, state -> PlayState.STOP)
                .triggerableAnim("gore", GORE));
    }

    // ---- melee: gore -----------------------------------------------------

    @Override
    public boolean m_7327_(net.minecraft.world.entity.Entity target) {
        // The gore animation is triggered before the inherited attack resolves, so it plays on
        // every attempt whether or not the hit lands.
        this.triggerAnim("attack", "gore");
        return super.m_7327_(target);
    }

    // ---- enrage ----------------------------------------------------------

    private void enrage() {
        // The flag is set before setAction rewrites the byte, so the current action is kept and
        // the enraged bit is added in one synced update.
        this.enraged = true;
        setAction(getAction());
        applyEnrageModifiers();
        this.m_5496_(SoundEvents.f_12363_, 3.0f, 0.55f);
        if (this.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123792_,
                    this.m_20185_(), this.m_20186_() + 2.5, this.m_20189_(), 12,
                    1.2, 0.5, 1.2, 0.1);
        }
    }

    /** Applied on enrage and reapplied from the NBT flag on load. */
    private void applyEnrageModifiers() {
        // The speed modifier adds 15% of base speed, and the damage modifier lifts base attack
        // from 10 to 12, which raises stomp and charge damage too.
        addIfMissing(this.m_21051_(Attributes.f_22279_),
                new AttributeModifier(ENRAGE_SPEED_ID, "Horned Beast enrage speed",
                        0.15, AttributeModifier.Operation.MULTIPLY_BASE));
        addIfMissing(this.m_21051_(Attributes.f_22281_),
                new AttributeModifier(ENRAGE_DAMAGE_ID, "Horned Beast enrage damage",
                        2.0, AttributeModifier.Operation.ADDITION));
    }

    private static void addIfMissing(@Nullable AttributeInstance instance, AttributeModifier modifier) {
        // Looks the modifier up by its fixed id, so calling this from both enrage and load never
        // stacks a second copy, and a missing attribute is skipped.
        if (instance != null && instance.m_22111_(modifier.m_22209_()) == null) {
            instance.m_22118_(modifier);
        }
    }

    // ---- stomp -----------------------------------------------------------

    private void tickStomp() {
        // While a windup is queued, each step counts it down and stops navigation, so the beast
        // stays rooted for all 24 ticks before the stomp.
        if (this.stompWindup > 0) {
            this.stompWindup--;
            this.m_21573_().m_26573_();                      // rooted through the wind-up
            if (this.stompWindup == 0) {
                // The action is cleared before the stomp resolves, so the held windup pose is
                // released on the same tick as the shockwave.
                setAction(ACTION_NONE);
                stomp();
            }
            return;
        }
        // A stomp only starts with a target, no charge in progress, the cooldown expired, the
        // beast on the ground, no stun timer running and the target closer than 4.5 blocks
        // (squared distance under 20.25).
        LivingEntity target = this.m_5448_();
        // Start the 1.2 s windup when a target is within stomp radius.
        if (target != null && !this.charging && this.stompCooldown <= 0
                && this.m_20096_() && this.m_33364_() == 0
                && this.m_20280_(target) < 4.5 * 4.5) {
            this.stompWindup = STOMP_WINDUP;
            setAction(ACTION_STOMP_WINDUP);
            this.m_5496_(SoundEvents.f_12363_, 1.5f, 1.4f);  // guttural tremble cue
        }
    }

    private void stomp() {
        // The cooldown is set at detonation, not at windup start, so the windup's 24 ticks are not
        // subtracted from the 180 (or 140 when enraged) ticks of cooldown.
        this.stompCooldown = this.enraged ? 140 : 180;
        if (this.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(new net.minecraft.core.particles.BlockParticleOption(
                            net.minecraft.core.particles.ParticleTypes.f_123794_,
                            net.minecraft.world.level.block.Blocks.f_50127_.m_49966_()),
                    this.m_20185_(), this.m_20186_() + 0.1, this.m_20189_(), 80,
                    STOMP_RADIUS * 0.5, 0.1, STOMP_RADIUS * 0.5, 0.2);
            sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123813_,
                    this.m_20185_(), this.m_20186_() + 0.5, this.m_20189_(), 3,
                    1.2, 0.2, 1.2, 0.0);
            this.m_5496_(SoundEvents.f_11913_, 1.2f, 0.6f);
            // With base attributes this is 10 × 0.45 = 4.5 damage normally and 12 × 0.5 = 6 damage
            // when enraged.
            float damage = (float) this.m_21133_(Attributes.f_22281_) * (this.enraged ? 0.5f : 0.45f);
            // The box reaches 4.5 blocks sideways and 1.5 blocks up and down; other Horned Beasts,
            // StarvingHounds and FrozenDead are excluded from the search.
            for (LivingEntity e : sl.m_6443_(LivingEntity.class,
                    this.m_20191_().m_82377_(STOMP_RADIUS, 1.5, STOMP_RADIUS),
                    e -> e != this && e.m_6084_()
                            && !(e instanceof HornedBeast)
                            && !(e instanceof StarvingHound)
                            && !(e instanceof FrozenDead))) {
                double dx = e.m_20185_() - this.m_20185_();
                double dz = e.m_20189_() - this.m_20189_();
                double dist = Math.sqrt(dx * dx + dz * dz);
                // The search box is square, so corner entities farther than the radius are dropped
                // here to make the hit area a circle.
                if (dist > STOMP_RADIUS) continue;
                // Clamping avoids dividing by zero when a victim stands exactly at the beast's
                // centre; it then gets a push of up to 4 horizontally.
                dist = Math.max(dist, 0.1);
                // Flat damage in a full circle; knockback pushes outward.
                e.m_6469_(this.m_269291_().m_269333_(this), damage);
                e.m_20256_(e.m_20184_().m_82520_(
                        dx / dist * 0.4, 0.35, dz / dist * 0.4));
                e.f_19864_ = true;
            }
        }
    }

    // ---- home / NBT ------------------------------------------------------

    /** Teleports back home if it falls more than 15 blocks below it. */
    private void keepOnMountain() {
        // For a home at y = 100, the beast is pulled back once its feet drop below y = 85.
        if (this.home != null && this.m_20186_() < this.home.f_82480_ - 15) {
            this.m_6021_(this.home.f_82479_, this.home.f_82480_, this.home.f_82481_);
            this.m_20256_(Vec3.f_82478_);
            // Velocity is zeroed and fall distance reset, so the beast does not carry the speed or
            // fall damage of the drop into its home position.
            this.m_183634_();
            this.m_21573_().m_26573_();
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only the enraged flag and the home point are saved; cooldowns, windup and charge
        // progress restart from their defaults after a reload.
        tag.m_128379_("Enraged", this.enraged);
        if (this.home != null) {
            tag.m_128347_("HomeX", this.home.f_82479_);
            tag.m_128347_("HomeY", this.home.f_82480_);
            tag.m_128347_("HomeZ", this.home.f_82481_);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The flag is read before setAction so the restored byte carries the enraged bit, and the
        // modifiers are reapplied only for an enraged beast.
        this.enraged = tag.m_128471_("Enraged");
        if (this.enraged) applyEnrageModifiers();
        setAction(ACTION_NONE);                              // any mid-charge/stomp died with the old goals
        // Home is restored only when HomeX was written, so a beast saved without a home keeps home
        // as null.
        if (tag.m_128441_("HomeX")) {
            this.home = new Vec3(tag.m_128459_("HomeX"), tag.m_128459_("HomeY"), tag.m_128459_("HomeZ"));
        }
    }

    // =====================================================================
    // Charge: 1.6 s wind-up, then dash forward until stopped.
    // =====================================================================
    static class ChargeGoal extends Goal {
        /**
         * Both counts are ticks; the goal updates every tick, so the windup lasts exactly 32 ticks
         * and the dash at most 25.
         */
        private static final int WINDUP = 32;            // 1.6 s
        private static final int DASH = 25;
        private final HornedBeast beast;
        private int windup;
        private int dash;
        /**
         * Holds the direction locked at release; it stays at zero until the first windup ends with
         * a target present.
         */
        private Vec3 dir = Vec3.f_82478_;

        ChargeGoal(HornedBeast beast) {
            this.beast = beast;
            // Claiming movement, look and jump keeps lower-priority movement goals from steering
            // the beast during the windup and dash.
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity t = this.beast.m_5448_();
            if (t == null || !t.m_6084_() || this.beast.chargeCooldown > 0
                    || this.beast.stompWindup > 0
                    || !this.beast.m_20096_() || this.beast.m_33364_() > 0) return false;
            double d = this.beast.m_20280_(t);
            // Compares squared distances, so a charge starts only between 6 and 18 blocks (36 and
            // 324 squared) and only when the final check on the target also passes.
            return d > 6.0 * 6.0 && d < 18.0 * 18.0 && this.beast.m_142582_(t);
        }

        @Override
        public void m_8056_() {
            this.windup = WINDUP;
            this.dash = 0;
            this.beast.charging = true;
            this.beast.setAction(ACTION_CHARGE_WINDUP);
            this.beast.m_21573_().m_26573_();
            this.beast.m_5496_(SoundEvents.f_12361_, 2.0f, 0.5f);
        }

        @Override
        public boolean m_8045_() {
            // If the target is gone when the windup ends, dash stays 0 and the goal stops without
            // dashing.
            return this.windup > 0 || this.dash > 0;
        }

        /**
         * Forces tick every game tick, which keeps the windup and dash counts in real ticks.
         */
        @Override public boolean m_183429_() { return true; }

        @Override
        public void m_8037_() {
            LivingEntity t = this.beast.m_5448_();
            if (this.windup > 0) {
                // The beast keeps turning to face the target during the windup, so the direction
                // locked at release points at where the target stands then.
                if (t != null) this.beast.m_21563_().m_24960_(t, 30f, 30f);
                if (this.beast.m_9236_() instanceof ServerLevel sl) {
                    sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123796_,
                            this.beast.m_20185_(), this.beast.m_20186_() + 0.2, this.beast.m_20189_(),
                            3, 0.8, 0.1, 0.8, 0.02);
                }
                // The windup is decremented first, so release happens on the 32nd tick, and only
                // if a target still exists.
                if (--this.windup == 0 && t != null) {
                    // Lock the aim vector at the moment of release.
                    Vec3 to = t.m_20182_().m_82546_(this.beast.m_20182_());
                    // The vertical part is dropped before normalising, so the dash stays level
                    // even when the target is above or below.
                    this.dir = new Vec3(to.f_82479_, 0, to.f_82481_).m_82541_();
                    this.dash = DASH;
                    this.beast.setAction(ACTION_CHARGING);
                    this.beast.m_5496_(SoundEvents.f_12363_, 2.0f, 0.8f);
                }
                return;
            }
            // Dashing. Stop at a drop-off or a wall.
            this.dash--;
            // The dash counter is already reduced, so each tick costs one step; the dash also ends
            // early on a drop-off or horizontal collision, letting the goal stop next check.
            if (!groundAhead() || this.beast.f_19862_) {
                this.dash = 0;
                return;
            }
            // Horizontal speed is in blocks per tick and the current vertical velocity is kept, so
            // gravity still acts during the dash.
            double speed = this.beast.isEnraged() ? 0.95 : 0.80;  // faster when enraged
            this.beast.m_20334_(this.dir.f_82479_ * speed, this.beast.m_20184_().f_82480_,
                    this.dir.f_82481_ * speed);
            // Converts the direction to a facing angle; for a direction of (0, 0, 1), the arc
            // tangent gives 90 degrees, minus 90 is a yaw of 0.
            float yaw = (float) (Mth.m_14136_(this.dir.f_82481_, this.dir.f_82479_) * (180F / Math.PI)) - 90f;
            this.beast.m_146922_(yaw);
            this.beast.f_20883_ = yaw;
            this.beast.f_20885_ = yaw;

            // Ram everything the charge catches except its allies.
            for (LivingEntity e : this.beast.m_9236_().m_6443_(LivingEntity.class,
                    this.beast.m_20191_().m_82400_(0.4),
                    e -> e != this.beast && e.m_6084_()
                            && !(e instanceof StarvingHound)
                            && !(e instanceof FrozenDead))) {
                // With base attributes a ram deals 10 × 0.85 = 8.5 damage, or 12 × 0.85 = 10.2
                // when enraged; other Horned Beasts are not excluded here.
                e.m_6469_(this.beast.m_269291_().m_269333_(this.beast),
                        (float) this.beast.m_21133_(Attributes.f_22281_) * 0.85f);
                // The negated direction is passed so the victim is pushed along the charge's line
                // of travel.
                e.m_147240_(0.9, -this.dir.f_82479_, -this.dir.f_82481_);
                e.f_19864_ = true;
                // Ending on the first hit means every entity caught in the same tick is still
                // rammed, but the dash stops after that tick.
                this.dash = 0;                          // a hit ends the dash
            }
        }

        @Override
        public void m_8041_() {
            this.beast.charging = false;
            this.beast.setAction(ACTION_NONE);
            // The cooldown starts when the goal stops, so it counts from the end of the dash; the
            // slowness that follows lasts 50 ticks at amplifier 3.
            this.beast.chargeCooldown = this.beast.isEnraged() ? 110 : 160;
            // Slowed after every charge.
            this.beast.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 50, 3, false, true));
            if (this.beast.m_9236_() instanceof ServerLevel sl) {
                sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123796_,
                        this.beast.m_20185_(), this.beast.m_20186_() + 2.2, this.beast.m_20189_(),
                        12, 0.5, 0.3, 0.5, 0.02);
            }
            this.beast.m_5496_(SoundEvents.f_12362_, 1.2f, 0.8f);
        }

        /** True if any of the three blocks below the spot two blocks ahead is not air. */
        private boolean groundAhead() {
            // Samples the column two blocks ahead along the locked direction, starting one block
            // below the feet and checking three blocks down, so only a gap at least three blocks
            // deep ends the dash.
            BlockPos ahead = BlockPos.m_274561_(
                    this.beast.m_20185_() + this.dir.f_82479_ * 2.0,
                    this.beast.m_20186_() - 1.0,
                    this.beast.m_20189_() + this.dir.f_82481_ * 2.0);
            for (int dy = 0; dy < 3; dy++) {
                if (!this.beast.m_9236_().m_8055_(ahead.m_6625_(dy)).m_60795_()) return true;
            }
            return false;
        }
    }
}
