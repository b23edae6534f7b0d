/*
 * Runs a two-form boss mob on the server and exposes two synced values that its GeckoLib animation
 * controllers read. On each idle tick, m_8024_ may choose a slam, a breath or a health-triggered
 * judgment. It stores the choice in DATA_ACTION and a countdown in actionTicks, and tickAction
 * then counts down and fires the attack on set ticks. Every damaging attack applies its side
 * effect through applyElement, which reads DATA_FROST at that moment, so shift must run after any
 * hits that should carry the old element. The boss bar refreshes every ten ticks from the same
 * range filter used for messages, and the form, pending judgments and departure time are saved to
 * and restored from the entity tag.
 */
package com.talnolix.entity;

import com.talnolix.config.SoulConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Eclipse Tyrant — a world boss that alternates between a blaze and a frost
 * form, attacking with breath, ground slams and a periodic judgment blast that
 * only cover can soften.
 */
public class EclipseTyrant extends Monster implements GeoEntity, WorldBossEntity {

    public static final String TAG = "shadowslave.world_boss";

    /**
     * DATA_FROST and DATA_ACTION are read through isFrost and getAction, including inside the
     * animation controller lambda, so form and action changes must go through these accessors
     * rather than plain fields.
     */
    private static final EntityDataAccessor<Boolean> DATA_FROST =
            SynchedEntityData.m_135353_(EclipseTyrant.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Byte> DATA_ACTION =
            SynchedEntityData.m_135353_(EclipseTyrant.class, EntityDataSerializers.f_135027_);

    /**
     * Action codes are stored in DATA_ACTION as a byte, so any new code must fit in a byte;
     * ACTION_NONE is the only state in which the melee goal runs and new actions are chosen.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_BREATH = 1;
    public static final int ACTION_SLAM = 2;
    public static final int ACTION_JUDGMENT = 3;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation BREATH = RawAnimation.begin().thenLoop("breath");
    private static final RawAnimation SLAM = RawAnimation.begin().thenPlayAndHold("slam_windup");
    private static final RawAnimation JUDGMENT = RawAnimation.begin().thenLoop("judgment");
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("bite");
    private static final RawAnimation ROAR = RawAnimation.begin().thenPlay("roar");

    /**
     * tickAction decrements actionTicks once per call, so BREATH_TICKS 30 gives six breath pulses
     * (at 30, 25, 20, 15, 10, 5) and SLAM_WINDUP 15 lands the slam on the fifteenth action tick.
     */
    private static final int BREATH_TICKS = 30;
    private static final int SLAM_WINDUP = 15;
    private static final int JUDGMENT_TICKS = 100;
    /**
     * shiftTimer only counts ticks that reach the shift check in m_8024_, so time spent in an
     * action or starting a judgment does not bring the next form switch closer.
     */
    private static final int SHIFT_EVERY = 800;
    private static final double BAR_RANGE = 64.0;
    private static final double JUDGMENT_RANGE = 28.0;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private final ServerBossEvent bossBar = new ServerBossEvent(
            Component.m_237115_("entity.shadowslave.eclipse_tyrant"),
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_20);

    private int actionTicks = 0;
    /**
     * Cooldowns count down only on idle ticks; their starting values delay the first breath and
     * slam after spawn.
     */
    private int breathCooldown = 120;
    private int slamCooldown = 160;
    private int shiftTimer = SHIFT_EVERY;
    /**
     * The starting value 3 sets both pending bits, the same default m_7378_ uses when the tag
     * lacks "Judgments".
     */
    private int judgmentsLeft = 3; // bitmask of pending judgments: bit 1 at 2/3 health, bit 2 at 1/3
    /**
     * Zero, the default, means no departure is scheduled, because m_8024_ only compares game time
     * when departAt > 0.
     */
    private long departAt = 0L;

    public EclipseTyrant(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        f_21364_ = 300;
        m_21530_();
    }

    /**
     * The f_22276_ value of 500 is replaced by scaleForParty when that runs.
     */
    public static AttributeSupplier.Builder createTyrantAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 500.0)
                .m_22268_(Attributes.f_22281_, 14.0)
                .m_22268_(Attributes.f_22284_, 10.0)
                .m_22268_(Attributes.f_22285_, 4.0)
                .m_22268_(Attributes.f_22279_, 0.27)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22277_, 64.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(DATA_FROST, false);
        f_19804_.m_135372_(DATA_ACTION, (byte) ACTION_NONE);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        // Both the start and continue checks also require ACTION_NONE, so the boss never melees
        // mid-breath, mid-slam or during a judgment countdown.
        f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0, true) {
            @Override
            public boolean m_8036_() {
                return getAction() == ACTION_NONE && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return getAction() == ACTION_NONE && super.m_8045_();
            }
        });
        f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    // ---- state ----

    public boolean isFrost() {
        return f_19804_.m_135370_(DATA_FROST);
    }

    public int getAction() {
        return f_19804_.m_135370_(DATA_ACTION);
    }

    /**
     * Writes the synced action and resets the local countdown together, so the animation state and
     * tickAction timing stay in step.
     */
    private void setAction(int phase, int ticks) {
        f_19804_.m_135381_(DATA_ACTION, (byte) phase);
        this.actionTicks = ticks;
    }

    public void setDepartAt(long gameTime) {
        this.departAt = gameTime;
    }

    public long getDepartAt() {
        return departAt;
    }

    /**
     * Result is base × (1 + per-player factor × extra players), capped at 1024, and health is then
     * set to m_21233_(). For example, base 500, factor 0.5 and 4 players give 1250, capped to
     * 1024; 0 or 1 players leave the base.
     */
    @Override
    public void scaleForParty(int players) {
        double base = SoulConfig.WORLD_BOSS_HEALTH.get();
        double hp = base * (1.0 + SoulConfig.WORLD_BOSS_PARTY_HEALTH.get() * Math.max(0, players - 1));
        m_21051_(Attributes.f_22276_).m_22100_(Math.min(1024.0, hp));
        m_21153_(m_21233_());
    }

    // ---- ticking ----

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // The cast assumes this only runs on a server-side level.
        ServerLevel server = (ServerLevel) m_9236_();
        updateBar();

        // Departure waits for any running action to end, so a started judgment always completes
        // before the boss leaves.
        if (departAt > 0 && server.m_46467_() > departAt && getAction() == ACTION_NONE) {
            depart(server);
            return;
        }

        // While an action runs, nothing below executes: cooldowns, the shift timer and the
        // judgment checks all pause.
        if (getAction() != ACTION_NONE) {
            // The beast stands still while an action plays out.
            m_21573_().m_26573_();
            tickAction(server);
            return;
        }

        // Judgment fires once at two thirds and once at one third of health.
        float frac = m_21223_() / m_21233_();
        // The else-if starts at most one judgment per tick. If one hit drops health from full to
        // 30%, the first judgment starts now and the second on the first idle tick after it ends.
        // Example with 500 max: at health 330, frac is 0.66, so bit 0b001 clears and judgmentsLeft
        // becomes 2.
        if ((judgmentsLeft & 0b001) != 0 && frac <= 2f / 3f) {
            judgmentsLeft &= ~1;
            startJudgment(server);
            return;
        } else if ((judgmentsLeft & 0b010) != 0 && frac <= 1f / 3f) {
            judgmentsLeft &= ~2;
            startJudgment(server);
            return;
        }

        if (--shiftTimer <= 0) {
            shiftTimer = SHIFT_EVERY;
            shift(server);
        }
        if (breathCooldown > 0) breathCooldown--;
        if (slamCooldown > 0) slamCooldown--;

        LivingEntity target = m_5448_();
        if (target == null) return;
        double dist = m_20270_(target);
        // Slam is checked first, so a target within 6 gets a slam whenever it is ready, even if
        // breath is ready too; each choice resets its cooldown to a base plus a draw from
        // f_19796_.
        if (slamCooldown == 0 && dist < 6.0) {
            slamCooldown = 200 + f_19796_.m_188503_(80);
            setAction(ACTION_SLAM, SLAM_WINDUP);
            m_5496_(SoundEvents.f_12363_, 2.0F, 0.5F);
        } else if (breathCooldown == 0 && dist < 14.0 && m_142582_(target)) {
            breathCooldown = 140 + f_19796_.m_188503_(60);
            setAction(ACTION_BREATH, BREATH_TICKS);
            m_5496_(isFrost() ? SoundEvents.f_144204_ : SoundEvents.f_11705_, 2.0F, 0.4F);
        }
    }

    /**
     * Attacks land on fixed countdown values, so changing an action length also moves its hits.
     */
    private void tickAction(ServerLevel server) {
        // The beast keeps facing its target during any action.
        LivingEntity target = m_5448_();
        if (target != null) {
            m_21563_().m_24960_(target, 30.0F, 30.0F);
        }
        switch (getAction()) {
            case ACTION_BREATH -> {
                if (actionTicks % 5 == 0) breathe(server);
            }
            case ACTION_SLAM -> {
                if (actionTicks == 1) slam(server);
            }
            case ACTION_JUDGMENT -> {
                gatherParticles(server);
                // Every 20 of the 100 ticks, players within 36 see the countdown 5, 4, 3, 2, 1
                // while the pitch rises from 0.4 at tick 100 to 0.8 at tick 20.
                if (actionTicks % 20 == 0) {
                    m_5496_(SoundEvents.f_11739_, 3.0F, 0.4F + 0.1F * (5 - actionTicks / 20));
                    for (ServerPlayer p : nearbyPlayers(server, 36.0)) {
                        p.m_5661_(Component.m_237110_(
                                "entity.shadowslave.eclipse_tyrant.cover", actionTicks / 20)
                                .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD), true);
                    }
                }
                // The blast lands on the final tick, just before the action resets.
                if (actionTicks == 1) judgment(server);
            }
        }
        // Returning to ACTION_NONE lets m_8024_ choose attacks again and re-enables the melee
        // goal.
        if (--actionTicks <= 0) {
            setAction(ACTION_NONE, 0);
        }
    }

    private void breathe(ServerLevel server) {
        Vec3 look = Vec3.m_82498_(0, m_6080_());
        // The mouth sits 3.5 ahead along look and 2.4 up; each particle point steps one unit
        // further, sinks 0.12 per step and spreads 0.15 × i, reaching 1.8 at step 12.
        Vec3 mouth = m_20182_().m_82549_(look.m_82490_(3.5)).m_82520_(0, 2.4, 0);
        for (int i = 1; i <= 12; i++) {
            Vec3 p = mouth.m_82549_(look.m_82490_(i));
            server.m_8767_(particle(), p.f_82479_, p.f_82480_ - i * 0.12, p.f_82481_, 3,
                    0.15 * i, 0.15 * i * 0.5, 0.15 * i, 0.01);
        }
        // The box inflated by 14 includes corners farther than 14, which the length check below
        // trims; other Eclipse Tyrants are excluded.
        for (LivingEntity e : server.m_6443_(LivingEntity.class, m_20191_().m_82400_(14.0),
                other -> other != this && other.m_6084_() && !(other instanceof EclipseTyrant))) {
            Vec3 to = e.m_20182_().m_82546_(m_20182_());
            // Entities closer than 0.1 get -1 and are skipped, which avoids normalizing a
            // near-zero offset; the rest pass only if their unit offset dotted with look is at
            // least 0.8.
            double dot = to.m_82553_() > 14 || to.m_82553_() < 0.1 ? -1 : to.m_82541_().m_82526_(look);
            if (dot < 0.8) continue;
            // The element is applied only when the hit returns true.
            if (e.m_6469_(m_269291_().m_269333_(this), 3.0F)) {
                applyElement(e, 3);
            }
        }
    }

    private void slam(ServerLevel server) {
        server.m_8767_(ParticleTypes.f_123813_, m_20185_(), m_20186_() + 0.5, m_20189_(), 6, 3.0, 0.3, 3.0, 0.0);
        server.m_5594_(null, m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 2.0F, 0.6F);
        for (LivingEntity e : server.m_6443_(LivingEntity.class,
                m_20191_().m_82377_(6.0, 2.0, 6.0),
                other -> other != this && other.m_6084_() && other.m_20096_())) {
            e.m_6469_(m_269291_().m_269333_(this), 12.0F);
            // Knockback scales the normalized offset by 1.6 horizontally and replaces its y with a
            // fixed 0.6, so targets above the boss are pushed less sideways.
            Vec3 push = e.m_20182_().m_82546_(m_20182_()).m_82541_().m_82490_(1.6);
            e.m_5997_(push.f_82479_, 0.6, push.f_82481_);
            e.f_19864_ = true;
        }
    }

    private void shift(ServerLevel server) {
        boolean turningToFrost = !isFrost();
        // A burst of the current element hits everything close before the switch.
        ring(server, turningToFrost ? ParticleTypes.f_123744_ : ParticleTypes.f_175821_, 6.0);
        for (LivingEntity e : server.m_6443_(LivingEntity.class,
                m_20191_().m_82400_(6.0), other -> other != this && other.m_6084_())) {
            e.m_6469_(m_269291_().m_269333_(this), 6.0F);
            applyElement(e, 4);
        }
        // From here on, isFrost() returns the new form, so the pitch uses turningToFrost (1.1 to
        // frost, 0.7 to blaze) while the message and colour read the new state.
        f_19804_.m_135381_(DATA_FROST, !isFrost());
        triggerAnim("action", "roar");
        m_5496_(SoundEvents.f_11894_, 3.0F, turningToFrost ? 1.1F : 0.7F);
        for (ServerPlayer p : nearbyPlayers(server, BAR_RANGE)) {
            p.m_5661_(Component.m_237115_(isFrost()
                    ? "entity.shadowslave.eclipse_tyrant.frost" : "entity.shadowslave.eclipse_tyrant.blaze")
                    .m_130940_(isFrost() ? ChatFormatting.AQUA : ChatFormatting.GOLD), true);
        }
    }

    private void startJudgment(ServerLevel server) {
        setAction(ACTION_JUDGMENT, JUDGMENT_TICKS);
        // The effect on the boss lasts exactly JUDGMENT_TICKS, matching the countdown.
        m_7292_(new MobEffectInstance(MobEffects.f_19606_, JUDGMENT_TICKS, 1, false, false));
        m_5496_(SoundEvents.f_12563_, 4.0F, 0.5F);
        for (ServerPlayer p : nearbyPlayers(server, BAR_RANGE)) {
            p.m_213846_(Component.m_237115_("entity.shadowslave.eclipse_tyrant.judgment")
                    .m_130940_(ChatFormatting.DARK_RED));
        }
    }

    private void judgment(ServerLevel server) {
        server.m_8767_(ParticleTypes.f_123812_, m_20185_(), m_20186_() + 2, m_20189_(), 3, 2.0, 1.0, 2.0, 0.0);
        // Seven rings at radii 4, 8, …, 28; at eight points per unit radius, that is 32 up to 224
        // particles each.
        for (int r = 4; r <= JUDGMENT_RANGE; r += 4) {
            ring(server, particle(), r);
        }
        server.m_5594_(null, m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 4.0F, 0.4F);
        Vec3 eye = m_146892_();
        // The box is a cube, so the filter also checks the true distance against JUDGMENT_RANGE.
        for (LivingEntity e : server.m_6443_(LivingEntity.class,
                m_20191_().m_82400_(JUDGMENT_RANGE),
                other -> other != this && other.m_6084_() && other.m_20270_(this) <= JUDGMENT_RANGE)) {
            // A ray from the boss's eye to the target's eye that hits any block collider counts as
            // cover; fluids are ignored.
            boolean covered = server.m_45547_(new ClipContext(eye, e.m_146892_(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS;
            // Cover cuts the blast from 24 to 5 damage and the element from 8 to 2 seconds; unlike
            // in breathe, the element is applied whether or not the hit is accepted.
            float dmg = covered ? 5.0F : 24.0F;
            e.m_6469_(m_269291_().m_269333_(this), dmg);
            applyElement(e, covered ? 2 : 8);
        }
        // Every judgment ends with an element switch.
        shift(server);
    }

    private void depart(ServerLevel server) {
        // Its time is up: announce the departure and vanish.
        for (ServerPlayer p : server.m_6907_()) {
            p.m_213846_(Component.m_237115_("entity.shadowslave.eclipse_tyrant.departs")
                    .m_130940_(ChatFormatting.GRAY));
        }
        server.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 2, m_20189_(), 80, 2.0, 2.0, 2.0, 0.05);
        bossBar.m_7706_();
        m_146870_();
    }

    // ---- element rules ----

    /** Applies the current element: slowness and freezing in frost form, fire otherwise. */
    private void applyElement(LivingEntity e, int seconds) {
        // In frost form, the effect lasts seconds × 20 ticks and the freeze counter rises by the
        // same amount, capped at m_146891_() + 60; 4 seconds adds 80 up to that cap. Blaze form
        // passes seconds straight to m_20254_.
        if (isFrost()) {
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, seconds * 20, 1));
            e.m_146917_(Math.min(e.m_146888_() + seconds * 20, e.m_146891_() + 60));
        } else {
            e.m_20254_(seconds);
        }
    }


    /**
     * Used by breath, judgment rings and gathering; it changes as soon as DATA_FROST flips.
     */
    private ParticleOptions particle() {
        return isFrost() ? ParticleTypes.f_175821_ : ParticleTypes.f_123744_;
    }

    private void ring(ServerLevel server, ParticleOptions particle, double radius) {
        // Points per circle scale with radius, truncated: radius 6 gives 48 evenly spaced points.
        int n = (int) (radius * 8);
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n;
            server.m_8767_(particle, m_20185_() + Math.cos(a) * radius, m_20186_() + 0.4,
                    m_20189_() + Math.sin(a) * radius, 1, 0.0, 0.1, 0.0, 0.01);
        }
    }

    private void gatherParticles(ServerLevel server) {
        for (int i = 0; i < 6; i++) {
            // Each judgment tick sends six particles from random spots with count 0 and a vector
            // back toward the boss plus upward 3, scaled by 0.06, so they converge during the
            // countdown.
            double a = f_19796_.m_188500_() * Math.PI * 2;
            double r = 6.0 + f_19796_.m_188500_() * 10.0;
            double x = m_20185_() + Math.cos(a) * r;
            double z = m_20189_() + Math.sin(a) * r;
            Vec3 to = new Vec3(m_20185_() - x, 3.0, m_20189_() - z).m_82490_(0.06);
            server.m_8767_(particle(), x, m_20186_() + 1, z, 0, to.f_82479_, to.f_82480_, to.f_82481_, 1.0);
        }
    }

    // ---- bar + combat ----

    private List<ServerPlayer> nearbyPlayers(ServerLevel server, double range) {
        // Compares squared distance with range², so 64 becomes 4096.
        return server.m_8795_(p -> p.m_6084_() && !p.m_5833_() && p.m_20280_(this) <= range * range);
    }

    private void updateBar() {
        if (f_19797_ % 10 != 0) return;
        ServerLevel server = (ServerLevel) m_9236_();
        List<ServerPlayer> near = nearbyPlayers(server, BAR_RANGE);
        // Iterates over a copy because m_6539_ changes the bar's player set mid-loop; out-of-range
        // players are dropped and in-range ones are added again on each refresh.
        for (ServerPlayer p : List.copyOf(bossBar.m_8324_())) {
            if (!near.contains(p)) bossBar.m_6539_(p);
        }
        for (ServerPlayer p : near) {
            bossBar.m_6543_(p);
        }
        // The bar uses the same health fraction as the judgment thresholds; its colour is blue for
        // frost and red for blaze.
        bossBar.m_142711_(m_21223_() / m_21233_());
        bossBar.m_6451_(isFrost() ? BossEvent.BossBarColor.BLUE : BossEvent.BossBarColor.RED);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Bite plays on every attempt, hit or not; the 4-second element applies only on a
        // successful hit against a living target.
        triggerAnim("action", "bite");
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity living) {
            applyElement(living, 4);
        }
        return hit;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Immune to its own element; the frost form takes extra damage from fire.
        if (isFrost() ? source.m_269533_(DamageTypeTags.f_268419_) : source.m_269533_(DamageTypeTags.f_268745_)) {
            return false;
        }
        if (isFrost() && source.m_269533_(DamageTypeTags.f_268745_)) {
            amount *= 1.5F;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public boolean m_5825_() {
        // Both this and m_142079_ follow the form: true in blaze form, false in frost form.
        return !isFrost();
    }

    @Override
    public boolean m_142079_() {
        return !isFrost();
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        // Drops the player from the bar immediately instead of waiting for the next ten-tick
        // refresh.
        bossBar.m_6539_(player);
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        // Clears the bar on every removal, not only through depart.
        bossBar.m_7706_();
        super.m_142687_(reason);
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // actionTicks, cooldowns and shiftTimer are not saved, so they restart from their field
        // defaults after a load.
        super.m_7380_(tag);
        tag.m_128379_("Frost", isFrost());
        tag.m_128405_("Judgments", judgmentsLeft);
        tag.m_128356_("DepartAt", departAt);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        f_19804_.m_135381_(DATA_FROST, tag.m_128471_("Frost"));
        // A missing key means both judgments are still pending.
        judgmentsLeft = tag.m_128441_("Judgments") ? tag.m_128451_("Judgments") : 3;
        departAt = tag.m_128454_("DepartAt");
        if (m_8077_()) bossBar.m_6456_(m_5446_());
    }

    // ---- animation ----

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Maps DATA_ACTION to its animation with a transition of 6; any other value falls back to
        // walk or idle.
        controllers.add(new AnimationController<>(this, "move", 6, state -> {
            return switch (getAction()) {
                case ACTION_BREATH -> state.setAndContinue(BREATH);
                case ACTION_SLAM -> state.setAndContinue(SLAM);
                case ACTION_JUDGMENT -> state.setAndContinue(JUDGMENT);
                default -> state.setAndContinue(state.isMoving() ? WALK : IDLE);
            };
        }));
        // Stops by default and plays only when triggerAnim names "bite" or "roar", so these
        // strings must match the calls in m_7327_ and shift.
        controllers.add(new AnimationController<EclipseTyrant>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("bite", BITE)
                .triggerableAnim("roar", ROAR));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_11890_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_11891_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource damageSource) {
        return SoundEvents.f_11895_;
    }

    @Override
    protected float m_6121_() {
        return 3.0F;
    }

    @Override
    public float m_6100_() {
        return 0.6F + f_19796_.m_188501_() * 0.1F;
    }

}
