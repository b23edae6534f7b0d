package com.talnolix.entity;

import com.talnolix.config.SoulConfig;
import com.talnolix.entity.gcell.EvolvingSovereign;
import com.talnolix.entity.gcell.SovereignEvolution;
import com.talnolix.entity.gcell.SovereignStage;
import com.talnolix.registry.ModItems;
import com.talnolix.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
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
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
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
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Sovereign boss. It has a rising intro, a charged atomic breath, a tail
 * sweep against players behind it, a stomp, and from half health dorsal lasers
 * that also burn projectiles out of the air.
 *
 * <p>At 2/3 and at 1/3 health it evolves: it heals a little and adapts to the
 * damage kind that hurt it most since the last evolution, taking half damage
 * from that kind afterwards. Stage progression lives in
 * {@link SovereignEvolution} and {@link SovereignStage}.</p>
 */
public class AtomicSovereign extends Monster implements GeoEntity, EvolvingSovereign {

    private static final EntityDataAccessor<Byte> ACTION =
            SynchedEntityData.m_135353_(AtomicSovereign.class, EntityDataSerializers.f_135027_);
    /** Synced evolution stage; clients resize the hitbox when it changes. */
    private static final EntityDataAccessor<Integer> DATA_STAGE =
            SynchedEntityData.m_135353_(AtomicSovereign.class, EntityDataSerializers.f_135028_);

    public static final int NONE = 0, RISING = 1, CHARGE = 2, BREATH = 3,
            COOLING = 4, EVOLVING = 5;

    // -- animations ------------------------------------------------------------
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation SPAWN = RawAnimation.begin().thenPlayAndHold("spawn");
    private static final RawAnimation CHARGE_ANIM = RawAnimation.begin().thenPlayAndHold("charge");
    private static final RawAnimation BREATH_ANIM = RawAnimation.begin().thenLoop("breath");
    private static final RawAnimation COOLING_ANIM = RawAnimation.begin().thenLoop("cooling");
    private static final RawAnimation ROAR = RawAnimation.begin().thenPlayAndHold("roar");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("death");
    /** The melee attacks run on their own triggerable controller, over the
     * move controller. */
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("attack");
    private static final RawAnimation TAIL = RawAnimation.begin().thenPlay("tail");
    private static final RawAnimation STOMP = RawAnimation.begin().thenPlay("stomp");

    /** Violet breath dust and its pale core. */
    static final DustParticleOptions ATOMIC =
            new DustParticleOptions(new Vector3f(0.62F, 0.35F, 1.0F), 2.0F);
    static final DustParticleOptions CORE =
            new DustParticleOptions(new Vector3f(0.95F, 0.85F, 1.0F), 1.0F);

    public static final float MODEL_SCALE = 2.4F;
    public static final int RISE_TICKS = 60;
    public static final int CHARGE_TICKS = 30;
    public static final int BREATH_TICKS = 70;
    public static final int COOLING_TICKS = 60;
    public static final int EVOLVE_TICKS = 40;
    public static final double BREATH_RANGE = 48.0;
    public static final double BREATH_WIDTH = 1.4;
    public static final double BAR_RANGE = 64.0;
    public static final float BREATH_DAMAGE = 5.0F;
    public static final float TAIL_DAMAGE = 14.0F;
    public static final float STOMP_DAMAGE = 10.0F;
    public static final float DORSAL_DAMAGE = 4.0F;
    /** Maximum breath turn per tick, in degrees. */
    private static final float BREATH_TURN = 2.2F;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final ServerBossEvent bar = new ServerBossEvent(
            Component.m_237115_("entity.shadowslave.atomic_sovereign"),
            BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);

    // -- state -----------------------------------------------------------------
    private int actionTicks;
    private int breathIn = 120, tailIn = 60, stompIn = 80, dorsalIn = 60;
    private int dorsalLeft = 0;
    /** Where the breath currently points; it turns toward the target at a
     * limited rate, so a sidestep can beat it. */
    private Vec3 aim = Vec3.f_82478_;
    /** Bit 1: the 2/3 health evolution, bit 2: the 1/3. */
    private int evolutionsLeft = 3;
    /** Damage taken since the last evolution, by damage source id. Not saved. */
    private final Map<String, Float> hurtBy = new HashMap<>();
    /** Damage kinds he has adapted to, and so takes half damage from. Saved. */
    private final Set<String> adapted = new HashSet<>();

    /** Evolution stages and their effects on size, damage taken, loot and xp. */
    private final SovereignEvolution evolution = new SovereignEvolution(this);

    /** The stage the bar name was last built for, so the name is only rebuilt
     * when the stage changes. */
    private int barStage = -1;

    public AtomicSovereign(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 400;
        this.m_21530_();
        // steps up two blocks
        m_274367_(2.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                // Max health is reset from the config in rise(); this is the default.
                .m_22268_(Attributes.f_22276_, 600.0)
                .m_22268_(Attributes.f_22281_, 18.0)
                .m_22268_(Attributes.f_22284_, 14.0)
                .m_22268_(Attributes.f_22285_, 6.0)
                .m_22268_(Attributes.f_22279_, 0.24)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22277_, 64.0);
    }

    // -- synced data ------------------------------------------------------------

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(ACTION, (byte) NONE);
        this.f_19804_.m_135372_(DATA_STAGE, 1); // starts at stage 1
    }

    @Override
    public SovereignEvolution evolution() {
        return evolution;
    }

    @Override
    public int sovereignStage() {
        return this.f_19804_.m_135370_(DATA_STAGE);
    }

    @Override
    public void setSovereignStage(int stage) {
        this.f_19804_.m_135381_(DATA_STAGE, stage);
    }

    @Override
    public void onSovereignStageChanged(SovereignStage stage) {
        this.bar.m_6456_(barName(stage));
        this.barStage = stage.number();
    }

    /**
     * The boss bar title: the entity type's name together with the current
     * stage's name.
     */
    private Component barName(SovereignStage stage) {
        return Component.m_237110_("entity.shadowslave.atomic_sovereign.bar",
                m_6095_().m_20676_(),
                Component.m_237115_(stage.langKey()));
    }

    /** Whether the current stage is a titan form. */
    private boolean titan() {
        return SovereignEvolution.isTitan(this);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // The hitbox follows the synced stage.
        if (DATA_STAGE.equals(key)) m_6210_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return evolution.dimensions(super.m_6972_(pose));
    }

    // -- goals -------------------------------------------------------------------

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0, true) {
            /// Only while no action runs and titan attacks are allowed.
            @Override
            public boolean m_8036_() {
                return action() == NONE && evolution.titanAttacksAllowed() && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return action() == NONE && evolution.titanAttacksAllowed() && super.m_8045_();
            }

            /// Reach grows with his own width and the target's.
            @Override
            protected double m_6639_(LivingEntity target) {
                // This is squared because the caller compares it with a squared distance. A 4-wide
                // sovereign against a 0.6-wide player gives 2 + 3.5 + 0.3 = 5.8, which is 33.64
                // squared.
                double r = AtomicSovereign.this.m_20205_() / 2.0F + 3.5 + target.m_20205_() / 2.0F;
                return r * r;
            }
        });
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.6));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 32.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Retaliates against attackers, ignoring damage from G-Mutants.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, GMutant.class));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    // -- action control ------------------------------------------------------------

    public int action() {
        return this.f_19804_.m_135370_(ACTION);
    }

    private void setAction(int action, int ticks) {
        this.f_19804_.m_135381_(ACTION, (byte) action);
        this.actionTicks = ticks;
    }

    /**
     * Starts the rising intro. Max health is scaled once here by the number of
     * non-spectator players nearby.
     */
    public void rise(ServerLevel level) {
        int party = level.m_6443_(Player.class, m_20191_().m_82400_(64), p -> !p.m_5833_()).size();
        // With a base of 600, a party factor of 0.5 and three players, this gives 600 × (1 + 0.5 ×
        // 2) = 1200, which is then capped to 1024. A lone player (or none) uses the base health
        // unchanged.
        double hp = SoulConfig.SOVEREIGN_HEALTH.get()
                * (1 + SoulConfig.SOVEREIGN_PARTY_HEALTH.get() * Math.max(0, party - 1));
        // Capped at 1024.
        m_21051_(Attributes.f_22276_).m_22100_(Math.min(1024.0, hp));
        // This refills to the new maximum; otherwise he would keep the health he had before the
        // rescale.
        m_21153_(m_21233_());
        // The rising intro lasts 60 ticks. A roar plays once 15 ticks remain.
        setAction(RISING, 60);
        level.m_5594_(null, m_20183_(), SoundEvents.f_12563_, SoundSource.HOSTILE, 4, 0.5F);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        ServerLevel level = (ServerLevel) m_9236_();
        updateBar(level);
        evolution.tick();

        // Outside the titan forms only the rising intro keeps running; any
        // other action and the dorsal lasers are cancelled.
        if (!evolution.titanAttacksAllowed()) {
            // Outside the titan forms, dorsal volleys are cancelled, not paused.
            this.dorsalLeft = 0;
            if (action() == RISING) {
                m_21573_().m_26573_();
                tickAction(level, RISING);
            } else if (action() != NONE) {
                setAction(NONE, 0);
            }
            return;
        }

        // -- dorsal lasers keep firing alongside other actions
        if (dorsalLeft > 0) tickDorsal(level);

        int action = action();
        if (action != NONE) {
            m_21573_().m_26573_();
            tickAction(level, action);
            return;
        }

        // the evolutions: once at 2/3 health and once at 1/3
        float frac = m_21223_() / m_21233_();
        // Each bit is cleared before evolve() runs, so each evolution fires at most once, and the
        // cleared bits are saved. With 600 max health the first fires at 400 or below and the
        // second at 200 or below. If one hit crosses both thresholds, only the first fires now.
        // The second waits until the EVOLVING action has ended and the next idle tick runs.
        if ((evolutionsLeft & 1) != 0 && frac <= 4F / 6F) {
            evolutionsLeft &= ~1;
            evolve(level);
            return;
        }
        if ((evolutionsLeft & 2) != 0 && frac <= 2F / 6F) {
            evolutionsLeft &= ~2;
            evolve(level);
            return;
        }

        LivingEntity target = m_5448_();
        // The cooldowns count down even without a living target, so attacks are ready as soon as
        // one appears.
        if (breathIn > 0) breathIn--;
        if (tailIn > 0) tailIn--;
        if (stompIn > 0) stompIn--;
        if (dorsalIn > 0) dorsalIn--;
        if (target == null || !target.m_6084_()) return;

        // at half health the dorsal lasers join in, and the breath comes sooner
        boolean enraged = frac <= 0.5F;
        if (enraged && dorsalIn <= 0) {
            dorsalIn = 200;
            this.dorsalLeft = 60;
            level.m_5594_(null, m_20183_(), SoundEvents.f_11736_, SoundSource.HOSTILE, 3.0F, 1.4F);
        }

        // the tail first, against players behind him
        if (tailIn <= 0 && !behind(level).isEmpty()) {
            tailIn = 120;
            tail(level);
            return;
        }
        double dist = m_20270_(target);
        // the stomp when the target is close
        if (stompIn <= 0 && dist < m_20205_() / 2.0F + 5.0F) {
            stompIn = 160;
            stomp(level);
            return;
        }

        // The breath only starts between 6 and 44 blocks away and with line of sight. That keeps
        // the 48-block beam with some margin.
        if (breathIn <= 0 && dist > 6 && dist < BREATH_RANGE - 4 && m_142582_(target)) {
            breathIn = enraged ? 220 : 300;
            // The aim is set straight at the target's eyes when charging, so the limited turn rate
            // only applies from then on.
            this.aim = target.m_146892_().m_82546_(mouth()).m_82541_();
            setAction(CHARGE, CHARGE_TICKS);
            level.m_5594_(null, m_20183_(), ModSounds.ATOMIC_CHARGE.get(), SoundSource.HOSTILE, 5.0F, 0.9F);
        }
    }

    /**
     * One tick of the current action, including its particles and its
     * transition to the next action.
     */
    private void tickAction(ServerLevel level, int action) {
        actionTicks--;
        switch (action) {
            case RISING -> {
                level.m_8767_(ParticleTypes.f_123777_, m_20185_(), m_20186_() + 1, m_20189_(),
                        4, 2.0, 0.5, 2.0, 0.02);
                if (actionTicks == 15) {
                    level.m_5594_(null, m_20183_(), SoundEvents.f_11894_, SoundSource.HOSTILE, 5.0F, 0.5F);
                }
            }
            case CHARGE -> {
                LivingEntity target = m_5448_();
                if (target != null) turnAim(target);
                Vec3 mouthPos = mouth();
                level.m_8767_(ParticleTypes.f_123755_, mouthPos.f_82479_, mouthPos.f_82480_, mouthPos.f_82481_,
                        3, 0.3, 0.3, 0.3, 0.02);
                plates(level, 6);
                if (actionTicks <= 0) {
                    setAction(BREATH, BREATH_TICKS);
                    level.m_5594_(null, m_20183_(), SoundEvents.f_215771_, SoundSource.HOSTILE, 4.0F, 0.5F);
                    level.m_5594_(null, m_20183_(), ModSounds.ATOMIC_FIRE.get(),
                            SoundSource.HOSTILE, 5.0F, 0.9F);
                }
                return;
            }
            case BREATH -> {
                LivingEntity target = m_5448_();
                if (target != null && target.m_6084_()) turnAim(target);
                // actionTicks runs from 69 down to 0 during the breath, so damage lands on 14 of
                // those ticks. That is at most 14 × 5 = 70 damage to a target that stays in the
                // beam.
                breath(level, actionTicks % 5 == 0);
                plates(level, 3);
                if (actionTicks % 10 == 0) {
                    level.m_5594_(null, m_20183_(), SoundEvents.f_11737_, SoundSource.HOSTILE, 3.0F, 1.6F);
                }
                // CHARGE and BREATH return from their cases so the shared reset to NONE below
                // never runs for them; they hand over to the next action instead. RISING, COOLING
                // and EVOLVING fall through to that reset.
                if (actionTicks <= 0) {
                    setAction(COOLING, COOLING_TICKS);
                    level.m_5594_(null, m_20183_(), SoundEvents.f_11937_, SoundSource.HOSTILE, 3.0F, 0.5F);
                }
                return;
            }
            case COOLING -> {
                if (actionTicks % 3 == 0) {
                    level.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + m_20206_() * 0.7, m_20189_(),
                            4, 1.2, 1.5, 1.2, 0.03);
                }
            }
            case EVOLVING -> level.m_8767_(ATOMIC, m_20185_(), m_20186_() + m_20206_() / 2, m_20189_(),
                    10, 2.0, 3.0, 2.0, 0.0);
            default -> {
            }
        }

        if (actionTicks <= 0) {
            setAction(NONE, 0);
        }
    }

    // -- breath --------------------------------------------------------------------

    /** Where the breath starts: in front of him along his head rotation, and
     * high above his feet. */
    Vec3 mouth() {
        Vec3 fwd = Vec3.m_82498_(0, m_6080_());
        return m_20182_().m_82549_(fwd.m_82490_(3.2)).m_82520_(0, 6.9, 0);
    }

    private void turnAim(LivingEntity t) {
        Vec3 want = t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0).m_82546_(mouth()).m_82541_();
        // The dot product of two unit vectors can land slightly outside -1..1 through rounding,
        // and acos of such a value is NaN, so it is clamped first.
        double angle = Math.acos(Mth.m_14008_(aim.m_82526_(want), -1, 1));
        double max = Math.toRadians(BREATH_TURN);
        // The aim starts as the zero vector, and its squared length stays under 0.5 until it is
        // first set, so it snaps straight to the target instead of turning from nothing. A turn
        // within the limit also snaps.
        if (aim.m_82556_() < 0.5 || angle <= max) {
            aim = want;
        } else {
            // This turns the aim by exactly the per-tick maximum toward the target. With an angle
            // of 10 degrees and a limit of 2.2, the weights are sin(7.8°) ≈ 0.136 on the old aim
            // and sin(2.2°) ≈ 0.038 on the wanted one. After normalising, the result lies 2.2
            // degrees from the old aim, on the arc toward the target.
            aim = aim.m_82490_(Math.sin(angle - max)).m_82549_(want.m_82490_(Math.sin(max))).m_82541_();
        }

        // the whole body turns to face along the aim
        float yaw = (float) (Mth.m_14136_(aim.f_82481_, aim.f_82479_) * Mth.f_14079_) - 90.0F;
        m_146922_(yaw);
        m_5616_(yaw);
        f_20883_ = yaw;
    }

    /**
     * One server tick of the breath: the ray from the mouth to the first block
     * it hits, the two-colour column along it, and, when {@code bite} is set,
     * damage and fire to everything close to the ray.
     */
    private void breath(ServerLevel level, boolean bite) {
        Vec3 from = mouth();
        Vec3 to = from.m_82549_(aim.m_82490_(BREATH_RANGE));
        // fluids do not stop the beam
        BlockHitResult clip = level.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = clip.m_82450_();

        if (f_19797_ % 2 == 0) {
            line(level, from, end, ATOMIC);
            line(level, from, end, CORE);
        }
        level.m_8767_(ParticleTypes.f_123813_, end.f_82479_, end.f_82480_, end.f_82481_, 1, 0.3, 0.3, 0.3, 0.0);
        level.m_8767_(ParticleTypes.f_123744_, end.f_82479_, end.f_82480_, end.f_82481_, 6, 0.8, 0.3, 0.8, 0.05);

        if (!bite) return;
        // victims: anyone within reach of the segment between the endpoints
        Vec3 seg = end.m_82546_(from);
        double len = seg.m_82553_();
        // A beam shorter than 0.01 blocks (the mouth already inside a block) would give a zero
        // length and a division by zero on the next line.
        if (len < 0.01) return;
        Vec3 unit = seg.m_82490_(1 / len);
        for (LivingEntity e : victims(level, new AABB(from, end).m_82400_(BREATH_WIDTH + 1))) {
            Vec3 center = e.m_20182_().m_82520_(0, e.m_20206_() / 2.0F, 0);
            // The victim's centre is projected onto the beam and clamped to 0..len, so anyone
            // beyond either endpoint is measured from the nearest endpoint and not from the
            // infinite line.
            double along = Mth.m_14008_(center.m_82546_(from).m_82526_(unit), 0, len);
            // Reach grows with the victim's size. For a player 0.6 wide and 1.8 tall it is 1.4 +
            // 0.3 + 0.45 = 2.15 blocks from the beam.
            double reach = BREATH_WIDTH + e.m_20205_() / 2 + e.m_20206_() / 4.0F;
            if (center.m_82557_(from.m_82549_(unit.m_82490_(along))) > reach * reach) continue;
            e.m_6469_(m_269291_().m_269333_(this), BREATH_DAMAGE);
            e.m_20254_(4);
        }
    }

    /** Everything his attacks may hit: living entities other than himself,
     * G-Mutants and other sovereigns, and no creative or spectator players. */
    private List<LivingEntity> victims(ServerLevel level, AABB box) {
        return level.m_6443_(LivingEntity.class, box, e -> e != this && e.m_6084_()
                && !(e instanceof GMutant) && !(e instanceof AtomicSovereign)
                && !(e instanceof Player player && (player.m_7500_() || player.m_5833_())));
    }

    // -- melee: the tail sweep and the stomp ----------------------------------------

    /** Players standing <em>behind</em> him, inside the arc the tail covers. */
    private List<LivingEntity> behind(ServerLevel level) {
        Vec3 fwd = Vec3.m_82498_(0, f_20883_);
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : victims(level, m_20191_().m_82377_(10, 2, 10))) {
            if (!(e instanceof Player)) continue; // only players
            Vec3 to = e.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1);
            // Only the horizontal offset counts. A dot product below -0.2 means more than about
            // 101.5 degrees from his facing, an arc of about 157 degrees behind him. Players
            // closer than 0.1 blocks horizontally are skipped, because a zero vector cannot be
            // normalised.
            if (to.m_82556_() > 0.01 && to.m_82541_().m_82526_(fwd) < -0.2) out.add(e);
        }
        return out;
    }

    /** Plays the bite animation on melee hits in the titan forms. */
    @Override
    public boolean m_7327_(Entity target) {
        if (titan()) triggerAnim("action", "bite");
        return super.m_7327_(target);
    }

    private void tail(ServerLevel level) {
        triggerAnim("action", "tail");
        level.m_5594_(null, m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 4.0F, 0.4F);
        for (LivingEntity e : behind(level)) {
            e.m_6469_(m_269291_().m_269333_(this), TAIL_DAMAGE);
            // pushed away from him horizontally, and lifted
            Vec3 away = e.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1).m_82541_();
            e.m_5997_(away.f_82479_ * 2.2, 0.7, away.f_82481_ * 2.2);
            e.f_19864_ = true;
            level.m_8767_(ParticleTypes.f_123766_, e.m_20185_(), e.m_20186_() + 1,
                    e.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    private void stomp(ServerLevel level) {
        triggerAnim("action", "stomp");
        level.m_5594_(null, m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 3.0F, 0.5F);
        level.m_8767_(ParticleTypes.f_123813_, m_20185_(), m_20186_() + 0.3, m_20189_(), 8, 3.0, 0.2, 3.0, 0.0);
        for (LivingEntity e : victims(level, m_20191_().m_82377_(5, 1, 5))) {
            // only grounded targets are hit
            if (!e.m_20096_()) continue;
            e.m_6469_(m_269291_().m_269333_(this), STOMP_DAMAGE);
            e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 1), this);
            // pushed outward; straight on +X when standing at his center
            Vec3 away = e.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1);
            // A target exactly at his centre has no horizontal direction, so it is pushed along +X
            // rather than by a NaN vector.
            away = away.m_82556_() < 0.01 ? new Vec3(1, 0, 0) : away.m_82541_();
            e.m_5997_(away.f_82479_, 0.8, away.f_82481_);
            e.f_19864_ = true;
        }
    }

    // -- dorsal lasers -----------------------------------------------------------------

    private void tickDorsal(ServerLevel level) {
        dorsalLeft--;
        plates(level, 2);
        // Starting from 60, a volley fires at 50, 40, 30, 20, 10 and 0, six volleys in all.
        if (dorsalLeft % 10 != 0) return;
        // from the spine, at most six players per volley
        Vec3 back = m_20182_().m_82549_(Vec3.m_82498_(0, f_20883_).m_82490_(-1.5))
                .m_82520_(0, m_20206_() * 0.75, 0);
        int hit = 0;
        for (LivingEntity e : victims(level, m_20191_().m_82400_(24))) {
            // This uses continue rather than break, so the loop still walks every entity but stops
            // hitting after six players. Players out of his line of sight are skipped and do not
            // use up the cap.
            if (hit >= 6 || !(e instanceof Player) || !m_142582_(e)) continue;
            line(level, back, e.m_20182_().m_82520_(0, e.m_20206_() / 2.0F, 0), ATOMIC);
            e.m_6469_(m_269291_().m_269333_(this), DORSAL_DAMAGE);
            hit++;
        }
        // ...and moving projectiles nearby are burned out of the air
        for (Projectile p : level.m_6443_(Projectile.class, m_20191_().m_82400_(8),
                proj -> proj.m_19749_() != this && proj.m_20184_().m_82556_() > 0.01)) {
            line(level, back, p.m_20182_(), ATOMIC);
            level.m_8767_(ParticleTypes.f_123813_, p.m_20185_(), p.m_20186_(), p.m_20189_(), 1, 0, 0, 0, 0);
            p.m_146870_();
        }
        level.m_5594_(null, m_20183_(), SoundEvents.f_11739_, SoundSource.HOSTILE, 2.0F, 1.9F);
    }

    // -- cosmetic plate emitters -------------------------------------------------------

    /**
     * Atomic dust over his back plates, slightly behind his body.
     */
    private void plates(ServerLevel level, int count) {
        Vec3 back = m_20182_().m_82549_(Vec3.m_82498_(0, f_20883_).m_82490_(-1.2));
        level.m_8767_(ATOMIC, back.f_82479_, m_20186_() + m_20206_() * 0.6, back.f_82481_,
                count, 0.5, 1.5, 0.5, 0.0);
    }

    // -- adaptation ------------------------------------------------------------------------

    private void evolve(ServerLevel level) {
        setAction(EVOLVING, EVOLVE_TICKS);
        level.m_5594_(null, m_20183_(), SoundEvents.f_11894_, SoundSource.HOSTILE, 5.0F, 0.6F);
        // heals 5% of max health
        m_5634_(m_21233_() * 0.05F);

        // adapt to the not yet adapted damage kind that hurt most since the last evolution
        String top = hurtBy.entrySet().stream()
                .filter(e -> !adapted.contains(e.getKey()))
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(null);
        // The tally is cleared even when nothing is adapted, so each evolution only weighs the
        // damage taken since the previous one.
        hurtBy.clear();
        if (top == null) return;
        // tell nearby players what he adapted to
        adapted.add(top);
        for (ServerPlayer p : level.m_45976_(ServerPlayer.class,
                m_20191_().m_82400_(64))) {
            p.m_213846_(Component.m_237110_("entity.shadowslave.atomic_sovereign.evolved",
                    kindName(top)).m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** A damage kind id as a name a player recognises. */
    private static Component kindName(String kind) {
        // Only these ids get their own translation key, with dots turned into underscores
        // ("explosion.player" becomes "..._explosion_player"). Any other id uses the "other" key.
        for (String k : new String[]{"player", "mob", "arrow", "trident",
                "thrown", "sting", "fireball", "explosion", "explosion.player",
                "magic", "indirectMagic", "inFire", "onFire", "lava",
                "lightningBolt", "freeze", "sonic_boom", "wither"}) {
            if (k.equals(kind)) {
                return Component.m_237115_(
                        "entity.shadowslave.atomic_sovereign.kind." + k.replace('.', '_'));
            }
        }
        return Component.m_237115_("entity.shadowslave.atomic_sovereign.kind.other");
    }

    // -- growth -------------------------------------------------------------------------------

    /**
     * Consumes a living G-Mutant: heals 20 plus half its max health, feeds the
     * evolution, and removes the mutant. Does nothing client side or for a
     * dead mutant.
     */
    public void absorb(GMutant mutant) {
        // This only works server side and on a living mutant, so a mutant cannot be absorbed
        // twice.
        if (!(m_9236_() instanceof ServerLevel level) || !mutant.m_6084_()) return;
        m_5634_(20.0F + mutant.m_21233_() * 0.5F);
        evolution.onAbsorbMutant();
        level.m_8767_(ATOMIC, mutant.m_20185_(), mutant.m_20186_() + 0.5,
                mutant.m_20189_(), 30, 0.6, 0.6, 0.6, 0.0);
        level.m_5594_(null, mutant.m_20183_(), SoundEvents.f_215762_, SoundSource.HOSTILE, 3.0F, 0.6F);
        mutant.m_146870_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_) return super.m_6469_(source, amount);
        // immune to G-Mutants and other sovereigns
        if (source.m_7639_() instanceof GMutant || source.m_7639_() instanceof AtomicSovereign) return false;

        // The evolution may reduce the damage, and a result of zero or less cancels the hit
        // entirely.
        amount = evolution.onHurt(source, amount);
        if (amount <= 0) return false;

        String kind = source.m_19385_();
        if (adapted.contains(kind)) amount *= 0.5F;
        // he takes more damage while cooling after the breath
        if (action() == COOLING) amount *= 1.5F;
        // ...and less during the rising intro
        if (action() == RISING) amount *= 0.5F;
        // The amount recorded is the amount after all multipliers, so a kind he has already
        // adapted to counts half as much. It is keyed by the damage source id, the same id that
        // kindName() and the adapted set use.
        hurtBy.merge(kind, amount, Float::sum);
        return super.m_6469_(source, amount);
    }

    // -- overrides ------------------------------------------------------------------------------

    public boolean m_6040_() {
        return true;
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        super.m_7472_(source, looting, recentlyHit);
        // one set of drops per loot roll, at least one
        for (int roll = 0; roll < Math.max(1, evolution.lootRolls()); roll++) {
            // This gives 3 to 5 G-Cells per roll.
            m_19983_(new ItemStack(ModItems.G_CELL.get(), 3 + this.f_19796_.m_188503_(3)));
            m_19983_(new ItemStack(ModItems.FALLEN_SOUL_SHARD.get(), 2));
            m_19983_(new ItemStack(ModItems.AWAKENED_SOUL_SHARD.get(), 4));
        }
    }

    /** Removed after a 60-tick death animation. */
    @Override
    protected void m_6153_() {
        // The server removes him only once, after 60 ticks of the death animation; the removal
        // check prevents a second removal.
        if (++this.f_20919_ >= 60 && !m_9236_().f_46443_ && !m_213877_()) {
            this.m_9236_().m_7605_(this, (byte) 60);
            m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    /** XP scaled by the evolution stage. */
    @Override
    public int m_213860_() {
        return evolution.scaleXp(super.m_213860_());
    }

    @Override
    protected boolean m_8028_() {
        return false;
    }

    // -- boss bar --------------------------------------------------------------------------------

    @Override
    public boolean m_6785_(double distance) {
        return false; // never despawns
    }

    @Override
    public AABB m_6921_() {
        return m_20191_().m_82377_(12, 2, 12);
    }

    private void updateBar(ServerLevel level) {
        // barStage starts at -1, so the first tick always builds the name.
        if (barStage != sovereignStage()) {
            barStage = sovereignStage();
            bar.m_6456_(barName(SovereignStage.of(barStage)));
        }
        List<ServerPlayer> near = level.m_45976_(ServerPlayer.class, m_20191_().m_82400_(64));
        // This iterates over a copy, because players are removed from the bar's own player
        // collection inside the loop.
        for (ServerPlayer p : List.copyOf(bar.m_8324_())) {
            if (!near.contains(p)) bar.m_6539_(p);
        }
        for (ServerPlayer p : near) bar.m_6543_(p);
        // The bar takes a fraction from 0 to 1.
        bar.m_142711_(m_21223_() / m_21233_());
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        this.bar.m_6539_(player);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // The bar is emptied on every removal, so no player keeps a stale boss bar.
        this.bar.m_7706_();
        super.m_142687_(reason);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Evolutions", evolutionsLeft);
        tag.m_128359_("Adapted", String.join(",", adapted));
        evolution.save(tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Without the tag the value stays at 3, so both evolutions are still pending.
        if (tag.m_128441_("Evolutions")) evolutionsLeft = tag.m_128451_("Evolutions");
        adapted.clear();
        // The adapted ids are stored as one comma-joined string; empty pieces are skipped when
        // splitting.
        for (String s : tag.m_128461_("Adapted").split(",")) {
            if (!s.isEmpty()) adapted.add(s);
        }
        evolution.load(tag);
    }

    // -- sound --------------------------------------------------------------------------------------

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_11894_;
    }

    @Override
    public int m_8100_() {
        return 400;
    }

    @Override
    public float m_6100_() {
        return 0.5F;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12360_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12556_;
    }

    @Override
    protected float m_6121_() {
        return 4F;
    }

    // -- animation -------------------------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        SovereignEvolution.addControllers(this, controllers);
        controllers.add(new AnimationController<>(this, "move", 6, state -> {
            // Only the titan forms use these animations; death first, then
            // the current action, then walk or idle.
            if (!titan()) return PlayState.STOP;
            if (this.m_21224_()) return state.setAndContinue(DEATH);
            return switch (action()) {
            case RISING -> state.setAndContinue(SPAWN);
            case CHARGE -> state.setAndContinue(CHARGE_ANIM);
            case BREATH -> state.setAndContinue(BREATH_ANIM);
            case COOLING -> state.setAndContinue(COOLING_ANIM);
            case EVOLVING -> state.setAndContinue(ROAR);
            default -> state.setAndContinue(state.isMoving() ? WALK : IDLE);
            };
        }));
        // The triggered moves, played over the move controller: bite, tail,
        // stomp and roar.
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("bite", BITE)
                .triggerableAnim("tail", TAIL)
                .triggerableAnim("stomp", STOMP)
                .triggerableAnim("roar", ROAR));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // -- rendering helpers ----------------------------------------------------------------------------------

    /**
     * A line of particles from one point to another, about 0.4 blocks apart,
     * including both endpoints.
     */
    public static void line(ServerLevel level, Vec3 from, Vec3 to, ParticleOptions type) {
        Vec3 d = to.m_82546_(from);
        double len = d.m_82553_();
        // A 2-block line gives 5 steps and 6 particles, including both ends. A zero-length line
        // still gives 1 step, with both particles at the start point.
        int steps = Math.max(1, (int) (len / 0.4));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.m_82549_(d.m_82490_((double) i / steps));
            level.m_8767_(type, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }
}
