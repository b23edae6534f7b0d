/*
 * Runs one boss entity that a synced kind turns into seven variants and a private mode moves
 * through three stages, each bound to a single victim player by UUID. Callers pick a stage by
 * calling becomeApparition, becomeMasked or becomeFight, which set the kind, mode, synced mode
 * byte and target; only becomeFight sets combat stats and builds the boss bar. m_8119_ runs just
 * the apparition countdown, while m_8024_ drives the masked follow and, in the fight stage, ticks
 * both cooldowns and dispatches to one ability method per kind. m_6469_ drops hits by stage and by
 * whether the attacker is the victim or an ally, then scales damage by the victim's dread.
 */
package com.talnolix.entity;

import com.talnolix.aspect.Allies;
import com.talnolix.config.SoulConfig;
import com.talnolix.worldboss.HauntCycle;
import com.talnolix.worldboss.HauntDread;
import com.talnolix.worldboss.HauntFx;
import com.talnolix.worldboss.HauntKind;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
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
 * The Haunt — a family of world-spirit bosses. One class, seven personalities,
 * selected by a synced {@code HauntKind}; each is bound to a single victim and
 * manifests in stages.
 *
 * APPARITION counts itself out with a life timer. MASKED wears a synced shape until the
 * victim strikes it. FIGHT is a melee field boss that only its victim and their allies
 * can hurt.
 */
public class HauntBoss extends Monster implements GeoEntity, WorldBossEntity {
    /** Stages, synced so the renderer can switch. */
    private static final EntityDataAccessor<Byte> DATA_KIND = SynchedEntityData.m_135353_(HauntBoss.class, EntityDataSerializers.f_135027_);
    /**
     * Shape string shown by the masked and mimic forms; an empty string means no borrowed shape,
     * which is what the mimic sets when its shape runs out.
     */
    private static final EntityDataAccessor<String> DATA_SHAPE = SynchedEntityData.m_135353_(HauntBoss.class, EntityDataSerializers.f_135030_);
    /**
     * Mirrors the mode field as a byte (0 apparition, 1 masked, 2 fight), since the mode field
     * itself is not synced and the animation controller reads only this value.
     */
    private static final EntityDataAccessor<Byte> DATA_MODE = SynchedEntityData.m_135353_(HauntBoss.class, EntityDataSerializers.f_135027_);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation LURK = RawAnimation.begin().thenLoop("lurk");
    private static final RawAnimation SPAWN = RawAnimation.begin().thenPlay("spawn").thenLoop("idle");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("death");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack");
    private static final RawAnimation SPECIAL = RawAnimation.begin().thenPlay("special");
    private static final RawAnimation REVEAL = RawAnimation.begin().thenPlay("reveal");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Entity age in ticks below which the fight-stage spawn animation is chosen; it is compared
     * with f_19797_, not with spawnedAt.
     */
    private static final int SPAWN_TICKS = 40;

    private enum Mode { APPARITION, MASKED, FIGHT }

    private Mode mode = Mode.APPARITION;
    /**
     * Set by each become method and used for visibility, boss bar membership, victim lookup and
     * the ally check in m_6469_.
     */
    private UUID targetId;

    // Apparition tuning.
    private int life = 160; // ~8s
    /**
     * When true, the apparition ends once its victim looks at it; stingWhenSeen and dreadOnSeen
     * apply only on that path.
     */
    private boolean vanishWhenSeen;
    private boolean stingWhenSeen;
    private float dreadOnSeen;

    /**
     * Only stored and returned through getDepartAt; nothing in this class reads it.
     */
    private long departAt;
    private ServerBossEvent bar;

    /**
     * Both cooldowns count down once per m_8024_ call, and only in the fight stage, so these
     * starting values delay the first ability by 60 steps and the first blink by 200.
     */
    private int abilityCooldown = 60;
    private int blinkCooldown = 200;
    /**
     * Mimic shape countdown; when it reaches zero the shape is cleared back to empty.
     */
    private int reshapeTicks;

    /** Tick at which the fight stage began. */
    private int spawnedAt;

    // Listener's last heard noise, homed on.
    private Vec3 lastNoise;
    /**
     * Starts far in the past so the first noise passes the 40-tick quiet check in heard and the
     * listener's recency checks treat the boss as having heard nothing.
     */
    private long lastNoiseAt = -1000;

    public HauntBoss(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 300;
        this.m_21530_();
        this.m_20225_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 200.0D)
                .m_22268_(Attributes.f_22281_, 4.0D)
                .m_22268_(Attributes.f_22284_, 8.0D)
                .m_22268_(Attributes.f_22285_, 4.0D)
                .m_22268_(Attributes.f_22279_, 0.26D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22277_, 64.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_KIND, (byte) 0);
        this.f_19804_.m_135372_(DATA_SHAPE, "");
        this.f_19804_.m_135372_(DATA_MODE, (byte) 0);
    }

    @Override
    protected void m_8099_() {
        // The melee goal checks the stage in both its start and continue tests, so leaving the
        // fight stage, or being the Listener, stops an attack already running.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Listener excepted; every other kind melees its victim in the fight stage.
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, true) {
            @Override
            public boolean m_8036_() {
                return HauntBoss.this.fighting() && HauntBoss.this.kind() != HauntKind.LISTENER && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return HauntBoss.this.fighting() && HauntBoss.this.kind() != HauntKind.LISTENER && super.m_8045_();
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The move controller chooses per frame: death first, then the lurk loop for mode 0, the
        // spawn clip for a young fight-stage boss, else walk or idle by movement; mode 1 falls
        // through to walk or idle.
        controllers.add(new AnimationController<>(this, "move", 5, state -> {
            if (this.m_21224_()) {
                return state.setAndContinue(DEATH);
            }
            int mode = this.f_19804_.m_135370_(DATA_MODE);
            if (mode == 0) {
                return state.setAndContinue(LURK);
            } else if (mode == 2 && this.kind() != HauntKind.MIMIC && this.f_19797_ < SPAWN_TICKS) {
                return state.setAndContinue(SPAWN);
            }
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        // This controller idles on STOP and only plays the clips started by name through
        // triggerAnim calls, such as attack, special and reveal.
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("attack", ATTACK)
                .triggerableAnim("special", SPECIAL)
                .triggerableAnim("reveal", REVEAL));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    // --- stage accessors ---
    public HauntKind kind() {
        // Decodes the synced byte back through HauntKind.byOrdinal, the inverse of the ordinal
        // written by setKind.
        return HauntKind.byOrdinal(this.f_19804_.m_135370_(DATA_KIND));
    }

    public void setKind(HauntKind kind) {
        this.f_19804_.m_135381_(DATA_KIND, (byte) kind.ordinal());
        // Body box tracks the kind.
        this.m_6210_();
    }

    public String shape() {
        return this.f_19804_.m_135370_(DATA_SHAPE);
    }

    public void setShape(String shape) {
        this.f_19804_.m_135381_(DATA_SHAPE, shape);
    }

    public UUID targetId() {
        return this.targetId;
    }

    public boolean fighting() {
        return this.mode == Mode.FIGHT;
    }

    public boolean masked() {
        return this.mode == Mode.MASKED;
    }

    public boolean apparition() {
        return this.mode == Mode.APPARITION;
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        HauntKind k = kind();
        // The body box comes from the current kind's width and height, so it changes whenever the
        // kind byte changes.
        return EntityDimensions.m_20398_(k.width, k.height);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (DATA_KIND.equals(key)) {
            this.m_6210_(); // re-resolve dimensions instead of keeping the stale box
        }
    }

    @Override
    public Component m_5677_() {
        return Component.m_237115_(kind().nameKey());
    }

    /** Invisible to everyone but the victim. */
    @Override
    public boolean m_6459_(ServerPlayer player) {
        // Compares UUIDs with the victim's first, so a null targetId matches no player.
        return player.m_20148_().equals(this.targetId);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    /**
     * These empty bodies and false returns replace the inherited behaviour with nothing, for every
     * stage and kind alike.
     */
    @Override
    protected void m_7324_(Entity entity) {
    }

    @Override
    protected void m_6138_() {
    }

    @Override
    public void m_7334_(Entity entity) {
    }

    @Override
    public boolean m_142066_() {
        return false;
    }

    @Override
    public boolean m_6935_(Player player) {
        return false;
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    @Override
    public boolean m_6052_() {
        return false;
    }

    // --- apparition ---
    public void becomeApparition(HauntKind kind, ServerPlayer of, int lifeTicks, boolean vanishWhenSeen, boolean stingWhenSeen, float dreadOnSeen) {
        this.setKind(kind);
        // Sets the private mode and the synced byte together so server logic and the lurk
        // animation agree.
        this.mode = Mode.APPARITION;
        this.f_19804_.m_135381_(DATA_MODE, (byte) 0);
        this.targetId = of.m_20148_();
        this.life = lifeTicks;
        this.vanishWhenSeen = vanishWhenSeen;
        this.stingWhenSeen = stingWhenSeen;
        this.dreadOnSeen = dreadOnSeen;
        // Paired with the matching false calls in becomeFight, which undo both flags when the boss
        // turns into a fighter.
        this.m_21557_(true);
        this.m_20331_(true);
    }

    // --- masked ---
    public void becomeMasked(HauntKind kind, ServerPlayer of, String shape) {
        this.setKind(kind);
        this.mode = Mode.MASKED;
        this.f_19804_.m_135381_(DATA_MODE, (byte) 1);
        this.targetId = of.m_20148_();
        this.setShape(shape);
        // Sets the speed attribute lower than the 0.26 default so the masked form follows slowly;
        // becomeFight later replaces it with kind.speed.
        this.m_21051_(Attributes.f_22279_).m_22100_(0.16D);
    }

    // --- fight ---
    public void becomeFight(HauntKind kind, ServerPlayer of, float dread) {
        this.setKind(kind);
        this.mode = Mode.FIGHT;
        this.f_19804_.m_135381_(DATA_MODE, (byte) 2);
        // Recorded as the stage start; the spawn animation itself still keys off total age.
        this.spawnedAt = this.f_19797_;
        this.targetId = of.m_20148_();
        this.m_21557_(false);
        this.m_20331_(false);
        // The health attribute must be raised before the next line fills health to the new
        // maximum; in the other order health would stay capped at the old maximum of 200.
        this.m_21051_(Attributes.f_22276_).m_22100_(SoulConfig.HAUNT_HEALTH[kind.ordinal()].get());
        this.m_21153_(this.m_21233_());
        // Damage grows with dread at spawn: a config damage of 6 and a dread of 50 give 6 × 1.5 =
        // 9; these stats are not recomputed later.
        this.m_21051_(Attributes.f_22281_).m_22100_(SoulConfig.HAUNT_DAMAGE[kind.ordinal()].get() * (1.0 + dread / 100.0));
        this.m_21051_(Attributes.f_22279_).m_22100_(kind.speed);
        this.bar = new ServerBossEvent(Component.m_237115_(kind.nameKey()).m_130940_(ChatFormatting.DARK_RED),
                BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_20);
        // The bar starts with only the victim; m_6457_ re-adds only that player, while m_6452_
        // removes any player.
        this.bar.m_6543_(of);
        this.m_6710_(of);
    }

    private ServerPlayer victim() {
        // Returns null on a non-server level or before any become method has set targetId, so
        // every caller must handle null.
        return this.m_9236_() instanceof ServerLevel l && this.targetId != null
                ? HauntCycle.player(l.m_7654_(), this.targetId) : null;
    }

    /** True when the victim looks at it within a narrow cone and nothing blocks the view. */
    private boolean lookedAtBy(ServerPlayer p) {
        Vec3 eye = p.m_146892_();
        // Aims at a point 60% up the body; a target nearer than the 0.5 threshold counts as not
        // seen, which avoids normalising a vector of near-zero length.
        Vec3 to = this.m_20182_().m_82520_(0, this.m_20206_() * 0.6, 0).m_82546_(eye);
        if (to.m_82556_() < 0.5) {
            return false;
        }
        // A dot product of at least 0.9 between the unit direction and the view vector allows
        // about 25 degrees off the line of sight.
        if (to.m_82541_().m_82526_(p.m_20252_(1.0F)) < 0.9) { // ~25 deg
            return false;
        }
        // A raycast from the eye to the aim point against block colliders, ignoring fluids; any
        // block hit means the view is blocked.
        return this.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(to),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).m_6662_() == HitResult.Type.MISS;
    }

    public boolean seen() {
        ServerPlayer v = this.victim();
        // The level check keeps a victim in another dimension from counting as seeing it.
        return v != null && v.m_9236_() == this.m_9236_() && this.lookedAtBy(v);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Only the inherited step runs when this flag is set on the level; the stage logic below
        // is server-only, matching victim().
        if (this.m_9236_().f_46443_) {
            return;
        }
        ServerPlayer v = this.victim();
        // Only the apparition uses this per-tick hook; masked and fight behaviour runs in m_8024_.
        if (this.mode == Mode.APPARITION) {
            this.tickApparition(v);
        }
    }

    private void tickApparition(ServerPlayer v) {
        // Short-circuit order matters: life is decremented only when the victim is present and in
        // the same level; otherwise the apparition ends without counting down.
        boolean gone = v == null || v.m_9236_() != this.m_9236_() || --this.life <= 0;
        // The age check over 4 ticks gives a short grace after spawning before a glance can end
        // it.
        if (!gone && this.vanishWhenSeen && this.f_19797_ > 4 && this.lookedAtBy(v)) {
            if (this.stingWhenSeen) {
                HauntCycle.sting(v, this.kind());
            }
            if (this.dreadOnSeen > 0) {
                HauntDread.add(v, this.dreadOnSeen);
            }
            gone = true;
        }
        if (gone) {
            // Dust is sent to the victim only when they share its level; removal happens either
            // way.
            if (v != null && v.m_9236_() == this.m_9236_()) {
                HauntFx.particles(v, HauntFx.dust(this.kind().color, 1.4F),
                        this.m_20182_().m_82520_(0, this.m_20206_() / 2, 0), 16, 0.3, 0);
            }
            this.m_146870_();
        }
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        ServerPlayer v = this.victim();
        // With no living victim in the same level, both masked and fight logic pause for that step
        // rather than ending.
        if (v == null || !v.m_6084_() || v.m_9236_() != this.m_9236_()) {
            return;
        }
        if (this.mode == Mode.MASKED) {
            // The masked form never keeps a target, so it cannot attack; every 40 ticks it
            // re-paths toward the victim once the distance value passes 36.0.
            this.m_6710_(null);
            if (this.f_19797_ % 40 == 0 && this.m_20280_(v) > 36.0) {
                this.m_21573_().m_5624_(v, 1.0);
            }
            return;
        }
        if (this.mode != Mode.FIGHT) {
            return;
        }
        if (this.bar != null) {
            // Progress is health over maximum, for example 150 of 200 shows 0.75.
            this.bar.m_142711_(this.m_21223_() / this.m_21233_());
        }
        ServerLevel level = (ServerLevel) this.m_9236_();
        if (this.f_19797_ % 5 == 0) {
            HauntFx.particles(v, HauntFx.dust(this.kind().color, 1.2F),
                    this.m_20182_().m_82520_(0, this.m_20206_() * 0.6, 0), 3, 0.4, 0);
        }
        if (this.abilityCooldown > 0) {
            this.abilityCooldown--;
        }
        if (this.blinkCooldown > 0) {
            this.blinkCooldown--;
        }
        // The Listener is left without a direct target so that it moves only by noise in
        // listener().
        if (this.kind() != HauntKind.LISTENER) {
            this.m_6710_(v);
        }
        switch (this.kind()) {
            case NIGHT_VISITOR -> this.visitor(level, v);
            case MASKED_WALKER -> this.walker(level, v);
            case WELL_WRAITH -> this.wraith(level, v);
            case GATEMAW -> this.gatemaw(level, v);
            case BROOD_QUEEN -> this.queen(level, v);
            case LISTENER -> this.listener(level, v);
            case MIMIC -> this.mimic(level, v);
        }
    }

    /** Audible cue — heard by the victim only. */
    private void say(ServerPlayer v, SoundEvent e, float pitch) {
        HauntFx.sound(v, this.m_20182_(), e, 2.0F, pitch);
    }

    /**
     * Teleport to a standable spot ~3 blocks behind the victim; a flash plays
     * where it lands.
     */
    private void blinkBehind(ServerPlayer v) {
        // Keeps only the horizontal part of the victim's look vector; a near-zero result, from
        // looking straight up or down, falls back to the +X axis.
        Vec3 back = v.m_20154_().m_82542_(1, 0, 1); // horizontal only
        back = back.m_82556_() < 0.01 ? new Vec3(1, 0, 0) : back.m_82541_();
        // Looks three blocks behind the victim: one facing +Z at (10, 64, 10) gives (10, 64, 7),
        // searched within 4 blocks for a standable spot.
        BlockPos at = HauntFx.standable(this.m_9236_(),
                (int) Math.floor(v.m_20185_() - back.f_82479_ * 3), (int) Math.floor(v.m_20186_()),
                (int) Math.floor(v.m_20189_() - back.f_82481_ * 3), 4);
        if (at == null) {
            return; // nowhere to stand — skip the flourish too
        }
        // Keeps its current yaw, resets pitch to 0, and stops any navigation so the old path does
        // not pull it away from the new spot.
        this.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, this.m_146908_(), 0);
        this.m_21573_().m_26573_();
        HauntFx.particles(v, ParticleTypes.f_123755_, this.m_20182_().m_82520_(0, 1.0, 0), 20, 0.3, 0.02);
        this.say(v, SoundEvents.f_11852_, 0.5F);
    }

    /** Night Visitor: blinks behind the victim, then summons an add or drowses them. */
    private void visitor(ServerLevel level, ServerPlayer v) {
        // A blink fires when the cooldown is ready and either the victim is over 12 blocks away or
        // a one-in-four roll succeeds.
        if (this.blinkCooldown == 0 && (this.m_20270_(v) > 12.0F || this.f_19796_.m_188503_(4) == 0)) {
            this.blinkCooldown = 200;
            this.blinkBehind(v);
        }

        if (this.abilityCooldown > 0) {
            return;
        }
        this.abilityCooldown = 160;
        this.triggerAnim("action", "special");
        // A coin flip chooses the add, but only while fewer than two of this kind's adds exist;
        // otherwise, or on the other flip, the drowse branch runs instead.
        if (this.f_19796_.m_188499_() && HauntCycle.adds(this.kind()) < 2) {
            HauntCycle.spawnAdd(level, this.kind(), EntityType.f_20509_, v,
                    this.m_20182_().m_82520_(this.f_19796_.m_188503_(9) - 4, 6, this.f_19796_.m_188503_(9) - 4));
            this.say(v, SoundEvents.f_12232_, 0.6F);
            return;
        }
        v.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 0, false, false));
        v.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2, false, false));
        this.say(v, SoundEvents.f_12227_, 0.4F);
        v.m_5661_(Component.m_237115_("haunt.shadowslave.night_visitor.drowse")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
    }

    /** Masked Walker: closes in while unwatched, with a periodic low sound. */
    private void walker(ServerLevel level, ServerPlayer v) {
        // Far away and not looked at: jump to 14 blocks from the victim on its own side.
        if (this.blinkCooldown == 0 && this.m_20270_(v) > 24.0F && !this.lookedAtBy(v)) {
            this.blinkCooldown = 120;
            // Direction from victim to boss, horizontal and normalised; the landing point is 14
            // blocks along it, so at 30 blocks away the boss closes to about 14 on the same side.
            Vec3 dir = this.m_20182_().m_82546_(v.m_20182_()).m_82542_(1, 0, 1).m_82541_();
            BlockPos at = HauntFx.standable(
                    level, (int) Math.floor(v.m_20185_() + dir.f_82479_ * 14),
                    (int) Math.floor(v.m_20186_()),
                    (int) Math.floor(v.m_20189_() + dir.f_82481_ * 14), 6);
            if (at != null) {
                this.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, this.m_146908_(), 0);
            }
        }
        if (this.f_19797_ % 12 == 0) {
            HauntFx.sound(v, this.m_20182_(), SoundEvents.f_12614_, 1.0F, 0.5F);
        }
    }

    /** Well Wraith: pulls a distant victim in, drains air up close. */
    private void wraith(ServerLevel level, ServerPlayer v) {
        if (this.abilityCooldown > 0) {
            return;
        }
        this.triggerAnim("action", "special");
        this.abilityCooldown = 120;
        // More than 5 blocks away pulls the victim toward the boss at 0.9 horizontal speed with a
        // small 0.1 upward push; within 5 it drains air instead.
        if (this.m_20270_(v) > 5.0F) {
            // Pull the victim toward it.
            Vec3 pull = this.m_20182_().m_82546_(v.m_20182_()).m_82541_().m_82490_(0.9);
            v.m_5997_(pull.f_82479_, 0.1, pull.f_82481_);
            v.f_19864_ = true;
            this.say(v, SoundEvents.f_11816_, 0.5F);
        } else {
            // At close range: drain air.
            v.m_20301_(Math.max(0, v.m_20146_() - 120));
            v.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1, false, false));
            this.say(v, SoundEvents.f_11821_, 0.5F);
        }
        HauntFx.particles(v, ParticleTypes.f_123769_, v.m_20182_().m_82520_(0, 1.0, 0), 30, 0.4, 0.1);
        // The distance is re-measured after the pull, so a successful pull can leave the boss
        // close enough to skip the blink.
        if (this.blinkCooldown == 0 && this.m_20270_(v) > 14.0F) {
            this.blinkCooldown = 200;
            this.blinkBehind(v);
        }
    }

    /** Gatemaw: steady pull; opens a rift of adds, or afflicts the victim once enough are out. */
    private void gatemaw(ServerLevel level, ServerPlayer v) {
        // Every 20 ticks a weaker 0.25 pull with no vertical part, independent of the ability
        // cooldown.
        if (this.f_19797_ % 20 == 0) {
            Vec3 pull = this.m_20182_().m_82546_(v.m_20182_()).m_82541_().m_82490_(0.25);
            v.m_5997_(pull.f_82479_, 0, pull.f_82481_);
            v.f_19864_ = true;
        }
        if (this.abilityCooldown > 0) {
            return;
        }
        this.abilityCooldown = 180;
        this.triggerAnim("action", "special");
        // The check counts adds before spawning two at one rift, so with two already out the total
        // reaches four.
        if (HauntCycle.adds(this.kind()) < 3) {
            Vec3 rift = v.m_20182_().m_82520_(this.f_19796_.m_188503_(9) - 4, 0.5, this.f_19796_.m_188503_(9) - 4);
            HauntFx.particles(v, ParticleTypes.f_123789_, rift, 60, 0.4, 0.2);
            for (int i = 0; i < 2; i++) {
                HauntCycle.spawnAdd(level, this.kind(), EntityType.f_20567_, v, rift);
            }
            this.say(v, SoundEvents.f_11853_, 0.5F);
        } else {
            v.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 80, 0, false, false));
            this.say(v, SoundEvents.f_11922_, 0.5F);
        }
    }

    /** Brood Queen: spawns adds, or places a block at the victim's feet and afflicts them. */
    private void queen(ServerLevel level, ServerPlayer v) {
        if (this.abilityCooldown > 0) {
            return;
        }
        this.abilityCooldown = 140;
        this.triggerAnim("action", "special");
        // A coin flip and a cap below three adds pick spawning one add within two blocks of the
        // boss; otherwise the nest branch runs.
        if (this.f_19796_.m_188499_() && HauntCycle.adds(this.kind()) < 3) {
            HauntCycle.spawnAdd(level, this.kind(), EntityType.f_20554_, v,
                    this.m_20182_().m_82520_(this.f_19796_.m_188503_(5) - 2, 0.2, this.f_19796_.m_188503_(5) - 2));
            this.say(v, SoundEvents.f_12432_, 0.5F);
            return;
        }
        BlockPos nest = v.m_20183_();
        // Places the block only when the state at the victim's feet passes this check, and the
        // effect and sound follow either way.
        if (level.m_8055_(nest).m_60795_()) {
            level.m_7731_(nest, Blocks.f_50033_.m_49966_(), 3);
        }
        v.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 30, 0, false, false));
        this.say(v, SoundEvents.f_12434_, 0.5F);
    }

    /**
     * Records a noise the victim made for the Listener to home on. Noise after a quiet
     * spell also plays the special animation.
     */
    public void heard(Vec3 at, long now) {
        // A gap of more than 40 ticks since the last noise triggers the special animation; noise
        // arriving closer together only updates the position and time.
        if (now - this.lastNoiseAt > 40) {
            this.triggerAnim("action", "special");
        }
        this.lastNoise = at;
        this.lastNoiseAt = now;
    }

    /**
     * The Listener: does not target its victim directly. It follows the last heard
     * noise while it is recent and strikes only when close and the victim was heard lately.
     */
    private void listener(ServerLevel level, ServerPlayer v) {
        // Periodic vision effects on the victim.
        if (this.f_19797_ % 40 == 0) {
            v.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 80, 0, false, false));
            v.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 80, 0, false, false));
        }
        long now = level.m_46467_();
        // A noise is followed only while under 200 ticks old; paths are reissued every 10 ticks,
        // at speed 1.6 while under 40 ticks old and 1.0 after.
        if (this.lastNoise != null && now - this.lastNoiseAt < 200) {
            // Follow the noise: faster while it is fresh.
            if (this.f_19797_ % 10 == 0) {
                this.m_21573_().m_26519_(this.lastNoise.f_82479_, this.lastNoise.f_82480_, this.lastNoise.f_82481_,
                        now - this.lastNoiseAt < 40 ? 1.6 : 1.0);
            }
            // Reaching the spot clears the noise and stops navigation, so the boss waits until a
            // new noise arrives through heard.
            if (this.m_20238_(this.lastNoise) < 2.0) {
                // Reached the noise; forget it.
                this.lastNoise = null;
                this.m_21573_().m_26573_();
            }
        }
        // The strike needs all three: victim within 2.5 blocks, a noise under 60 ticks old and a
        // ready cooldown; the 30-step cooldown allows repeated strikes while noise continues.
        if (this.m_20270_(v) < 2.5F && now - this.lastNoiseAt < 60 && this.abilityCooldown == 0) {
            this.abilityCooldown = 30;
            this.m_7327_(v);
            this.say(v, SoundEvents.f_215778_, 0.7F);
        }
    }

    private void mimic(ServerLevel level, ServerPlayer v) {
        // The countdown runs before a new shape is taken, so a shape set this step is not counted
        // down until the next step.
        if (this.reshapeTicks > 0 && --this.reshapeTicks == 0) {
            this.setShape("");
            this.say(v, SoundEvents.f_215774_, 0.5F);
        }
        if (this.blinkCooldown == 0) {
            // Take a shape from near the victim and blink behind them.
            this.blinkCooldown = 260;
            this.triggerAnim("action", "special");
            this.setShape(HauntCycle.shapeNear(v));
            this.reshapeTicks = 60;
            // A fresh shape lasts 60 steps and the next one comes 260 steps later, so the unshaped
            // gap between them is 200 steps.
            this.blinkBehind(v);
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_9236_().f_46443_) {
            // When this flag is set on the level, the stage and victim rules below are skipped and
            // the inherited handling applies.
            return super.m_6469_(source, amount);
        }
        Entity from = source.m_7639_();
        ServerPlayer v = this.victim();
        // Hits from the victim or from the victim's allies count as the victim's own.
        boolean theirs = v != null && from != null
                && (from == v
                || this.targetId.equals(Allies.allyOf(from)));

        if (this.mode == Mode.APPARITION) {
            // It cannot be hurt; a hit from the victim adds dread and ends it.
            if (from == v && v != null) {
                HauntDread.add(v, this.dreadOnSeen > 0 ? this.dreadOnSeen : 1.0F);
                // Setting life to zero ends the apparition on its next tick, because the
                // pre-decrement yields -1.
                this.life = 0;
            }
            return false;
        }

        if (this.mode == Mode.MASKED) {
            // Only the victim's hit unmasks; it then falls through to the fight-stage checks
            // below, which accept it because it is the victim's own.
            if (from == v && v != null) {
                // The victim's hit unmasks it.
                HauntCycle.unmasked(this, v);
            } else {
                return false;
            }
        }

        // Damage is dropped unless it is the victim's own or its type matches the DamageTypes tag
        // checked here.
        if (!source.m_276093_(DamageTypes.f_286979_) && !theirs) {
            return false;
        }
        float outgoing = amount;
        if (v != null) {
            // Low victim dread makes it take more damage, high dread less.
            float dread = HauntDread.get(v);
            // Dread below 30 multiplies damage by 1.5, above 80 by 0.5, else 1.0; a 10-point hit
            // at dread 20 becomes 15.
            outgoing *= dread < 30 ? 1.5F
                    : dread > 80 ? 0.5F : 1.0F;
        }
        return super.m_6469_(source, outgoing);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Animation, sound and the Masked Walker's slow are applied only when the inherited attack
        // reports a hit; the sound goes only to player targets.
        boolean hit = super.m_7327_(target);
        if (hit) {
            this.triggerAnim("action", "attack");
        }
        if (hit && target instanceof ServerPlayer p) {
            HauntFx.sound(p, this.m_20182_(), this.kind() == HauntKind.MASKED_WALKER
                    ? SoundEvents.f_11668_ : SoundEvents.f_12599_, 1.0F, 0.6F);
            if (this.kind() == HauntKind.MASKED_WALKER) {
                // Masked Walker hits also slow.
                p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1, false, false));
            }
        }
        return hit;
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        // Only the victim is added to the bar when this player starts being tracked, and nothing
        // happens before becomeFight creates the bar.
        if (this.bar != null && player.m_20148_().equals(this.targetId)) {
            this.bar.m_6543_(player);
        }
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        if (this.bar != null) {
            this.bar.m_6539_(player);
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // The bar is cleared before removal so no player keeps a stale bar once the entity is
        // gone.
        if (this.bar != null) {
            this.bar.m_7706_();
        }
        super.m_142687_(reason);
    }

    @Override
    public void scaleForParty(int players) {
        // Fight stats are fixed from the victim's dread at spawn.
    }

    public void depart() {
        ServerPlayer v = this.victim();
        // The exit particles are sent only to a victim in the same level; removal happens whether
        // or not they are shown.
        if (v != null && v.m_9236_() == this.m_9236_()) {
            HauntFx.particles(v, ParticleTypes.f_123755_,
                    this.m_20182_().m_82520_(0, 1.0, 0), 40, 0.5, 0.02);
        }
        this.m_146870_();
    }

    @Override
    public void setDepartAt(long time) {
        this.departAt = time;
    }

    @Override
    public long getDepartAt() {
        return this.departAt;
    }
}
