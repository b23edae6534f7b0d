/*
 * Implements all seven Monarch movesets behind one AspectBehavior, and every branch is chosen by
 * the Monarch value m fixed at construction. use sends an ability slot from 0 to 4 to the
 * per-element method. That method reads its numbers from the AspectTuning.Ability with inline
 * defaults and returns false when it finds nothing to act on. The remaining overrides are passive
 * hooks for melee hits, damage dealt and taken, healing, kills and a periodic tick, and they read
 * their numbers from tuning.flaw(). Destruction's mark links an ability to a hook: slot 2 writes
 * an expiry game time under MARK in the target's persistent data, and onDealDamage reads it back.
 */
package com.talnolix.rift.monarch;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.rift.RiftRegistry;
import com.talnolix.soul.SoulData;

import java.util.List;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** All seven Monarch movesets, dispatched by element. */
public final class MonarchBehavior implements AspectBehavior {

	/**
	 * Persistent-data key whose long value is the game time at which a Destruction mark expires.
	 * Destruction slot 2 writes it and onDealDamage compares it against the current game time, so
	 * the mark lapses by comparison and is never removed.
	 */
	private static final String MARK = "ssriftbound_ruin_mark";

	/**
	 * Element that selects both the moveset and the passive hooks; it is assigned once in the
	 * constructor.
	 */
	private final Monarch m;

	public MonarchBehavior(Monarch m) {
		this.m = m;
	}

	@Override
	public boolean use(ServerPlayer p, SoulData soul, int slot, AspectTuning.Ability ab, AspectTuning tuning) {
		// Switch expression over the enum with no default, so each Monarch constant needs a case
		// here or the class stops compiling. It returns whatever the element method returns: true
		// when the ability took effect, false when it found no target or a check failed. The soul
		// and tuning arguments are not passed on.
		return switch (m) {
			case FROST -> frost(p, slot, ab);
			case BEAST -> beast(p, slot, ab);
			case PLAGUE -> plague(p, slot, ab);
			case STONE -> stone(p, slot, ab);
			case DESTRUCTION -> destruction(p, slot, ab);
			case SHADOW -> shadow(p, slot, ab);
			case DEMON -> demon(p, slot, ab);
		};
	}

	// ---------------------------------------------------------------- Frost

	private boolean frost(ServerPlayer p, int slot, AspectTuning.Ability ab) {
		// Slots 0 and 1 go through chill, which caps at 600. Slots 3 and 4 instead set m_146917_
		// from m_146891_() plus the duration, with no cap.
		ServerLevel level = p.m_284548_();
		switch (slot) {
			case 0 -> {
				// Single-target bolt. lookTarget returns null when no enemy lies along the aim
				// within range (default 24), and the slot then returns false before any damage,
				// particles or sound.
				LivingEntity t = lookTarget(p, ab.getFloat("range", 24f));
				if (t == null) return false;
				trail(level, p, t, ParticleTypes.f_175821_);
				t.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 12f));
				chill(t, ab.getInt("slow_ticks", 80), ab.getInt("slow_level", 2));
				sound(level, t, SoundEvents.f_11983_, 1.2f, 1.4f);
				return true;
			}
			case 1 -> {
				// Area chill around the player. An empty result returns false before the ring and
				// sound, so a miss shows nothing.
				List<LivingEntity> hit = enemies(p, ab.getFloat("radius", 8f));
				if (hit.isEmpty()) return false;
				for (LivingEntity e : hit) {
					e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 4f));
					chill(e, ab.getInt("slow_ticks", 120), 1);
				}
				ring(level, p, ParticleTypes.f_175821_, ab.getFloat("radius", 8f));
				sound(level, p, SoundEvents.f_144200_, 1.5f, 0.7f);
				return true;
			}
			case 2 -> {
				// Self buff that applies two effects for the same duration, with their levels from
				// tuning. It needs no target and always returns true.
				int dur = ab.getInt("duration", 240);
				p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur, ab.getInt("resistance_level", 1), false, false, true));
				p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, dur, ab.getInt("absorption_level", 2), false, false, true));
				level.m_8767_(ParticleTypes.f_175821_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 60, 0.5, 0.9, 0.5, 0.05);
				sound(level, p, SoundEvents.f_144243_, 1.5f, 0.6f);
				return true;
			}
			case 3 -> {
				List<LivingEntity> hit = enemies(p, ab.getFloat("radius", 7f));
				if (hit.isEmpty()) return false;
				int dur = ab.getInt("hold_ticks", 80);
				for (LivingEntity e : hit) {
					e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 8f));
					// Amplifier 9 here is fixed; only damage, radius and hold_ticks come from
					// tuning.
					e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, dur, 9));
					e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, dur, 1));
					e.m_146917_(e.m_146891_() + dur);
					level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50568_.m_49966_()),
							e.m_20185_(), e.m_20186_() + e.m_20206_() / 2, e.m_20189_(), 30, 0.4, e.m_20206_() / 2, 0.4, 0.05);
				}
				sound(level, p, SoundEvents.f_11983_, 1.5f, 0.5f);
				return true;
			}
			case 4 -> {
				float r = ab.getFloat("radius", 16f);
				List<LivingEntity> hit = enemies(p, r);
				if (hit.isEmpty()) return false;
				int dur = ab.getInt("effect_ticks", 200);
				for (LivingEntity e : hit) {
					e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 30f));
					e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, dur, 3));
					e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, dur, 1));
					e.m_146917_(e.m_146891_() + dur);
				}
				ring(level, p, ParticleTypes.f_175821_, r);
				level.m_8767_(ParticleTypes.f_123796_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 200, r / 3, 1.5, r / 3, 0.2);
				sound(level, p, SoundEvents.f_215771_, 1.5f, 1.6f);
				return true;
			}
			default -> { return false; }
		}
	}

	/**
	 * Applies the effect at the given level, then raises m_146917_ to m_146888_() plus ticks,
	 * capped at 600. With 500 already stored and ticks 120, the sum 620 becomes 600, so repeated
	 * hits build up to that ceiling instead of growing without bound.
	 */
	private static void chill(LivingEntity e, int ticks, int level) {
		e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, level));
		e.m_146917_(Math.min(e.m_146888_() + ticks, 600));
	}

	// ----------------------------------------------------------------- Beast

	private boolean beast(ServerPlayer p, int slot, AspectTuning.Ability ab) {
		ServerLevel level = p.m_284548_();
		switch (slot) {
			case 0 -> {
				// Pounce: a hard forward leap that hits enemies in front.
				Vec3 look = p.m_20154_();
				// Zeroes the vertical part of the look vector and normalizes it, so aiming up or
				// down does not change the leap. Vertical speed is a fixed 0.35 and horizontal
				// speed is power (default 1.7) along this direction.
				Vec3 dir = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
				float power = ab.getFloat("power", 1.7f);
				p.m_20334_(dir.f_82479_ * power, 0.35, dir.f_82481_ * power);
				p.f_19864_ = true;
				// Reset to 0 both here and after the shadow teleport.
				p.f_19789_ = 0;
				float reach = ab.getFloat("reach", 5f);
				// Enemies are gathered around the player's position at cast time, within reach
				// (default 5). An enemy is skipped when its offset is below 1.0E-4 or its
				// alignment with dir is below 0.2, which leaves a wide forward arc. The slot
				// returns true even when nothing is hit, because the leap still happens.
				for (LivingEntity e : enemies(p, reach)) {
					Vec3 to = e.m_20182_().m_82546_(p.m_20182_());
					if (to.m_82556_() < 1.0E-4 || to.m_82541_().m_82526_(dir) < 0.2) continue;
					e.m_6469_(p.m_269291_().m_269075_(p), ab.getFloat("damage", 9f));
					// Strength 0.6 with the negated direction, the same argument pattern that
					// destruction slot 0 uses with strength 1.0.
					e.m_147240_(0.6, -dir.f_82479_, -dir.f_82481_);
				}
				level.m_8767_(ParticleTypes.f_123766_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 4, 0.8, 0.4, 0.8, 0.0);
				sound(level, p, SoundEvents.f_12357_, 1.0f, 1.2f);
				return true;
			}
			case 1 -> {
				float r = ab.getFloat("radius", 9f);
				List<LivingEntity> hit = enemies(p, r);
				if (hit.isEmpty()) return false;
				for (LivingEntity e : hit) {
					e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 4f));
					e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, ab.getInt("weakness_ticks", 120), 1));
					// Horizontal direction from the player to the enemy, normalized. It becomes
					// the new velocity at 1.1 times horizontally with a fixed 0.4 upward,
					// replacing the enemy's prior motion.
					Vec3 away = e.m_20182_().m_82546_(p.m_20182_()).m_82542_(1, 0, 1).m_82541_();
					e.m_20334_(away.f_82479_ * 1.1, 0.4, away.f_82481_ * 1.1);
					e.f_19864_ = true;
				}
				ring(level, p, ParticleTypes.f_123796_, r);
				sound(level, p, SoundEvents.f_12363_, 1.5f, 0.8f);
				return true;
			}
			case 2 -> {
				int dur = ab.getInt("duration", 400);
				// Buffs the player for duration (default 400) and applies one effect to every
				// enemy within radius 28 for the same time, without damage. It returns true even
				// when no enemy is near.
				p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, dur, ab.getInt("speed_level", 1), false, false, true));
				p.m_7292_(new MobEffectInstance(MobEffects.f_19611_, dur, 0, false, false, true));
				for (LivingEntity e : enemies(p, ab.getFloat("radius", 28f))) {
					e.m_7292_(new MobEffectInstance(MobEffects.f_19619_, dur, 0, false, false, false));
				}
				sound(level, p, SoundEvents.f_12619_, 1.2f, 0.6f);
				return true;
			}
			case 3 -> {
				int dur = ab.getInt("duration", 200);
				p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, dur, ab.getInt("strength_level", 1), false, false, true));
				p.m_7292_(new MobEffectInstance(MobEffects.f_19598_, dur, 1, false, false, true));
				p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, dur, 1, false, false, true));
				level.m_8767_(ParticleTypes.f_123784_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 50, 0.5, 0.8, 0.5, 0.05);
				sound(level, p, SoundEvents.f_12362_, 1.2f, 0.7f);
				return true;
			}
			case 4 -> {
				// Each hit adds 0.8 to the enemy's current vertical velocity rather than replacing
				// it. The player's two buffs for buff_ticks come only when at least one enemy was
				// in range, because an empty list returns first.
				float r = ab.getFloat("radius", 10f);
				List<LivingEntity> hit = enemies(p, r);
				if (hit.isEmpty()) return false;
				for (LivingEntity e : hit) {
					e.m_6469_(p.m_269291_().m_269075_(p), ab.getFloat("damage", 26f));
					e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1));
					e.m_20256_(e.m_20184_().m_82520_(0, 0.8, 0));
					e.f_19864_ = true;
				}
				int dur = ab.getInt("buff_ticks", 160);
				p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, dur, 2, false, false, true));
				p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, dur, 1, false, false, true));
				ring(level, p, ParticleTypes.f_123797_, r);
				level.m_8767_(ParticleTypes.f_123813_, p.m_20185_(), p.m_20186_() + 0.5, p.m_20189_(), 6, r / 3, 0.2, r / 3, 0.0);
				sound(level, p, SoundEvents.f_12363_, 2.0f, 0.5f);
				return true;
			}
			default -> { return false; }
		}
	}

	// --------------------------------------------------------------- Plague

	private boolean plague(ServerPlayer p, int slot, AspectTuning.Ability ab) {
		ServerLevel level = p.m_284548_();
		switch (slot) {
			case 0 -> {
				// Same shape as the frost bolt with a shorter default range of 20. The second
				// effect uses a fixed 100 ticks at level 0; only the first is tuned.
				LivingEntity t = lookTarget(p, ab.getFloat("range", 20f));
				if (t == null) return false;
				trail(level, p, t, ParticleTypes.f_123753_);
				t.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 6f));
				t.m_7292_(new MobEffectInstance(MobEffects.f_19614_, ab.getInt("poison_ticks", 120), 1));
				t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
				sound(level, t, SoundEvents.f_12434_, 1.0f, 0.6f);
				return true;
			}
			case 1 -> {
				float r = ab.getFloat("radius", 7f);
				List<LivingEntity> hit = enemies(p, r);
				if (hit.isEmpty()) return false;
				for (LivingEntity e : hit) {
					e.m_7292_(new MobEffectInstance(MobEffects.f_19614_, ab.getInt("poison_ticks", 160), 0));
					e.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 120, 0));
					e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 0));
				}
				level.m_8767_(ParticleTypes.f_175833_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 150, r / 2, 1.0, r / 2, 0.02);
				sound(level, p, SoundEvents.f_11772_, 1.5f, 0.5f);
				return true;
			}
			case 2 -> {
				float r = ab.getFloat("radius", 12f);
				float spread = ab.getFloat("spread", 6f);
				int infected = 0;
				// Every enemy within r that already carries the checked effect spreads to each
				// other enemy within spread of it. A neighbour near two carriers is hit and
				// counted twice, and carriers can infect each other, so two carriers with three
				// neighbours each bring infected to 6. The slot returns false when no carrier had
				// a neighbour.
				for (LivingEntity src : enemies(p, r)) {
					if (!src.m_21023_(MobEffects.f_19614_)) continue;
					for (LivingEntity nb : nearbyEnemies(p, src, spread)) {
						nb.m_7292_(new MobEffectInstance(MobEffects.f_19614_, ab.getInt("poison_ticks", 140), 1));
						nb.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 8f));
						trail(level, src, nb, ParticleTypes.f_123753_);
						infected++;
					}
				}
				if (infected == 0) return false;
				sound(level, p, SoundEvents.f_12388_, 1.5f, 0.5f);
				return true;
			}
			case 3 -> {
				float r = ab.getFloat("radius", 12f);
				int sick = 0;
				// Counts enemies in radius that carry either of two effects. The heal is
				// min(max_heal, sick * heal_each): 3 sick enemies give 12, and 5 give 20, which
				// the default cap cuts to 16.
				for (LivingEntity e : enemies(p, r)) {
					if (e.m_21023_(MobEffects.f_19614_) || e.m_21023_(MobEffects.f_19615_)) sick++;
				}
				if (sick == 0) return false;
				float heal = Math.min(ab.getFloat("max_heal", 16f), sick * ab.getFloat("heal_each", 4f));
				p.m_5634_(heal);
				level.m_8767_(ParticleTypes.f_123748_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 30, 0.5, 0.8, 0.5, 0.05);
				sound(level, p, SoundEvents.f_12551_, 1.2f, 0.7f);
				return true;
			}
			case 4 -> {
				float r = ab.getFloat("radius", 14f);
				List<LivingEntity> hit = enemies(p, r);
				if (hit.isEmpty()) return false;
				int dur = ab.getInt("effect_ticks", 200);
				for (LivingEntity e : hit) {
					e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 20f));
					e.m_7292_(new MobEffectInstance(MobEffects.f_19614_, dur, 2));
					e.m_7292_(new MobEffectInstance(MobEffects.f_19615_, dur, 1));
					e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, dur, 1));
				}
				ring(level, p, ParticleTypes.f_175833_, r);
				level.m_8767_(ParticleTypes.f_123765_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 100, r / 3, 1.2, r / 3, 0.1);
				sound(level, p, SoundEvents.f_12563_, 0.8f, 1.6f);
				return true;
			}
			default -> { return false; }
		}
	}

	// --------------------------------------------------------------- Stone

	private boolean stone(ServerPlayer p, int slot, AspectTuning.Ability ab) {
		ServerLevel level = p.m_284548_();
		switch (slot) {
			case 0 -> {
				// Launches the looked-at target by adding 0.9 to its vertical velocity. With no
				// target the slot returns false before any effect.
				LivingEntity t = lookTarget(p, ab.getFloat("range", 18f));
				if (t == null) return false;
				t.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 14f));
				t.m_20256_(t.m_20184_().m_82520_(0, 0.9, 0));
				t.f_19864_ = true;
				t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
				// Rubble is placed at the target's position rather than the caster's.
				rubble(level, t.m_20185_(), t.m_20186_(), t.m_20189_(), 60);
				sound(level, t, SoundEvents.f_12442_, 1.5f, 0.6f);
				return true;
			}
			case 1 -> {
				int dur = ab.getInt("duration", 300);
				p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur, ab.getInt("resistance_level", 1), false, false, true));
				p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, dur, ab.getInt("absorption_level", 2), false, false, true));
				rubble(level, p.m_20185_(), p.m_20186_(), p.m_20189_(), 40);
				sound(level, p, SoundEvents.f_12447_, 1.5f, 0.5f);
				return true;
			}
			case 2 -> {
				float r = ab.getFloat("radius", 8f);
				List<LivingEntity> hit = enemies(p, r);
				if (hit.isEmpty()) return false;
				for (LivingEntity e : hit) {
					e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 6f));
					e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ab.getInt("slow_ticks", 60), 2));
					e.m_20256_(e.m_20184_().m_82520_(0, 0.6, 0));
					e.f_19864_ = true;
				}
				ring(level, p, new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_()), r);
				sound(level, p, SoundEvents.f_11913_, 0.9f, 0.5f);
				return true;
			}
			case 3 -> {
				int dur = ab.getInt("duration", 160);
				p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur, ab.getInt("resistance_level", 2), false, false, true));
				p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, dur, ab.getInt("absorption_level", 3), false, false, true));
				// Also gives the player a third effect at level 0 for the same duration as the two
				// tuned ones.
				p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, dur, 0, false, false, true));
				rubble(level, p.m_20185_(), p.m_20186_(), p.m_20189_(), 80);
				sound(level, p, SoundEvents.f_11668_, 1.0f, 0.5f);
				return true;
			}
			case 4 -> {
				float r = ab.getFloat("radius", 12f);
				List<LivingEntity> hit = enemies(p, r);
				if (hit.isEmpty()) return false;
				for (LivingEntity e : hit) {
					e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 28f));
					// Fixed 80 ticks at amplifier 4, not tuned; only damage and radius come from
					// tuning.
					e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 4));
					e.m_20256_(e.m_20184_().m_82520_(0, 0.9, 0));
					e.f_19864_ = true;
				}
				p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100, 1, false, false, true));
				ring(level, p, new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152550_.m_49966_()), r);
				level.m_8767_(ParticleTypes.f_123812_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
				sound(level, p, SoundEvents.f_11913_, 1.5f, 0.4f);
				return true;
			}
			default -> { return false; }
		}
	}

	// ---------------------------------------------------------- Destruction

	private boolean destruction(ServerPlayer p, int slot, AspectTuning.Ability ab) {
		ServerLevel level = p.m_284548_();
		switch (slot) {
			case 0 -> {
				// Short cone swing. For each enemy it measures from the eye to the enemy's
				// mid-height (half of m_20206_()) against the full look vector, and skips
				// alignments below 0.5, a narrower arc than the pounce's 0.2. When nothing was
				// struck it returns false with no particles.
				Vec3 look = p.m_20154_();
				float reach = ab.getFloat("reach", 6f);
				boolean any = false;
				for (LivingEntity e : enemies(p, reach)) {
					Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0).m_82546_(p.m_146892_());
					if (to.m_82556_() < 1.0E-4 || to.m_82541_().m_82526_(look) < 0.5) continue;
					e.m_6469_(p.m_269291_().m_269075_(p), ab.getFloat("damage", 12f));
					e.m_147240_(1.0, -look.f_82479_, -look.f_82481_);
					any = true;
				}
				if (!any) return false;
				// Particles sit 2.5 along the look direction from the eye.
				Vec3 at = p.m_146892_().m_82549_(look.m_82490_(2.5));
				level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_, at.f_82481_, 3, 0.8, 0.5, 0.8, 0.0);
				sound(level, p, SoundEvents.f_11913_, 0.8f, 1.3f);
				return true;
			}
			case 1 -> {
				Vec3 look = p.m_20154_();
				Vec3 start = p.m_146892_();
				float len = ab.getFloat("length", 14f);
				Vec3 end = start.m_82549_(look.m_82490_(len));
				// The box spans eye to end and is grown by width on every side, so a diagonal aim
				// covers far more volume than a straight one. Candidates are filtered only by
				// isEnemy, with no distance check.
				AABB box = new AABB(start, end).m_82400_(ab.getFloat("width", 2.0f));
				boolean any = false;
				for (LivingEntity e : p.m_9236_().m_6443_(LivingEntity.class, box, x -> isEnemy(p, x))) {
					e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 14f));
					e.m_20254_(ab.getInt("fire_seconds", 4));
					any = true;
				}
				// Draws particles at each whole step from 1 to (int) length, 14 points by default,
				// even when nothing was hit. A miss therefore still shows the beam before
				// returning false.
				for (int i = 1; i <= (int) len; i++) {
					Vec3 at = start.m_82549_(look.m_82490_(i));
					level.m_8767_(ParticleTypes.f_123744_, at.f_82479_, at.f_82480_ - 0.4, at.f_82481_, 6, 0.4, 0.4, 0.4, 0.02);
					level.m_8767_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_ - 0.4, at.f_82481_, 2, 0.3, 0.3, 0.3, 0.01);
				}
				if (!any) return false;
				sound(level, p, SoundEvents.f_11705_, 1.5f, 0.5f);
				return true;
			}
			case 2 -> {
				LivingEntity t = lookTarget(p, ab.getFloat("range", 28f));
				if (t == null) return false;
				int dur = ab.getInt("mark_ticks", 300);
				// Stores the expiry as current game time plus mark_ticks (default 300). A recast
				// overwrites the value, so the mark is refreshed rather than extended.
				t.getPersistentData().m_128356_(MARK, t.m_9236_().m_46467_() + dur);
				t.m_7292_(new MobEffectInstance(MobEffects.f_19619_, dur, 0, false, false, false));
				t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, dur, 1));
				level.m_8767_(ParticleTypes.f_123792_, t.m_20185_(), t.m_20186_() + t.m_20206_() + 0.3, t.m_20189_(), 8, 0.3, 0.2, 0.3, 0.0);
				sound(level, t, SoundEvents.f_12554_, 1.0f, 0.6f);
				return true;
			}
			case 3 -> {
				float r = ab.getFloat("radius", 6f);
				List<LivingEntity> hit = enemies(p, r);
				if (hit.isEmpty()) return false;
				for (LivingEntity e : hit) {
					e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 24f));
					e.m_20254_(ab.getInt("fire_seconds", 5));
				}
				// Self-damage (default 3) applies only when it is positive and p.m_21223_()
				// exceeds self + 1, above 4 by default, so a caster at 4 or less is spared it. It
				// runs after the enemies are hit.
				float self = tuningSelfDamage(ab);
				if (self > 0 && p.m_21223_() > self + 1f) p.m_6469_(p.m_269291_().m_269425_(), self);
				level.m_8767_(ParticleTypes.f_123812_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
				level.m_8767_(ParticleTypes.f_123744_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 80, r / 2, 0.8, r / 2, 0.1);
				sound(level, p, SoundEvents.f_11913_, 1.5f, 0.7f);
				return true;
			}
			case 4 -> {
				float r = ab.getFloat("radius", 16f);
				List<LivingEntity> hit = enemies(p, r);
				if (hit.isEmpty()) return false;
				for (LivingEntity e : hit) {
					// Falloff 1 - 0.5 * (e.m_20270_(p) / r) gives 1.0 at the centre and 0.5 at the
					// edge. With r 16 and a value of 8 the factor is 0.75, turning the default 50
					// damage into 37.5.
					double fall = 1.0 - 0.5 * (e.m_20270_(p) / r);
					e.m_6469_(p.m_269291_().m_269104_(p, p), (float) (ab.getFloat("damage", 50f) * fall));
					e.m_20254_(ab.getInt("fire_seconds", 8));
					Vec3 away = e.m_20182_().m_82546_(p.m_20182_()).m_82542_(1, 0, 1).m_82541_();
					// Replaces velocity with a horizontal push away from the player at 0.9 and a
					// fixed 0.7 upward.
					e.m_20334_(away.f_82479_ * 0.9, 0.7, away.f_82481_ * 0.9);
					e.f_19864_ = true;
				}
				level.m_8767_(ParticleTypes.f_123812_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 3, r / 4, 0.5, r / 4, 0.0);
				ring(level, p, ParticleTypes.f_123744_, r);
				sound(level, p, SoundEvents.f_11913_, 2.0f, 0.5f);
				sound(level, p, SoundEvents.f_215771_, 1.2f, 0.6f);
				return true;
			}
			default -> { return false; }
		}
	}

	// --------------------------------------------------------------- Shadow

	private boolean shadow(ServerPlayer p, int slot, AspectTuning.Ability ab) {
		ServerLevel level = p.m_284548_();
		switch (slot) {
			case 0 -> {
				LivingEntity t = lookTarget(p, ab.getFloat("range", 24f));
				if (t == null) return false;
				// Builds a horizontal unit vector from the target's m_146908_(). Candidates sit
				// 1.7 against it, tried first, and 1.7 along it. Each is tested by moving the
				// player's box there and passing it to the level check. The first that passes
				// wins, and if both fail the slot returns false without moving the player.
				Vec3 face = Vec3.m_82498_(0, t.m_146908_()).m_82542_(1, 0, 1).m_82541_();
				Vec3 dest = null;
				for (double d : new double[] {-1.7, 1.7}) {
					Vec3 c = t.m_20182_().m_82549_(face.m_82490_(d));
					if (p.m_9236_().m_45756_(p, p.m_20191_().m_82383_(c.m_82546_(p.m_20182_())))) {
						dest = c;
						break;
					}
				}
				if (dest == null) return false;
				level.m_8767_(ParticleTypes.f_123765_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 30, 0.3, 0.6, 0.3, 0.05);
				// Yaw that faces the target from dest. With the target straight along +z, atan2
				// gives 90 degrees and subtracting 90 leaves 0.
				float yaw = (float) (Math.atan2(t.m_20189_() - dest.f_82481_, t.m_20185_() - dest.f_82479_) * 180 / Math.PI) - 90f;
				p.m_8999_(level, dest.f_82479_, dest.f_82480_, dest.f_82481_, yaw, 0f);
				p.f_19789_ = 0;
				// Damage comes after the teleport, so the hit lands from the new position.
				t.m_6469_(p.m_269291_().m_269075_(p), ab.getFloat("damage", 10f));
				level.m_8767_(ParticleTypes.f_123765_, dest.f_82479_, dest.f_82480_ + 1, dest.f_82481_, 30, 0.3, 0.6, 0.3, 0.05);
				sound(level, p, SoundEvents.f_11852_, 1.0f, 0.7f);
				return true;
			}
			case 1 -> {
				float r = ab.getFloat("radius", 9f);
				List<LivingEntity> hit = enemies(p, r);
				if (hit.isEmpty()) return false;
				for (LivingEntity e : hit) {
					e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 4f));
					e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ab.getInt("hold_ticks", 80), 4));
					e.m_7292_(new MobEffectInstance(MobEffects.f_216964_, ab.getInt("dark_ticks", 100), 0));
					trail(level, p, e, ParticleTypes.f_123765_);
				}
				ring(level, p, ParticleTypes.f_123765_, r);
				sound(level, p, SoundEvents.f_215775_, 1.0f, 0.6f);
				return true;
			}
			case 2 -> {
				int dur = ab.getInt("duration", 200);
				// Four self effects; the last lasts 100 ticks longer than the others.
				p.m_7292_(new MobEffectInstance(MobEffects.f_19609_, dur, 0, false, false, true));
				p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, dur, 1, false, false, true));
				p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur, 0, false, false, true));
				p.m_7292_(new MobEffectInstance(MobEffects.f_19611_, dur + 100, 0, false, false, true));
				level.m_8767_(ParticleTypes.f_123765_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 60, 0.5, 0.9, 0.5, 0.05);
				sound(level, p, SoundEvents.f_12052_, 1.0f, 0.6f);
				return true;
			}
			case 3 -> {
				int want = ab.getInt("shadows", 3);
				int dur = ab.getInt("duration", 600);
				int cap = ab.getInt("max", 6);
				EntityType<MonarchEcho> type = RiftRegistry.MONARCH_ECHOES.get(Monarch.SHADOW).get();
				// Counts this player's existing shadow echoes in a box grown 64 around the player.
				// An echo counts only when it is SHADOW, carries the tag "shadowslave.summon" and
				// Allies.allyOf names this player's UUID.
				long alive = level.m_6443_(MonarchEcho.class, p.m_20191_().m_82400_(64.0),
						e -> e.monarch() == Monarch.SHADOW && e.m_19880_().contains("shadowslave.summon")
								&& p.m_20148_().equals(Allies.allyOf(e))).size();
				int made = 0;
				// Stops once existing plus new echoes reach cap. With want 3, cap 6 and 5 alive,
				// one echo is made and the loop ends. With 6 alive, none is made and the slot
				// returns false.
				for (int i = 0; i < want && alive + made < cap; i++) {
					MonarchEcho s = type.m_20615_(level);
					// A null from the type skips this index, so fewer than want may appear, while
					// the spacing still divides the circle by want.
					if (s == null) continue;
					// Spaces echoes evenly on a circle of radius 2.2 around the player; with want
					// 3 they sit at 0, 120 and 240 degrees.
					double a = i * Math.PI * 2 / want;
					s.m_7678_(p.m_20185_() + Math.cos(a) * 2.2, p.m_20186_(), p.m_20189_() + Math.sin(a) * 2.2, p.m_146908_(), 0f);
					// Allies.summon receives the echo with the player and dur before m_7967_ adds
					// it to the level.
					Allies.summon(s, p, dur);
					level.m_7967_(s);
					level.m_8767_(ParticleTypes.f_123765_, s.m_20185_(), s.m_20186_() + 1, s.m_20189_(), 25, 0.3, 0.7, 0.3, 0.03);
					made++;
				}
				if (made == 0) return false;
				sound(level, p, SoundEvents.f_12563_, 0.6f, 1.6f);
				return true;
			}
			case 4 -> {
				float r = ab.getFloat("radius", 16f);
				List<LivingEntity> hit = enemies(p, r);
				if (hit.isEmpty()) return false;
				int dur = ab.getInt("effect_ticks", 200);
				for (LivingEntity e : hit) {
					e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 30f));
					e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, dur, 1));
					e.m_7292_(new MobEffectInstance(MobEffects.f_216964_, dur, 0));
					e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, dur, 1));
				}
				// The player's buffs are applied only after at least one enemy was hit, using the
				// same effect_ticks.
				p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, dur, 0, false, false, true));
				p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, dur, 0, false, false, true));
				ring(level, p, ParticleTypes.f_123765_, r);
				level.m_8767_(ParticleTypes.f_123765_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 250, r / 3, 1.5, r / 3, 0.15);
				sound(level, p, SoundEvents.f_215771_, 1.5f, 0.5f);
				return true;
			}
			default -> { return false; }
		}
	}

	// ---------------------------------------------------------------- Demon

	private boolean demon(ServerPlayer p, int slot, AspectTuning.Ability ab) {
		ServerLevel level = p.m_284548_();
		switch (slot) {
			case 0 -> {
				LivingEntity t = lookTarget(p, ab.getFloat("range", 16f));
				if (t == null) return false;
				trail(level, p, t, ParticleTypes.f_123744_);
				t.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 10f));
				t.m_20254_(ab.getInt("fire_seconds", 5));
				// Horizontal unit vector from the target toward the player; scaling by 1.0 leaves
				// it unchanged. It replaces the target's velocity with 0.25 upward, pulling the
				// target toward the caster.
				Vec3 pull = p.m_20182_().m_82546_(t.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(1.0);
				t.m_20334_(pull.f_82479_, 0.25, pull.f_82481_);
				t.f_19864_ = true;
				sound(level, t, SoundEvents.f_11705_, 1.2f, 0.6f);
				return true;
			}
			case 1 -> {
				float r = ab.getFloat("radius", 8f);
				List<LivingEntity> hit = enemies(p, r);
				if (hit.isEmpty()) return false;
				for (LivingEntity e : hit) {
					e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 3f));
					e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, 1));
					e.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 60, 0));
					Vec3 away = e.m_20182_().m_82546_(p.m_20182_()).m_82542_(1, 0, 1).m_82541_();
					e.m_20334_(away.f_82479_ * 0.9, 0.3, away.f_82481_ * 0.9);
					e.f_19864_ = true;
				}
				ring(level, p, ParticleTypes.f_123745_, r);
				sound(level, p, SoundEvents.f_12554_, 1.3f, 0.5f);
				return true;
			}
			case 2 -> {
				// Spend some of your own health for a burst of strength.
				float cost = ab.getFloat("health_cost", 6f);
				// Refuses unless p.m_21223_() exceeds cost * 1.2 + 2. With the default cost 6 the
				// threshold is 9.2, so a player at exactly 9.2 gets false and takes no cost.
				if (p.m_21223_() <= cost * 1.2f + 2f) return false;
				// Same m_269425_() source that destruction slot 3 uses for its self-damage.
				p.m_6469_(p.m_269291_().m_269425_(), cost);
				int dur = ab.getInt("duration", 240);
				p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, dur, 1, false, false, true));
				p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, dur, 0, false, false, true));
				p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur, 0, false, false, true));
				level.m_8767_(ParticleTypes.f_123784_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 60, 0.5, 0.9, 0.5, 0.05);
				sound(level, p, SoundEvents.f_12563_, 0.7f, 1.4f);
				return true;
			}
			case 3 -> {
				float r = ab.getFloat("radius", 7f);
				List<LivingEntity> hit = enemies(p, r);
				if (hit.isEmpty()) return false;
				for (LivingEntity e : hit) {
					e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 22f));
					e.m_20254_(ab.getInt("fire_seconds", 6));
					e.m_20256_(e.m_20184_().m_82520_(0, 0.7, 0));
					e.f_19864_ = true;
				}
				ring(level, p, ParticleTypes.f_123756_, r);
				level.m_8767_(ParticleTypes.f_123744_, p.m_20185_(), p.m_20186_() + 0.5, p.m_20189_(), 120, r / 2, 0.3, r / 2, 0.15);
				sound(level, p, SoundEvents.f_11913_, 1.3f, 0.6f);
				return true;
			}
			case 4 -> {
				float r = ab.getFloat("radius", 16f);
				List<LivingEntity> hit = enemies(p, r);
				if (hit.isEmpty()) return false;
				for (LivingEntity e : hit) {
					e.m_6469_(p.m_269291_().m_269104_(p, p), ab.getFloat("damage", 45f));
					e.m_20254_(ab.getInt("fire_seconds", 8));
					e.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 100, 1));
				}
				// Heals 3 per enemy hit, capped by max_heal: 3 hits give 9, and 5 hits give 15,
				// which is cut to the default 12.
				p.m_5634_(Math.min(ab.getFloat("max_heal", 12f), hit.size() * 3f));
				ring(level, p, ParticleTypes.f_123745_, r);
				level.m_8767_(ParticleTypes.f_123812_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 2, r / 4, 0.5, r / 4, 0.0);
				sound(level, p, SoundEvents.f_215771_, 1.4f, 0.5f);
				sound(level, p, SoundEvents.f_11913_, 1.5f, 0.5f);
				return true;
			}
			default -> { return false; }
		}
	}

	// ------------------------------------------------------------- Flaws

	private static float tuningSelfDamage(AspectTuning.Ability ab) {
		// Only destruction slot 3 calls this; the default is 3.
		return ab.getFloat("self_damage", 3f);
	}

	@Override
	public void afterMeleeHit(ServerPlayer p, LivingEntity target, float amount, AspectTuning tuning) {
		// Frost applies its effect for chill_ticks. It then raises m_146917_ by a fixed 40, not by
		// chill_ticks, with a ceiling of 300, half of chill's. Plague adds its effect, and other
		// elements do nothing.
		switch (m) {
			case FROST -> {
				target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, tuning.flaw().getInt("chill_ticks", 40), 0));
				target.m_146917_(Math.min(target.m_146888_() + 40, 300));
			}
			case PLAGUE -> target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, tuning.flaw().getInt("poison_ticks", 60), 0));
			default -> {}
		}
	}

	@Override
	public float onDealDamage(ServerPlayer p, LivingEntity target, DamageSource source, float amount, AspectTuning tuning) {
		if (m != Monarch.DESTRUCTION) return amount;
		// Destruction adds bonus_damage to every hit and multiplies again while the target's MARK
		// time is still ahead. With defaults, 10 becomes 11, and 14.85 on a marked target.
		float out = amount * (1f + tuning.flaw().getFloat("bonus_damage", 0.10f));
		long until = target.getPersistentData().m_128454_(MARK);
		if (until > target.m_9236_().m_46467_()) out *= 1f + tuning.flaw().getFloat("mark_bonus", 0.35f);
		return out;
	}

	@Override
	public float onTakeDamage(ServerPlayer p, DamageSource source, float amount, AspectTuning tuning) {
		// Arrow-form cases do not fall through. A case whose condition fails drops to the final
		// return of the unchanged amount.
		switch (m) {
			case FROST -> {
				if (source.m_269533_(DamageTypeTags.f_268745_))
					return amount * (1f + tuning.flaw().getFloat("fire_extra", 0.5f));
			}
			case STONE -> {
				// The fall_extra type is checked first, so such damage is doubled by default (4
				// becomes 8) and never also reduced by hide.
				if (source.m_276093_(DamageTypes.f_268671_))
					return amount * (1f + tuning.flaw().getFloat("fall_extra", 1.0f));
				// Otherwise hide trims the damage, 10 to 9.2 by default, when the tag matches or
				// the causing entity is living.
				if ((source.m_269533_(DamageTypeTags.f_268524_) || source.m_7640_() instanceof LivingEntity))
					return amount * (1f - tuning.flaw().getFloat("hide", 0.08f));
			}
			case DESTRUCTION -> {
				// Destruction takes 15% more from every source, with no condition.
				return amount * (1f + tuning.flaw().getFloat("extra_damage_taken", 0.15f));
			}
			case SHADOW -> {
				// Both level checks must pass, m_46461_() and m_45527_ at the player's block
				// position, for day_extra to apply.
				if (p.m_9236_().m_46461_() && p.m_9236_().m_45527_(p.m_20183_()))
					return amount * (1f + tuning.flaw().getFloat("day_extra", 0.25f));
			}
			case DEMON -> {
				// Demon adds debt to every source outside the same tag that ignoresDamage reports
				// for Demon; Frost takes extra from that tag.
				if (!source.m_269533_(DamageTypeTags.f_268745_))
					return amount * (1f + tuning.flaw().getFloat("debt", 0.10f));
			}
			default -> {}
		}
		return amount;
	}

	@Override
	public boolean ignoresDamage(ServerPlayer p, DamageSource source) {
		// True only for Demon and only for sources carrying that tag.
		return m == Monarch.DEMON && source.m_269533_(DamageTypeTags.f_268745_);
	}

	@Override
	public boolean blocksHeal(ServerPlayer p, float amount) {
		// Plague only: refuses when a roll from p.m_217043_() falls below 0.25, about one heal in
		// four.
		return m == Monarch.PLAGUE && p.m_217043_().m_188501_() < 0.25f;
	}

	@Override
	public void onKill(ServerPlayer p, SoulData soul, LivingEntity victim, AspectTuning tuning) {
		// Beast and Demon heal by kill_heal with different defaults (2.0 and 1.5), and Shadow
		// grants kill_essence through Abilities.
		switch (m) {
			case BEAST -> p.m_5634_(tuning.flaw().getFloat("kill_heal", 2.0f));
			case SHADOW -> Abilities.giveEssence(p, soul, tuning.flaw().getFloat("kill_essence", 4.0f));
			case DEMON -> p.m_5634_(tuning.flaw().getFloat("kill_heal", 1.5f));
			default -> {}
		}
	}

	@Override
	public void tickSecond(ServerPlayer p, SoulData soul, AspectTuning tuning) {
		// Beast only: each call passes exhaustion (default 0.6) to p.m_36399_.
		if (m == Monarch.BEAST) p.m_36399_(tuning.flaw().getFloat("exhaustion", 0.6f));
	}

	// ------------------------------------------------------------ helpers

	public static boolean isEnemy(ServerPlayer p, LivingEntity e) {
		// An entity counts only when it is not the player, passes m_6084_(), implements Enemy, is
		// not a MonarchNpc and is not friendly to the player's UUID per Allies. Every ability
		// target in this class goes through this test.
		return e != p && e.m_6084_() && e instanceof Enemy
				&& !(e instanceof MonarchNpc)
				&& !Allies.isFriendly(p.m_20148_(), e);
	}

	public static List<LivingEntity> enemies(ServerPlayer p, double radius) {
		// Queries the box grown by radius, then keeps entities within radius by squared distance,
		// trimming the box corners. At radius 8, an entity offset 7 on both horizontal axes is
		// inside the box but has squared distance 98, above 64, so it is dropped.
		return p.m_9236_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(radius),
				e -> isEnemy(p, e) && e.m_20280_(p) <= radius * radius);
	}

	public static List<LivingEntity> nearbyEnemies(ServerPlayer p, LivingEntity around, double radius) {
		// Same shape centred on another entity and excluding it, so a carrier is never its own
		// neighbour.
		return p.m_9236_().m_6443_(LivingEntity.class, around.m_20191_().m_82400_(radius),
				e -> e != around && isEnemy(p, e) && e.m_20280_(around) <= radius * radius);
	}

	public static LivingEntity lookTarget(ServerPlayer p, double range) {
		// Casts from the eye to eye plus look times range. The search box is the player's box
		// stretched along the look and grown by 1. Only living entities passing isEnemy are
		// candidates, with 0.3 as the margin argument. A miss gives null.
		Vec3 eye = p.m_146892_();
		Vec3 end = eye.m_82549_(p.m_20154_().m_82490_(range));
		AABB box = p.m_20191_().m_82369_(p.m_20154_().m_82490_(range)).m_82400_(1.0);
		EntityHitResult hit = ProjectileUtil.m_150175_(p.m_9236_(), p, eye, end, box,
				e -> e instanceof LivingEntity le && isEnemy(p, le), 0.3f);
		return hit == null ? null : (hit.m_82443_() instanceof LivingEntity le ? le : null);
	}

	public static void trail(ServerLevel level, Entity from, Entity to, ParticleOptions fx) {
		// Runs from 0.7 of the source's m_20206_() above its position to 0.5 of the target's.
		// Steps are max(2, (int)(length * 2)), drawn inclusively, so a length of 10 gives 21
		// particles and a length of 0.3 gives 3.
		Vec3 a = from.m_20182_().m_82520_(0, from.m_20206_() * 0.7, 0);
		Vec3 b = to.m_20182_().m_82520_(0, to.m_20206_() * 0.5, 0);
		Vec3 d = b.m_82546_(a);
		int steps = Math.max(2, (int) (d.m_82553_() * 2));
		for (int i = 0; i <= steps; i++) {
			Vec3 at = a.m_82549_(d.m_82490_(i / (double) steps));
			level.m_8767_(fx, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0.05, 0.05, 0.05, 0.0);
		}
	}

	public static void ring(ServerLevel level, Entity c, ParticleOptions fx, double r) {
		// 48 particles evenly spaced, 7.5 degrees apart, at radius r and 0.2 above the entity's
		// position.
		for (int i = 0; i < 48; i++) {
			double a = i * Math.PI * 2 / 48;
			level.m_8767_(fx, c.m_20185_() + Math.cos(a) * r, c.m_20186_() + 0.2, c.m_20189_() + Math.sin(a) * r,
					1, 0.1, 0.1, 0.1, 0.02);
		}
	}

	public static void rubble(ServerLevel level, double x, double y, double z, int count) {
		// Uses the same block particle as stone slot 2's ring, raised 0.5 with a spread of 0.6 on
		// each axis.
		level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_()),
				x, y + 0.5, z, count, 0.6, 0.6, 0.6, 0.1);
	}

	public static void sound(ServerLevel level, Entity at, SoundEvent s, float vol, float pitch) {
		// Plays at the entity's block position in the PLAYERS category, with null as the player
		// argument.
		level.m_5594_(null, at.m_20183_(), s, SoundSource.PLAYERS, vol, pitch);
	}
}
