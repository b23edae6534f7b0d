package com.talnolix.entity;

import com.talnolix.aspect.behavior.GodIncarnate;
import com.talnolix.config.SoulConfig;
import com.talnolix.kaiju.CellStrain;
import com.talnolix.kaiju.CellTitan;
import com.talnolix.kaiju.GCells;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A mutant made from a mob taken over by G-cells. It hunts players and animals, and its hits may
 * infect the mobs it strikes ({@link GCells}).
 *
 * The spawn mirrors whatever it replaced: its size and stats scale with the source mob, and it
 * remembers which mob that was — see {@link #source()}. Its strain ({@link CellStrain}) decides
 * what its bites do; large ones spit goo, and spawns can merge with each other or be absorbed by
 * a nearby sovereign or titan.
 *
 * It never targets other mutants, sovereigns or titans.
 */
public class GMutant extends Monster implements GeoEntity {
    /**
     * Synced so clients can build the name and bounding box from the source mob and size.
     */
    private static final EntityDataAccessor<String> SOURCE =
            SynchedEntityData.m_135353_(GMutant.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.m_135353_(GMutant.class, EntityDataSerializers.f_135029_);
    /** Id of the strain this spawn carries ({@link CellStrain}); empty for plain G. */
    private static final EntityDataAccessor<String> STRAIN =
            SynchedEntityData.m_135353_(GMutant.class, EntityDataSerializers.f_135030_);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("attack");
    private static final RawAnimation SPECIAL = RawAnimation.begin().thenPlay("special");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("death");

    static final DustParticleOptions ATOMIC =
            new DustParticleOptions(new Vector3f(0.62f, 0.35f, 1.0f), 1.3f);
    /** Orange-red glow from the seams of a plain G spawn. */
    static final DustParticleOptions SEAM =
            new DustParticleOptions(new Vector3f(1.0f, 0.3f, 0.15f), 1.0f);

    /** Bounds for {@link #size()}. */
    public static final float MIN_SIZE = 0.7f;
    public static final float MAX_SIZE = 1.8f;
    /** At or above this size the spawn can spit goo. */
    public static final float SPITTER = 1.3f;
    /** Ticks between spit attempts while it has a target (~8s). */
    private static final int SPIT_EVERY = 160;
    /** Ticks between merge scans. */
    private static final int CHECK_EVERY = 40;

    /** Length of a merge in ticks. */
    public static final int MERGE_TICKS = 100;
    /** Range of a sovereign's pull on spawns. */
    public static final double SOVEREIGN_PULL = 48.0;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * The first spit can come after 80 ticks, half the normal interval.
     */
    private int spitIn = 80;

    /** Shared merge id while merging; null when free. */
    private UUID mergeId;
    /** Whether this spawn is the one that finishes the merge. */
    private boolean mergeLeader;
    /** Where the merge takes place. */
    private Vec3 mergeAt;
    /** Ticks left in the merge; the leader finishes it when it runs out. */
    private int mergeTicks;

    public GMutant(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 15; // 15 XP
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22284_, 6.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22278_, 0.3)
                .m_22268_(Attributes.f_22277_, 32.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Empty means no source is known; the name then falls back to the default.
        this.f_19804_.m_135372_(SOURCE, "");
        this.f_19804_.m_135372_(SIZE, 1f);
        this.f_19804_.m_135372_(STRAIN, "");
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (SIZE.equals(key)) {
            // Size changes arrive from the server after spawn, so dimensions are refreshed
            // whenever SIZE syncs.
            this.m_6210_(); // the bounding box has to follow the synced size
        }
    }

    /**
     * Make this spawn a mutant of the given mob: records its type, takes its size, scales health,
     * damage, armor and speed from it, and keeps its custom name.
     */
    public void becomeOf(Mob from) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(from.m_6095_());
        // An unregistered type is stored as empty rather than null.
        this.f_19804_.m_135381_(SOURCE, id == null ? "" : id.toString());
        float size = sizeOf(from);
        this.f_19804_.m_135381_(SIZE, size);
        // Refreshed right away so the server-side box matches the new size before the next sync.
        this.m_6210_();

        // Health is 2.5 times the source's max health, clamped to 30..150; a 20-health mob gives
        // 50.
        double health = Math.max(30.0, Math.min(150.0, from.m_21233_() * 2.5));
        this.m_21051_(Attributes.f_22276_).m_22100_(health);
        this.m_21051_(Attributes.f_22281_).m_22100_(3.0f + 4.0f * size);
        this.m_21051_(Attributes.f_22284_).m_22100_(2.0f + 4.0f * size);
        // Speed drops 0.06 per unit of size above the minimum, with 0.24 as the floor; at size 1.8
        // it is 0.34 - 0.066 = 0.274.
        this.m_21051_(Attributes.f_22279_)
                .m_22100_(Math.max(0.24, 0.34 - 0.06 * (size - MIN_SIZE)));
        // Health is refilled after the max changes so the spawn starts at full health.
        this.m_21153_(this.m_21233_());

        if (from.m_8077_()) {
            this.m_6593_(from.m_7770_());
        }
    }

    /** The spawn's size for a mob: square root of width × height over 0.9, clamped. */
    public static float sizeOf(LivingEntity from) {
        // A 0.6 by 1.8 mob gives sqrt(1.08)/0.9 ≈ 1.15; the result is clamped to 0.7..1.8.
        float s = (float) Math.sqrt(from.m_20205_() * from.m_20206_()) / 0.9f;
        return Math.max(MIN_SIZE, Math.min(MAX_SIZE, s));
    }

    /** This spawn's size (stat scale and bounding box). */
    public float size() {
        return this.f_19804_.m_135370_(SIZE);
    }

    public CellStrain strain() {
        return CellStrain.of(this.f_19804_.m_135370_(STRAIN));
    }

    /** Set this spawn's strain; plain G is stored as empty. */
    public void setStrain(CellStrain strain) {
        // Plain G is stored as an empty string, matching the default and the save format.
        this.f_19804_.m_135381_(STRAIN, strain == CellStrain.G ? "" : strain.id());
    }

    /** Extra effects of this strain's bite. */
    private void strainBite(LivingEntity target) {
        switch (strain()) {
            case KG -> {
                target.m_6469_(this.m_269291_().m_269425_(), 1.0f + size());
                target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 40, 0));
            }
            case D -> target.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 60, 0));
            case BIO -> {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 60, 0));
                this.m_5634_(1.0f + size());
            }
            default -> {} // plain G: no extra effect
        }
    }

    /** Registry id of the mob this spawn was made from; empty if unknown. */
    public String source() {
        return this.f_19804_.m_135370_(SOURCE);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return super.m_6972_(pose).m_20388_(size());
    }

    @Override
    protected Component m_5677_() {
        // A malformed or empty source gives no id, and the default name is used.
        ResourceLocation id = ResourceLocation.m_135820_(source());
        EntityType<?> was = id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (was == null) {
            return super.m_5677_();
        }
        CellStrain strain = strain();
        // Plain G and each strain use their own translation key, filled with the source mob's
        // name.
        return Component.m_237110_(strain == CellStrain.G ? "entity.shadowslave.g_mutant.of"
                : "entity.shadowslave.g_mutant.of." + strain.id(), was.m_20676_());
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Merging outranks melee, so a spawn that is merging or being pulled stops fighting.
        this.f_21345_.m_25352_(1, new MergeGoal());
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.15, true));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.8));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 16.0f));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        // Mutants, sovereigns and titans are excluded from retaliation, so friendly damage does
        // not start infighting.
        this.f_21346_.m_25352_(1,
                new HurtByTargetGoal(this, GMutant.class, AtomicSovereign.class, CellTitan.class));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                GMutant::hunts));
        // The brood grows from animals the G-cells can spread to, while there is room
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, Mob.class, 20, true, false,
                (LivingEntity e) -> e instanceof Animal && GCells.spreadsTo(e) && GCells.roomToSpread(this)));
    }

    /** Whether mutants hunt this entity: everyone but a God Incarnate player. */
    static boolean hunts(LivingEntity e) {
        return !(e instanceof ServerPlayer sp && GodIncarnate.is(sp));
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Kin are never valid targets, even when a targeting goal picks them.
        if (target instanceof GMutant || target instanceof AtomicSovereign || target instanceof CellTitan) {
            return false;
        }
        return super.m_6779_(target);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        if (hit) {
            triggerAnim("action", "attack");
            if (target instanceof LivingEntity living) {
                strainBite(living);
            }
            // Every bite is an infection attempt on what it hits — see GCells for the rules
            if (target instanceof Mob mob && SoulConfig.G_CELL_SPREAD.get()
                    && GCells.spreadsTo(mob) && GCells.roomToSpread(this)
                    && this.f_19796_.m_188500_() < SoulConfig.G_CELL_SPREAD_CHANCE.get()) {
                GCells.infect(mob, this.strain());
                // Only the current target is dropped; hitting something else leaves the chase
                // alone.
                if (this.m_5448_() == mob) {
                    this.m_6710_(null); // stop chasing what it just infected
                }
            }
        }
        return hit;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Particles, merging and spitting run on the server only.
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (this.f_19797_ % 10 == 0) {
            // The seams glow
            level.m_8767_(strain() == CellStrain.G ? SEAM : strain().dust,
                    this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.6, this.m_20189_(),
                    1, this.m_20205_() * 0.4, 0.2, this.m_20205_() * 0.4, 0);
        }
        // A merging spawn skips merge scans and spitting until the merge ends.
        if (mergeId != null) {
            tickMerge(level);
            return;
        }
        // Periodically look for a merge, staggered by entity id
        if ((this.f_19797_ + this.m_19879_()) % CHECK_EVERY == 0) {
            GCells.lookToMerge(level, this);
        }
        LivingEntity target = this.m_5448_();
        // The cooldown only counts down while a target exists, and resets even when the range or
        // sight check fails.
        if (size() >= SPITTER && target != null && --spitIn <= 0) {
            spitIn = SPIT_EVERY;
            double d = this.m_20270_(target);
            // The spit fires only between 3 and 14 blocks away and with line of sight.
            if (d > 3.0 && d < 14.0 && this.m_142582_(target)) {
                spit(level, target);
            }
        }
    }

    /** Spit goo along a line at the target; it only hurts if no block is in the way. */
    private void spit(ServerLevel level, LivingEntity target) {
        triggerAnim("action", "special");
        Vec3 from = this.m_20182_().m_82520_(0, this.m_20206_() * 0.6, 0);
        Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        BlockHitResult clip = level.m_45547_(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // A blocked spit draws the line to the block face, but deals no damage.
        Vec3 end = clip.m_6662_() == HitResult.Type.MISS ? to : clip.m_82450_();
        AtomicSovereign.line(level, from, end, strain() == CellStrain.G ? ATOMIC : strain().dust);
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_11705_, SoundSource.HOSTILE, 1.0f, 0.6f);
        if (clip.m_6662_() == HitResult.Type.MISS) {
            target.m_6469_(this.m_269291_().m_269333_(this), 4.0f + 2.0f * size());
            target.m_20254_(2);
        }
    }

    // ----- Merging -----

    /** Whether this spawn is currently merging. */
    public boolean merging() {
        return mergeId != null;
    }

    /** Join a merge at the given point, as leader or follower. */
    public void joinMerge(UUID id, Vec3 at, boolean leader) {
        this.mergeId = id;
        this.mergeAt = at;
        this.mergeLeader = leader;
        // Every participant starts with the full timer; only the leader finishes the merge.
        this.mergeTicks = MERGE_TICKS;
        this.m_6710_(null);
        // Dropping target and path lets the merge goal take over movement.
        this.m_21573_().m_26573_();
    }

    /** The current merge's id; null when not merging. */
    public UUID mergeId() {
        return mergeId;
    }

    /** Step out of the merge without finishing it. */
    public void leaveMerge() {
        // The timer is left as it is; joinMerge resets it.
        this.mergeId = null;
        this.mergeAt = null;
        this.mergeLeader = false;
    }

    private void tickMerge(ServerLevel level) {
        mergeTicks--;
        if (this.f_19797_ % 4 == 0) {
            level.m_8767_(ATOMIC, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.7, this.m_20189_(),
                    3, this.m_20205_() * 0.3, 0.3, this.m_20205_() * 0.3, 0);
            Vec3 c = mergeAt.m_82520_(0, 1, 0);
            if (mergeLeader) {
                level.m_8767_(ParticleTypes.f_123789_, c.f_82479_, c.f_82480_, c.f_82481_,
                        12, 1.2, 1.2, 1.2, 0.05);
            }
        }
        // The leader plays a sound at the start and every second, rising in pitch
        if (mergeTicks == MERGE_TICKS - 1 && mergeLeader) {
            level.m_5594_(null, BlockPos.m_274446_(mergeAt), SoundEvents.f_215762_, SoundSource.HOSTILE, 4.0f, 0.5f);
        }
        // Pitch rises from 0.5 toward 1.0 over the merge; at 40 ticks left it is 0.5 + 60/200 =
        // 0.8.
        if (mergeTicks % 20 == 0 && mergeLeader) {
            level.m_5594_(null, BlockPos.m_274446_(mergeAt), SoundEvents.f_215762_, SoundSource.HOSTILE, 4.0f,
                    0.5f + (MERGE_TICKS - mergeTicks) / (float) (MERGE_TICKS * 2));
        }
        // finishMerge decides what happens to this spawn, so nothing else is done this tick.
        if (mergeTicks <= 0 && mergeLeader) {
            GCells.finishMerge(level, this, mergeId, mergeAt);
            return;
        }
        // A follower whose leader never finishes gives up 40 ticks after the timer runs out.
        if (mergeTicks < -40) {
            leaveMerge(); // the merge was never finished
        }
    }

    /** Walk toward the merge point, or toward a nearby titan or sovereign and get absorbed by it. */
    private class MergeGoal extends Goal {
        MergeGoal() {
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_183429_() {
            // Runs every tick so the look target and absorb checks stay current.
            return true; // tick every game tick
        }

        @Override
        public boolean m_8036_() {
            if (GMutant.this.m_19880_().contains("shadowslave_sovereign_brood")) {
                return false; // a sovereign's own brood doesn't merge
            }
            return GMutant.this.mergeId != null
                    || GCells.sovereignNear(GMutant.this) != null
                    || GCells.titanNear(GMutant.this) != null;
        }

        @Override
        public void m_8037_() {
            Vec3 at = GMutant.this.mergeAt;
            // Not merging: a spawn with a strain heads for a nearby titan
            if (at == null && GMutant.this.strain() != CellStrain.G) {
                CellTitan t = GCells.titanNear(GMutant.this);
                if (t == null) {
                    return;
                }
                // Touching range is half the titan's width plus this spawn's width plus 2.5,
                // compared squared.
                if (GMutant.this.m_20280_(t) < Math.pow(t.m_20205_() / 2.0F + GMutant.this.m_20205_() + 2.5, 2)) {
                    t.absorb(GMutant.this);
                    return;
                }
                at = t.m_20182_();
            }
            if (at == null) {
                AtomicSovereign s = GCells.sovereignNear(GMutant.this);
                if (s == null) {
                    return;
                }
                // Within touching range the sovereign takes this spawn in
                if (GMutant.this.m_20280_(s) < Math.pow(s.m_20205_() / 2.0f + GMutant.this.m_20205_() + 2.5, 2)) {
                    s.absorb(GMutant.this);
                    return;
                }
                at = s.m_20182_();
            }
            // The path is re-planned every half-second, not every tick.
            if (GMutant.this.f_19797_ % 10 == 0) {
                GMutant.this.m_21573_().m_26519_(at.f_82479_, at.f_82480_, at.f_82481_, 1.25);
            }
            GMutant.this.m_21563_().m_24946_(at.f_82479_, at.f_82480_ + 1, at.f_82481_);
        }
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        super.m_7472_(source, looting, recentlyHit);
        // 10% base cell drop, plus 5% per looting level, only when killed by a player.
        float cellChance = 0.10f + 0.05f * looting;
        if (recentlyHit && this.f_19796_.m_188501_() < cellChance) {
            this.m_19998_(strain().item());
        }
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Fall damage is computed with half the multiplier.
        return super.m_142535_(distance, multiplier * 0.5f, source);
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12356_;
    }

    @Override
    public float m_6100_() {
        return 1.9f - 0.5f * size(); // bigger bodies sound deeper
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12360_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12359_;
    }

    @Override
    protected float m_6121_() {
        return 0.6f + 0.2f * size();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("GSource", source());
        tag.m_128350_("GSize", size());
        // Plain G writes no strain key; reading it back gives empty, which means G.
        if (strain() != CellStrain.G) {
            tag.m_128359_("GStrain", strain().id());
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_19804_.m_135381_(SOURCE, tag.m_128461_("GSource"));
        this.f_19804_.m_135381_(STRAIN, tag.m_128461_("GStrain"));
        if (tag.m_128441_("GSize")) {
            // Saved size is clamped again on load so a bad value cannot give an out-of-range box.
            this.f_19804_.m_135381_(SIZE, Math.max(MIN_SIZE, Math.min(MAX_SIZE, tag.m_128457_("GSize"))));
        }
        // The box is refreshed after load because the size may differ from the default.
        this.m_6210_();
    }

    //GeckoLib animations
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "move", 4, state -> {
            // Once dead, the hold-last-frame death animation replaces movement.
            if (this.m_21224_()) {
                return state.setAndContinue(DEATH);
            }
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("attack", ATTACK)
                .triggerableAnim("special", SPECIAL));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /** Living mutants within the given radius of a point. */
    static List<GMutant> around(Level level, Vec3 at, double radius) {
        // Only living mutants are returned, so dying ones are left out of merges.
        return level.m_6443_(GMutant.class, new AABB(at, at).m_82400_(radius), LivingEntity::m_6084_);
    }
}
