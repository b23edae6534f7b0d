package com.talnolix.entity;

import com.talnolix.aspect.Allies;
import com.talnolix.creature.Creatures;
import com.talnolix.duel.Duels;
import com.talnolix.guard.Garrisons;
import com.talnolix.guard.GuardAspects;
import com.talnolix.registry.ModEntities;
import com.talnolix.soul.Rank;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class Guard extends PathfinderMob implements GeoEntity {

	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
	private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
	private static final RawAnimation SWING = RawAnimation.begin().thenPlay("swing");
	private static final RawAnimation SLAM = RawAnimation.begin().thenPlay("slam");

	private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

	public static final int POST_RADIUS = 24;

	/** Guard ranks in ascending order. */
	public static final Rank[] RANKS = {Rank.AWAKENED, Rank.ASCENDED, Rank.TRANSCENDENT, Rank.SUPREME, Rank.SACRED};
	//                                            hp   atk  armour  toughness  knockback resistance
	private static final double[][] STATS = {
			{ 60, 8, 10, 0, 0.40},   // awakened
			{110, 12, 14, 3, 0.60},   // ascended
			{180, 16, 18, 6, 0.80},   // transcendent
			{320, 26, 22, 10, 0.90},  // supreme
			{520, 38, 26, 14, 1.00},  // sacred
	};

	@Nullable
	private BlockPos post;
	/**
	 * A value of -1 means the rank is unset; the getter then infers it from the entity type, and
	 * the field is only saved once it has been set.
	 */
	private int rankIndex = -1;                 // -1 = not yet set; resolved from the entity class in rankIndex()
	@Nullable
	private ResourceLocation aspect;            // the evolution aspect, if any
	private int postRange = POST_RADIUS;        // the post's own radius
	private int slamCooldown = 60;              // ticks until the next slam
	private int quiet = 0;                      // ticks without a target — gates the slow trickle-regen
	/**
	 * A guard's role in a fight; each role fights differently.
	 * Sword fights as a plain melee guard.
	 */
	public enum Role { SWORD, SPEAR, BOW, SHIELD }
	private Role role = Role.SWORD;
	private int roleCooldown = 20;              // ticks until the next role action (arrow, thrust, shield call)
	private int draught = 0;                    // ticks until the next healing draught

	/** The points this guard walks between when it has no target. */
	private final java.util.List<BlockPos> patrol = new java.util.ArrayList<>();
	private int patrolAt = 0;

	public Role role() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
		GuardAspects.rename(this);
	}

	public void setPatrol(List<BlockPos> points, int start) {
		patrol.clear();
		patrol.addAll(points);
		// floorMod keeps the start index inside the list even when start is negative or larger
		// than the list, for example start 7 with 3 points gives 1. An empty list resets the index
		// to 0.
		patrolAt = points.isEmpty() ? 0 : Math.floorMod(start, points.size());
	}

	public boolean patrols() {
		return !patrol.isEmpty();
	}

	/**
	 * Walks between the patrol points at a slow pace while the guard has no target.
	 */
	private final class PatrolGoal extends Goal {
		PatrolGoal() { m_7021_(java.util.EnumSet.of(Flag.MOVE)); }

		@Override
		public boolean m_8036_() {
			return !patrol.isEmpty() && Guard.this.m_5448_() == null;
		}

		@Override
		public boolean m_8045_() {
			return m_8036_();
		}

		@Override
		public void m_8037_() {
			BlockPos at = patrol.get(patrolAt);
			// Squared distance below 4.0 means within 2 blocks of the point's centre. At that
			// distance the guard advances to the next point, wrapping back to the first.
			if (Guard.this.m_20275_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5) < 4.0) {
				patrolAt = (patrolAt + 1) % patrol.size();
				at = patrol.get(patrolAt);
			}
			// The path is re-issued when navigation is idle or every 40 ticks, so a blocked or
			// stale path is retried at that interval.
			if (Guard.this.m_21573_().m_26571_() || f_19797_ % 40 < 2) {
				Guard.this.m_21573_().m_26519_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.6d);
			}
		}

		@Override
		public void m_8041_() {
			Guard.this.m_21573_().m_26573_();
		}
	}

	public Guard(EntityType<? extends PathfinderMob> type, Level level) {
		super(type, level);
		// This keeps the guard from ever being removed by despawning, alongside the distance check
		// that always says no.
		m_21530_();
		f_21364_ = 0; // no experience on death
	}

	public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAwakenedAttributes() {
		return Mob.m_21552_()
				.m_22268_(Attributes.f_22276_, 60.0)
				.m_22268_(Attributes.f_22281_, 8.0)
				.m_22268_(Attributes.f_22284_, 10.0)
				.m_22268_(Attributes.f_22279_, 0.3)
				.m_22268_(Attributes.f_22277_, 24.0)
				.m_22268_(Attributes.f_22278_, 0.4);
	}

	public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createTranscendentAttributes() {
		return Mob.m_21552_()
				.m_22268_(Attributes.f_22276_, 180.0)
				.m_22268_(Attributes.f_22281_, 16.0)
				.m_22268_(Attributes.f_22284_, 18.0)
				.m_22268_(Attributes.f_22285_, 6.0)
				.m_22268_(Attributes.f_22279_, 0.32)
				.m_22268_(Attributes.f_22277_, 28.0)
				.m_22268_(Attributes.f_22278_, 0.8);
	}

	/** True from Transcendent upward — the ranks that slam the ground. */
	public boolean isTranscendent() {
		return rankIndex() >= 2;
	}

	/**
	 * This guard's rank index. If it was read from a save where the guard was written before
	 * rank tracking, infer it from the entity class so old guards remain usable.
	 */
	public int rankIndex() {
		// A guard with no recorded rank reports 2 on the Transcendent body and 0 otherwise,
		// matching what typeFor would have chosen.
		if (rankIndex < 0) return m_6095_() == ModEntities.TRANSCENDENT_GUARD.get() ? 2 : 0;
		return rankIndex;
	}

	public Rank rank() {
		return RANKS[rankIndex()];
	}

	/** The entity type a guard of this rank takes: Transcendent and up use the stronger body. */
	public static net.minecraft.world.entity.EntityType<Guard> typeFor(int rankIndex) {
		return rankIndex >= 2 ? ModEntities.TRANSCENDENT_GUARD.get() : ModEntities.AWAKENED_GUARD.get();
	}

	/** Evolve (or set) this guard's rank: swap its stat block and retitle it. */
	public void setRank(int index) {
		// The index is clamped to 0..4, so both evolving past Sacred and a negative input stay
		// inside RANKS and STATS.
		rankIndex = Math.max(0, Math.min(RANKS.length - 1, index));
		double[] s = STATS[rankIndex];
		m_21051_(Attributes.f_22276_).m_22100_(s[0]);
		m_21051_(Attributes.f_22281_).m_22100_(s[1]);
		m_21051_(Attributes.f_22284_).m_22100_(s[2]);
		m_21051_(Attributes.f_22285_).m_22100_(s[3]);
		m_21051_(Attributes.f_22278_).m_22100_(s[4]);
		// Health is set to the new maximum after the attributes change, so a rank-up leaves the
		// guard at full health.
		m_21153_(m_21233_()); // heal to the new max
		GuardAspects.rename(this);
	}

	@Nullable
	public ResourceLocation aspect() {
		return aspect;
	}

	public void setAspect(@Nullable ResourceLocation aspect) {
		this.aspect = aspect;
	}

	/** Posts this guard at the default radius. */
	public void setPost(BlockPos post) {
		setPost(post, POST_RADIUS);
	}

	/** Posts this guard, keeping it within the given range of the post. */
	public void setPost(BlockPos post, int range) {
		this.post = post.m_7949_();
		this.postRange = range;
		m_21446_(this.post, range);
	}

	@Nullable
	public BlockPos post() {
		return post;
	}

	@Override
	protected void m_8099_() {
		f_21345_.m_25352_(0, new FloatGoal(this));
		// Bows keep their distance instead of closing to melee.
		f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.1d, true) {
			@Override public boolean m_8036_() {
				LivingEntity t = Guard.this.m_5448_();
				// The distances are squared: a bow guard starts melee only within 5 blocks (25)
				// and keeps it up to 6 blocks (36). This gap stops it from flickering between
				// melee and shooting.
				return super.m_8036_() && (Guard.this.role != Role.BOW || t == null || !(Guard.this.m_20280_(t) > 25.0));
			}
			@Override public boolean m_8045_() {
				LivingEntity t = Guard.this.m_5448_();
				return super.m_8045_() && (Guard.this.role != Role.BOW || t == null || !(Guard.this.m_20280_(t) > 36.0));
			}
		});
		// Patrol only while there is no target; fighting takes over otherwise.
		f_21345_.m_25352_(3, new PatrolGoal());
		f_21345_.m_25352_(4, new MoveTowardsRestrictionGoal(this, 0.9d));
		f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.6d));
		f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
		f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
		// Strike back at attackers other than guards, and alert nearby guards.
		f_21346_.m_25352_(1, new HurtByTargetGoal(this, Guard.class).m_26044_());
		f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Mob.class, 5, true, false, Guard::hunts));
	}

	/**
	 * Whether a guard hunts this entity: living hostile mobs that are not
	 * creepers, guards, allies or echoes.
	 */
	public static boolean hunts(LivingEntity e) {
		if (!(e instanceof Mob mob) || !mob.m_6084_() || e instanceof Creeper || e instanceof Guard) return false;
		if (Allies.allyOf(mob) != null) return false;
		if (mob.m_19880_().contains("shadowslave.echo")) return false;
		return e instanceof Enemy || (Creatures.def(mob) != null && Allies.isHostile(mob));
	}

	@Override
	public void m_6710_(@Nullable LivingEntity target) {
		// A player in a duel is never taken as a target, whichever goal or role call sets the
		// target.
		if (target instanceof Player p && Duels.inDuel(p.m_20148_())) target = null;
		super.m_6710_(target);
	}

	@Override
	public boolean m_7327_(Entity target) {
		triggerAnim("action", "swing");
		return super.m_7327_(target);
	}

	@Override
	protected void m_8024_() {
		super.m_8024_();
		// The cooldowns count down every tick, even without a target, so they expire while the
		// guard is idle.
		if (slamCooldown > 0) slamCooldown--;

		LivingEntity target = this.m_5448_();

		if (roleCooldown > 0) roleCooldown--;
		if (draught > 0) draught--;
		if (target != null && target.m_6084_()) {
			quiet = 0;
			// Transcendent and up slam the ground at close range, except bows.
			if (isTranscendent() && slamCooldown <= 0 && this.m_20096_()
					&& this.m_20280_(target) < 16.0 && role != Role.BOW) {
				slam();
			}
			fightAsRole(target);
		} else if (++quiet > 100 && f_19797_ % 20 == 0 && m_21223_() < m_21233_()) {
			// slow regeneration while out of combat
			this.m_5634_(2.0f + 2.0f * rankIndex());
		}
		// This runs outside the combat check, so a guard below 35% health drinks whether or not it
		// has a target. The draught restores 40% of maximum health; at 520 max health that is 208.
		if (draught <= 0 && m_21223_() < m_21233_() * 0.35f && m_6084_()) {
			draught = 1200; // once a minute at most
			this.m_5634_(m_21233_() * 0.4f);
			this.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 1));
			this.m_5496_(SoundEvents.f_11911_, 1.0f, 1.0f);
			if (this.m_9236_() instanceof ServerLevel sl) {
				sl.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43623_)), m_20185_(), m_20188_(), m_20189_(), 8, 0.2, 0.1, 0.2, 0.05);
				sl.m_8767_(ParticleTypes.f_123750_, m_20185_(), m_20186_() + 2, m_20189_(), 3, 0.3, 0.2, 0.3, 0.0);

			}
		}
		GuardAspects.tick(this, target);
	}

	/**
	 * The slam: a shockwave ring that damages and knocks back nearby mobs
	 * the guard hunts.
	 */
	private void slam() {
		slamCooldown = 120;
		triggerAnim("action", "slam");
		if (!(this.m_9236_() instanceof ServerLevel sl)) return;
		sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, net.minecraft.world.level.block.Blocks.f_50069_.m_49966_()), m_20185_(), m_20186_() + 0.1, m_20189_(), 60, 2.2, 0.1, 2.2, 0.15);
		sl.m_8767_(ParticleTypes.f_123745_, m_20185_(), m_20186_() + 0.3, m_20189_(), 30, 2.5, 0.2, 2.5, 0.02);
		this.m_5496_(SoundEvents.f_11913_, 0.8f, 0.8f);
		// The slam deals 60% of attack damage, for example 16 × 0.6 = 9.6 at Transcendent.
		float damage = (float) m_21133_(Attributes.f_22281_) * 0.6f;
		for (Mob m : sl.m_6443_(Mob.class, m_20191_().m_82377_(5.0, 2.0, 5.0), Guard::hunts)) {
			m.m_6469_(this.m_269291_().m_269333_(this), damage);
			double dx = m.m_20185_() - this.m_20185_();
			double dz = m.m_20189_() - this.m_20189_();
			// The horizontal distance is floored at 0.1, so a mob standing directly on the guard
			// does not cause a division by zero.
			double d = Math.max(0.1, Math.sqrt(dx * dx + dz * dz));
			m.m_20256_(m.m_20184_().m_82520_(dx / d * 0.8, 0.4, dz / d * 0.8));
			// The mob is marked for a motion update so clients see the knockback.
			m.f_19864_ = true;
		}
	}

	/**
	 * The role tells the guard how to fight: shields draw nearby hostiles onto
	 * themselves, spears thrust from beyond sword reach, bows fire arrows.
	 */
	private void fightAsRole(LivingEntity target) {
		if (roleCooldown > 0 || !(this.m_9236_() instanceof ServerLevel sl)) return;
		double d = this.m_20280_(target);
		switch (role) {
			case SHIELD -> {
				roleCooldown = 60;
				// Only the shield role spends its cooldown without a condition. The spear and bow
				// roles spend theirs only when they actually strike.
				for (Mob m : sl.m_6443_(Mob.class, m_20191_().m_82377_(8, 3, 8), Guard::hunts)) {
					// The shield taunt skips mobs already fighting this guard or another guard, so
					// it only pulls mobs that are aggressive towards others.
					if (m.m_5448_() != this && !(m.m_5448_() instanceof Guard)) m.m_6710_(this);
				}
			}
			case SPEAR -> {
				// The check uses squared distance: the spear strikes only between about 2.45 and
				// 6.5 blocks, outside sword reach, and only with line of sight.
				if (d > 6 && d < 6.5 * 6.5 && this.m_142582_(target)) {
					roleCooldown = 24;
					this.m_21563_().m_148051_(target);
					this.triggerAnim("action", "swing");
					target.m_6469_(this.m_269291_().m_269333_(this), (float) m_21133_(Attributes.f_22281_) * 0.8f);
					if (!target.m_20096_()) target.m_20256_(target.m_20184_().m_82520_(0, -0.8, 0)); // the shaft pins them
					target.f_19864_ = true;
					this.m_5496_(SoundEvents.f_12520_, 0.7f, 1.3f);
				}
			}
			case BOW -> {
				// Squared distance again: the bow fires between 2 and 26 blocks.
				if (d > 4 && d < 26 * 26 && this.m_142582_(target)) {
					// The draw time falls from 30 ticks at Awakened to 18 at Sacred.
					roleCooldown = 30 - 3 * rankIndex(); // the higher the rank, the faster the draw
					net.minecraft.world.entity.projectile.Arrow arrow = new net.minecraft.world.entity.projectile.Arrow(sl, this);
					double dx = target.m_20185_() - this.m_20185_();
					double dz = target.m_20189_() - this.m_20189_();
					double dy = target.m_20227_(0.33) - arrow.m_20186_();
					// The vertical aim is raised by 20% of the horizontal distance to allow for
					// arrow drop.
					arrow.m_6686_(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2, dz, 1.8f, 2.0f);
					arrow.m_36781_(m_21133_(Attributes.f_22281_) * 0.35);
					arrow.f_36705_ = net.minecraft.world.entity.projectile.AbstractArrow.Pickup.DISALLOWED;
					arrow.m_20049_("shadowslave_guard_arrow");
					sl.m_7967_(arrow);
					this.m_21563_().m_148051_(target);
					this.m_5496_(SoundEvents.f_12382_, 1.0f, 1.0f / (this.m_217043_().m_188501_() * 0.4f + 0.8f));
					this.triggerAnim("action", "swing");
				}
			}
            default -> {
            }
        }
	}

	/** Shield guards take reduced damage from blows to the front. */
	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		Entity src = source.m_7639_();
		// Attacks whose causing entity is a guard are dropped entirely, including arrows from
		// guard bows.
		if (src instanceof Guard) return false; // guards do not strike one another
		// Only direct blows from an entity are reduced. Damage types in the excluded tag always
		// take the full amount.
		if (role == Role.SHIELD && amount > 0 && source.m_7640_() != null && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268490_)) {
			net.minecraft.world.phys.Vec3 to = source.m_7640_().m_20182_().m_82546_(this.m_20182_()).m_82541_();
			// The dot product above 0.2 means the attacker is within roughly 78° of the guard's
			// facing. Such blows deal 40% of their damage.
			if (to.m_82526_(this.m_20252_(1.0f)) > 0.2) {
				amount *= 0.4f;
				this.m_5496_(SoundEvents.f_12346_, 0.8f, 0.9f + this.m_217043_().m_188501_() * 0.2f);
			}
		}
		return super.m_6469_(source, amount);
	}

	@Override
	protected InteractionResult m_6071_(Player player, InteractionHand hand) {
		// Talking is possible only with the main hand and only while the guard is alive and has no
		// target.
		if (hand == InteractionHand.MAIN_HAND && m_6084_() && m_5448_() == null) {
			if (player instanceof ServerPlayer sp) Garrisons.talk(sp, this);
			this.m_21563_().m_148051_(player);
			// Returns success on the client and consume on the server, the usual split for an
			// interaction that was handled.
			return InteractionResult.m_19078_(this.m_9236_().m_5776_());
		}
		return InteractionResult.PASS;
	}

	@Override
	public boolean m_6785_(double distance) {
		// Guards never despawn due to distance.
		return false;
	}

	/** Guards cannot be leashed. */
	@Override
	public boolean m_6573_(Player player) {
		return false;
	}

	@Override
	protected SoundEvent m_7975_(DamageSource source) {
		return SoundEvents.f_12323_;
	}

	@Override
	protected SoundEvent m_5592_() {
		return SoundEvents.f_12322_;
	}

	@Override
	protected void m_7355_(BlockPos pos, BlockState state) {
		this.m_5496_(SoundEvents.f_11677_, 0.12f, 1.4f);
		super.m_7355_(pos, state);
	}

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		if (post != null) {
			tag.m_128365_("Post", NbtUtils.m_129224_(post));
			tag.m_128405_("PostRange", postRange);
		}
		// The rank is written only once it has been set, so a guard that never had a rank keeps
		// inferring it from its entity type.
		if (rankIndex >= 0) tag.m_128405_("GuardRank", rankIndex);
		if (aspect != null) tag.m_128359_("GuardAspect", aspect.toString());
		tag.m_128359_("GuardRole", role.name());
		if (!patrol.isEmpty()) {
			net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
			for (BlockPos p : patrol) list.add(NbtUtils.m_129224_(p));
			tag.m_128365_("Patrol", list);
			tag.m_128405_("PatrolAt", patrolAt);
		}
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		// Going through setPost re-applies the home restriction, which the base class does not
		// restore on its own. PostRange defaults to POST_RADIUS for guards saved without it.
		if (tag.m_128441_("Post")) setPost(NbtUtils.m_129239_(tag.m_128469_("Post")), tag.m_128441_("PostRange") ? tag.m_128451_("PostRange") : POST_RADIUS);
		// Only the index is restored here; attributes are not reset, because the saved attribute
		// values already carry the rank's stats.
		if (tag.m_128441_("GuardRank")) rankIndex = Math.max(0, Math.min(RANKS.length - 1, tag.m_128451_("GuardRank")));
		if (tag.m_128441_("GuardAspect")) aspect = ResourceLocation.m_135820_(tag.m_128461_("GuardAspect"));
		// Guards saved without a role get one derived from their id, so it is
		// the same on every load.
		if (!tag.m_128441_("GuardRole")) role = Role.values()[Math.floorMod(m_20148_().hashCode(), Role.values().length)];
		else {
			// An unknown role name, for example one from a renamed enum constant, falls back to
			// SWORD so that loading the entity never fails.
			try { role = Role.valueOf(tag.m_128461_("GuardRole")); } catch (IllegalArgumentException ex) { role = Role.SWORD; }
		}
		patrol.clear();
		net.minecraft.nbt.ListTag ps = tag.m_128437_("Patrol", 10);
		for (int i = 0; i < ps.size(); i++) patrol.add(NbtUtils.m_129239_(ps.m_128728_(i)));
		// The saved index is wrapped with floorMod into the loaded list's size, so a stale or
		// negative PatrolAt still points at a real point.
		patrolAt = patrol.isEmpty() ? 0 : Math.floorMod(tag.m_128451_("PatrolAt"), patrol.size());
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<>(this, "move", 5,
				state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
		// The action controller idles at STOP and plays only the swing and slam animations when
		// they are triggered.
		controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
				.triggerableAnim("swing", SWING)
				.triggerableAnim("slam", SLAM));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return geoCache;
	}
}
