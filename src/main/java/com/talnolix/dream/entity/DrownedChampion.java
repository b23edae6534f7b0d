/*
 * A GeckoLib-animated boss whose fight runs in m_8024_ on the server, and only while it has a
 * target. There, the health fraction drives a one-time enrage, a periodic surge and, below 70%,
 * periodic summons. Shared state is the enraged flag and two countdown fields: enraged shortens
 * both refill values and also turns off the frontal damage cut in m_6469_. surge pulls, damages
 * and affects players within 12 of its box, and callTheDeep spawns LakeLurker entities tagged with
 * MINION_TAG while fewer than four tagged ones are within 24. The 'action' controller plays only
 * what triggerAnim starts: slam from m_7327_, surge and block.
 */
package com.talnolix.dream.entity;

import com.talnolix.dream.DreamRegistry;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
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
 * The Drowned Champion: a boss that blocks projectiles coming from the front,
 * pulls nearby players in with tide surges, and calls lake lurkers to its side
 * once wounded.
 */
public class DrownedChampion extends Monster implements GeoEntity {

    /**
     * The 'move' controller picks between the two loops; SLAM, SURGE and BLOCK each play once when
     * triggered on 'action'.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation SLAM = RawAnimation.begin().thenPlay("slam");
    private static final RawAnimation SURGE = RawAnimation.begin().thenPlay("surge");
    private static final RawAnimation BLOCK = RawAnimation.begin().thenPlay("block");

    // Stable identity for the enrage speed modifier, so it applies once.
    private static final UUID ENRAGE_ID = UUID.fromString("2c7d9e14-3a5b-4f6c-8d9e-0a1b2c3d4e71");

    /** Tag on the lake lurkers the champion calls to its side. */
    public static final String MINION_TAG = "shadowslave.champion_minion";

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Both countdowns drop by one per m_8024_ call that reaches them, so the starting values 200
     * and 240 delay the first surge and the first summon.
     */
    private int surgeTimer = 200;
    private int callTimer = 240;
    /**
     * Only ever changes from false to true, in m_8024_; m_6469_ and both refill values read it.
     */
    private boolean enraged = false;

    public DrownedChampion(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 320;
        this.m_274367_(1.5F);
    }

    /**
     * Seven attribute values for the boss, set on top of the Monster builder from m_33035_.
     */
    public static AttributeSupplier.Builder createChampionAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 440.0)
                .m_22268_(Attributes.f_22281_, 16.0)
                .m_22268_(Attributes.f_22284_, 16.0)
                .m_22268_(Attributes.f_22285_, 6.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22279_, 0.22)
                .m_22268_(Attributes.f_22277_, 40.0);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0, true));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public boolean m_6040_() {
        return true;
    }

    // --- Combat loop ---

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Everything below needs ServerLevel for particles, spawns and entity queries, so the
        // method stops early on the client, and the timers pause while there is no target.
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        if (this.m_5448_() == null) return;

        // The fraction is m_21223_ divided by m_21233_: with a maximum of 440, 140 gives about
        // 0.318 and enrages, while 146 gives about 0.332 and does not.
        float healthFraction = this.m_21223_() / this.m_21233_();
        // Enrage below a third of its health.
        if (!enraged && healthFraction < 0.33F) {
            enraged = true;
            AttributeInstance speed = this.m_21051_(Attributes.f_22279_);
            if (speed != null && speed.m_22111_(ENRAGE_ID) == null) {
                // MULTIPLY_TOTAL with 0.4 scales the final value by 1.4, so a speed of 0.22 with
                // no other modifiers becomes about 0.308.
                speed.m_22125_(new AttributeModifier(ENRAGE_ID, "Champion unshielded",
                        0.4, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
            this.m_5496_(SoundEvents.f_12347_, 2.0F, 0.5F);
        }

        // Tide surge: pulls nearby players in, hurts and slows them.
        if (--surgeTimer <= 0) {
            // The refill is chosen when a surge fires, so an enrage shortens the gap only after
            // the countdown already running reaches zero.
            surgeTimer = enraged ? 160 : 240;
            surge(server);
        }

        // Call the deep, once below 70% health.
        if (healthFraction < 0.7F && --callTimer <= 0) {
            // The && short-circuits, so callTimer counts down only while health is under 70%; the
            // first summon comes 240 such calls after health crosses that line, then every 300, or
            // every 200 once enraged.
            callTimer = enraged ? 200 : 300;
            callTheDeep(server);
        }
    }

    private void surge(ServerLevel server) {
        // The animation, sound and particles play even when no player is in range.
        this.triggerAnim("action", "surge");
        this.m_5496_(SoundEvents.f_11880_, 1.5F, 0.6F);
        server.m_8767_(ParticleTypes.f_123769_, this.m_20185_(), this.m_20186_() + 1, this.m_20189_(),
                200, 6.0, 1.0, 6.0, 0.3);
        // The search box is the champion's bounding box grown by 12 on every side; the filter
        // keeps players for whom m_6084_ is true and m_7500_ is false.
        for (Player p : server.m_6443_(Player.class, this.m_20191_().m_82400_(12.0),
                candidate -> candidate.m_6084_() && !candidate.m_7500_())) {
            Vec3 pull = this.m_20182_().m_82546_(p.m_20182_());
            // The pull is flattened and normalized, then scaled to 1.2 with a fixed 0.3 upward
            // part, so players 3 and 11 away get the same push.
            Vec3 dir = new Vec3(pull.f_82479_, 0.0, pull.f_82481_).m_82541_();
            p.m_5997_(dir.f_82479_ * 1.2, 0.3, dir.f_82481_ * 1.2);
            p.f_19864_ = true;
            // Each caught player takes 6 damage from a source built by m_269333_ with the champion
            // as attacker, then gets an effect for 60 ticks at amplifier 1.
            p.m_6469_(this.m_269291_().m_269333_(this), 6.0F);
            p.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 1), this);
        }
    }

    private void callTheDeep(ServerLevel server) {
        // Only LakeLurker entities carrying MINION_TAG within 24 of the box are counted, so
        // untagged lurkers never hold back a summon.
        int alive = server.m_6443_(LakeLurker.class, this.m_20191_().m_82400_(24.0),
                minion -> minion.m_19880_().contains(MINION_TAG)).size();
        if (alive >= 4) return;
        this.m_5496_(SoundEvents.f_11816_, 2.0F, 0.4F);
        // At most two spawn per call, and the tagged total never passes four: with 0, 1 or 2 alive
        // it spawns 2, and with 3 alive it spawns 1.
        for (int i = 0; i < Math.min(2, 4 - alive); i++) {
            LakeLurker lurker = DreamRegistry.LAKE_LURKER.get().m_20615_(server);
            // A null from m_20615_ skips that slot without a retry, so a call can spawn fewer than
            // planned.
            if (lurker == null) continue;
            double angle = this.m_217043_().m_188500_() * Math.PI * 2.0;
            // Placed at a random angle on a circle of radius 4 around the champion, at the
            // champion's own height.
            lurker.m_7678_(this.m_20185_() + Math.cos(angle) * 4.0, this.m_20186_(),
                    this.m_20189_() + Math.sin(angle) * 4.0, this.m_146908_(), 0.0F);
            // Fall back to the champion's own position if the spot is blocked.
            if (!server.m_45786_(lurker)) {
                lurker.m_7678_(this.m_20185_(), this.m_20186_(), this.m_20189_(), this.m_146908_(), 0.0F);
            }
            // MINION_TAG is added before m_7967_, so the count in later calls includes this
            // lurker.
            lurker.m_20049_(MINION_TAG);
            lurker.m_20049_("shadowslave.shore_mob");
            lurker.m_20049_("shadowslave.nightmare_boss");
            // The target comes from m_5448_, which m_8024_ has already checked is not null before
            // calling this method.
            lurker.m_6710_(this.m_5448_());
            server.m_7967_(lurker);
            server.m_8767_(ParticleTypes.f_123774_, lurker.m_20185_(), lurker.m_20186_(),
                    lurker.m_20189_(), 30, 0.4, 0.5, 0.4, 0.1);
        }
    }

    // --- Shield ---

    /** Until enraged, projectiles hitting from the front are mostly blocked. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only sources whose m_7640_ is a Projectile are tested, and only before the enrage.
        if (!enraged && source.m_7640_() instanceof Projectile projectile) {
            Vec3 facing = Vec3.m_82498_(0.0F, this.m_146908_());
            Vec3 toProjectile = projectile.m_20182_().m_82546_(this.m_20182_());
            // The projectile's offset is flattened and normalized before the dot product, so its
            // height does not count; if the vector from m_82498_ is also unit length, a dot above
            // 0.4 means an angle under about 66 degrees.
            double dot = facing.m_82526_(new Vec3(toProjectile.f_82479_, 0, toProjectile.f_82481_).m_82541_());
            if (dot > 0.4) {
                this.triggerAnim("action", "block");
                this.m_5496_(SoundEvents.f_12346_, 1.2F, 0.6F);
                // A blocked hit keeps 15% of its damage: 10 becomes 1.5 before the inherited
                // handling runs.
                amount *= 0.15F;
            }
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Triggered before the hit resolves, so the slam animation also plays on misses.
        this.triggerAnim("action", "slam");
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity living) {
            // Only a reported hit on a living target gets this effect, for 80 ticks at amplifier
            // 0.
            living.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 80, 0), this);
        }
        return hit;
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    /** Never despawns when players are far away. */
    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    // --- Animation ---

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "move", 5, state ->
                state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        // All three triggers share one controller, so it plays one of slam, surge or block at a
        // time.
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("slam", SLAM)
                .triggerableAnim("surge", SURGE)
                .triggerableAnim("block", BLOCK));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_11878_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12008_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11881_;
    }

    @Override
    public float m_6100_() {
        return 0.5F;
    }
}
