/*
 * Implements the ascended abilities as nested Ascended.Third classes, with no shared logic between
 * them beyond the Ascended, Buffs and Allies helpers. Each ascend reads its tuning from the
 * Ability with a default for every key, applies the effect, and returns false when there is no
 * target or a precondition fails, so the caller can tell a refused cast. The passive hooks tick,
 * onMeleeHit and onTakeDamage read tuning from t.fourth() and do nothing unless Buffs.active
 * reports the key that ascend started. SoulChain, ShadowLegion and ShadowManifestation keep static
 * maps keyed by caster UUID, shared by every player, and clear them in tick, dismiss or onLogout.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.effect.Frenzy;
import com.talnolix.entity.ShadowCompanion;
import com.talnolix.entity.WorldBossEntity;
import com.talnolix.memory.MemoryDef;
import com.talnolix.registry.ModEffects;
import com.talnolix.registry.ModEntities;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Transcendent behaviours. Each is an {@link Ascended.Third} whose {@code ascend} casts the
 * ability, and some carry a passive in {@code tick}/{@code onTakeDamage}/{@code onMeleeHit}.
 */
public final class Transcendent {

	/**
	 * Only SanguineSpear uses this dust, emitting it at each lance step; the last argument is the
	 * particle scale.
	 */
	private static final DustParticleOptions BLOOD =
			new DustParticleOptions(new Vector3f(0.6F, 0.02F, 0.05F), 1.4F);

	/**
	 * Holder for the nested ability classes; it is never instantiated.
	 */
	private Transcendent() {}

	// ---- Changing Star — pay health for a burning aura against undead; per-hit heal ----

	public static final class ChangingStar implements Ascended.Third {
		/**
		 * The same string must reach Buffs.start in ascend and Buffs.active in tick and
		 * onMeleeHit, or the passives never switch on.
		 */
		private static final String KEY = "changing_star";

		@Override public boolean ascend(ServerPlayer p, SoulData d, AspectTuning.Ability a,
				AspectTuning t) {
			float cost = a.getFloat("health_cost", 4.0F);
			// With the default cost of 4, the cast needs m_21223_ above 5: a value of 5.0 is
			// refused and 5.5 passes, so paying the cost cannot bring that value to zero.
			if (p.m_21223_() <= cost + 1.0F) return false;
			// f_19802_ is zeroed just before the cost is charged through m_6469_ with the source
			// from m_269291_; ThousandCuts and SanguineSpear write the new value directly with
			// m_21153_ instead.
			p.f_19802_ = 0;
			p.m_6469_(p.m_269291_().m_269425_(), cost);
			int dur = a.getInt("duration", 300);
			Buffs.start(p, KEY, dur);
			// The effect reuses dur, so it starts and lasts as long as the buff started on the
			// previous line.
			p.m_7292_(new MobEffectInstance(MobEffects.f_19607_, dur, 0, false, false, true));
			p.m_284548_().m_8767_(ParticleTypes.f_123810_, p.m_20185_(), p.m_20186_() + 1.0,
					p.m_20189_(), 50, 0.5, 1.0, 0.5, 0.08);
			p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 1.2F, 1.6F);
			return true;
		}

		@Override public void tick(ServerPlayer p, SoulData d, AspectTuning t) {
			if (!Buffs.active(p, KEY)) return;
			if (p.f_19797_ % 3 == 0)
				p.m_284548_().m_8767_(ParticleTypes.f_123810_, p.m_20185_(), p.m_20186_() + 1.0,
						p.m_20189_(), 2, 0.4, 0.7, 0.4, 0.01);
			// The aura pulses once per 20 ticks. With the default duration of 300, that is about
			// fifteen pulses of aura_damage per cast.
			if (p.f_19797_ % 20 == 0)
				for (LivingEntity e : Ascended.enemies(p, p.m_20182_(), t.fourth().getFloat("radius", 6.0F))) {
					// Only entities whose m_6336_ equals MobType.f_21641_ are burned and hit;
					// every other enemy in the radius is skipped.
					if (e.m_6336_() != MobType.f_21641_) continue;
					e.m_20254_(3);
					Ascended.hit(p, e, t.fourth().getFloat("aura_damage", 3.0F));
				}
		}

		@Override public float onMeleeHit(ServerPlayer p, LivingEntity target, float damage, AspectTuning t) {
			if (!Buffs.active(p, KEY)) return damage;
			target.m_20254_(5);
			p.m_5634_(t.fourth().getFloat("heal_per_hit", 2.0F));
			// For example, a 7-damage swing with the default bonus becomes 13, and the caster also
			// heals heal_per_hit.
			return damage + t.fourth().getFloat("bonus_damage", 6.0F);
		}
	}

	// ---- Soul Chain — chains every nearby foe, damaging them and feeding essence ----

	public static final class SoulChain implements Ascended.Third {
		private static final String KEY = "soul_chain";
		/**
		 * Maps each caster's UUID to the target UUIDs captured at cast time. Foes that arrive
		 * later are never added, and a recast replaces the previous list.
		 */
		private static final Map<UUID, List<UUID>> CHAINED = new HashMap<>();

		@Override public boolean ascend(ServerPlayer p, SoulData d, AspectTuning.Ability a, AspectTuning t) {
			List<LivingEntity> near = Ascended.enemies(p, p.m_20182_(), a.getFloat("radius", 10.0F));
			if (near.isEmpty()) return false;
			// Only UUIDs are kept, so each pulse resolves them again through the level. A target
			// that no longer resolves to a living entity is simply skipped.
			CHAINED.put(p.m_20148_(), near.stream().map(Entity::m_20148_).toList());
			Buffs.start(p, KEY, a.getInt("duration", 80));
			p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 2.0F, 0.5F);
			return true;
		}

		@Override public void tick(ServerPlayer p, SoulData d, AspectTuning t) {
			// The first tick after the buff lapses drops the entry, so stale lists do not outlive
			// the ability.
			if (!Buffs.active(p, KEY)) { CHAINED.remove(p.m_20148_()); return; }
			List<UUID> ids = CHAINED.get(p.m_20148_());
			// Pulses every 10 ticks; the default duration of 80 gives about eight pulses.
			if (ids == null || p.f_19797_ % 10 != 0) return;
			ServerLevel level = p.m_284548_();
			for (UUID id : ids)
				if (level.m_8791_(id) instanceof LivingEntity e && e.m_6084_()
						&& e.m_20270_(p) <= 16.0F) {
					Ascended.hit(p, e, t.fourth().getFloat("damage", 3.0F));
					e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 15, 1), p);
					// Each chained foe still in reach feeds the caster essence.
					Abilities.giveEssence(p, d, t.fourth().getFloat("essence", 3.0F));
					// For example, three chained foes in reach take 3 damage each per pulse with
					// the defaults, and together feed the caster 9 essence.
					Ascended.line(level, e.m_20182_().m_82520_(0, e.m_20206_() / 2.0F, 0),
							p.m_20182_().m_82520_(0, 1.0, 0), ParticleTypes.f_123746_);
				}
		}

		@Override public void onLogout(ServerPlayer p) { CHAINED.remove(p.m_20148_()); }
	}

	// ---- Memory Storm — blades lash the nearest foes ----

	public static final class MemoryStorm implements Ascended.Third {
		@Override public boolean ascend(ServerPlayer p, SoulData d, AspectTuning.Ability a, AspectTuning t) {
			// The result is copied into a fresh ArrayList so that the sort below does not reorder
			// the list returned by enemies.
			List<LivingEntity> near = new ArrayList<>(Ascended.enemies(p, p.m_20182_(), a.getFloat("radius", 16.0F)));
			if (near.isEmpty()) return false;
			// Nearest first, ordered by m_20280_ to the caster, so the closest foes receive the
			// extra blades when blades outnumber foes.
			near.sort(Comparator.comparingDouble(e -> e.m_20280_(p)));
			ServerLevel level = p.m_284548_();
			// For example, 3 memories give min(12, 5) = 5 blades, and 20 memories are capped at
			// 12.
			int blades = Math.min(a.getInt("max_blades", 12), d.getMemories().size() + 2);
			float dmg = a.getFloat("damage", 6.0F)
					* (MemoryDef.isMemory(p.m_21205_()) ? 1.25F : 1.0F);
			for (int i = 0; i < blades; i++) { // cycle foes if there are fewer than blades
				// With 2 foes and 5 blades the indices run 0,1,0,1,0, so the nearest foe takes
				// three blades.
				LivingEntity e = near.get(i % near.size());
				// A blade that finds its foe already dead is spent, not passed to another target.
				if (!e.m_6084_()) continue;
				Ascended.hit(p, e, dmg);
				Ascended.line(level, p.m_20182_().m_82520_(0, 1.4, 0),
						e.m_20182_().m_82520_(0, e.m_20206_() / 2.0F, 0), ParticleTypes.f_123808_);
			}
			level.m_5594_(null, p.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.2F, 0.7F);
			level.m_5594_(null, p.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.4F);
			return true;
		}
	}

	// ---- Thousand Cuts — pay health for repeated strikes across many foes ----

	public static final class ThousandCuts implements Ascended.Third {
		@Override public boolean ascend(ServerPlayer p, SoulData d, AspectTuning.Ability a, AspectTuning t) {
			float cost = a.getFloat("health_cost", 5.0F);
			// With the default cost of 5, the cast needs more than 6.
			if (p.m_21223_() <= cost + 1.0F) return false;
			List<LivingEntity> near = Ascended.enemies(p, p.m_20182_(), a.getFloat("radius", 10.0F));
			// Targets are checked before the cost is paid, so a cast with no enemies costs
			// nothing.
			if (near.isEmpty()) return false;
			p.m_21153_(p.m_21223_() - cost);
			ServerLevel level = p.m_284548_();
			int strikes = a.getInt("strikes", 3);
			int most = a.getInt("max_targets", 8);
			float dmg = a.getFloat("damage", 4.0F);
			// Foes are taken in the order enemies returns them, unsorted. For example, 12 foes
			// with max_targets 8 means 8 are struck, each up to 3 times at 4 damage.
			for (int i = 0; i < Math.min(most, near.size()); i++) {
				LivingEntity e = near.get(i);
				// Strikes stop once m_6084_ turns false, so a foe killed early absorbs no further
				// strikes.
				for (int s = 0; s < strikes && e.m_6084_(); s++)
					Ascended.hit(p, e, dmg);
				level.m_8767_(ParticleTypes.f_123766_, e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(),
						3, 0.4, 0.4, 0.4, 0.0);
				Ascended.line(level, p.m_20182_().m_82520_(0, 1.0, 0), e.m_20182_().m_82520_(0, 1.0, 0),
						ParticleTypes.f_123796_);
			}
			level.m_5594_(null, p.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.4F, 1.6F);
			return true;
		}
	}

	// ---- Aegis Wall — party-wide resistance + absorption ----

	public static final class AegisWall implements Ascended.Third {
		@Override public boolean ascend(ServerPlayer p, SoulData d, AspectTuning.Ability a, AspectTuning t) {
			int ticks = a.getInt("duration", 200);
			for (ServerPlayer ally : Ascended.party(p, a.getFloat("radius", 10.0F))) {
				// The third MobEffectInstance argument is the zero-based amplifier, so the
				// defaults of 1 and 3 give levels 2 and 4.
				ally.m_147207_(new MobEffectInstance(MobEffects.f_19606_, ticks, a.getInt("resistance", 1)), p);
				ally.m_147207_(new MobEffectInstance(MobEffects.f_19617_, ticks, a.getInt("absorption", 3)), p);
				p.m_284548_().m_8767_(ParticleTypes.f_123808_, ally.m_20185_(), ally.m_20186_() + 1.0,
						ally.m_20189_(), 25, 0.5, 0.7, 0.5, 0.1);
			}
			// The "bulwark" buff is started on the caster alone, whatever the party size, and the
			// cast returns true even when party finds no one.
			Buffs.start(p, "bulwark", ticks);
			p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_11669_, SoundSource.PLAYERS, 1.2F, 0.8F);
			Ascended.ring(p.m_284548_(), p.m_20182_().m_82520_(0, 0.2, 0), a.getFloat("radius", 10.0F),
					ParticleTypes.f_123808_, 48);
			return true;
		}
	}

	// ---- Alpha's Call — command weaker hostiles as allies ----

	public static final class AlphasCall implements Ascended.Third {
		@Override public boolean ascend(ServerPlayer p, SoulData d, AspectTuning.Ability a, AspectTuning t) {
			ServerLevel level = p.m_284548_();
			float max = a.getFloat("max_health", 60.0F); // only lesser minions join
			int took = 0;
			// Candidates must be alive, hostile, not already friendly to the caster, have m_21233_
			// at most max, and be neither tagged as the nightmare boss nor a WorldBossEntity.
			for (Mob m : level.m_6443_(Mob.class, p.m_20191_().m_82400_(a.getFloat("radius", 12.0F)),
					e -> e.m_6084_() && Allies.isHostile(e)
							&& !Allies.isFriendly(p.m_20148_(), e)
							&& e.m_21233_() <= max
							&& !e.m_19880_().contains("shadowslave.nightmare_boss")
							&& !(e instanceof WorldBossEntity))) {
				Allies.command(m, p, a.getInt("duration", 600));
				level.m_8767_(ParticleTypes.f_123750_, m.m_20185_(), m.m_20188_() + 0.3, m.m_20189_(), 3, 0.3, 0.2, 0.3, 0.0);
				took++;
			}
			// No mob qualified, so the caster is told and the cast is refused.
			if (took == 0) { Spell.whisper(p, "ability.shadowslave.command.no_target"); return false; }
			level.m_5594_(null, p.m_20183_(), SoundEvents.f_12620_, SoundSource.PLAYERS, 1.5F, 0.6F);
			Spell.whisper(p, "ability.shadowslave.alphas_call.answered", took);
			return true;
		}
	}

	// ---- Sanguine Spear — pay health for a piercing blood lance that bleeds and heals ----

	public static final class SanguineSpear implements Ascended.Third {
		@Override public boolean ascend(ServerPlayer p, SoulData d, AspectTuning.Ability a, AspectTuning t) {
			float cost = a.getFloat("health_cost", 6.0F);
			// Unlike the other health-cost abilities, a refusal here whispers a message. With the
			// default cost of 6, the cast needs more than 7.
			if (p.m_21223_() <= cost + 1.0F) {
				Spell.whisper(p, "ability.shadowslave.blood_lances.too_weak");
				return false;
			}
			p.m_21153_(p.m_21223_() - cost);
			ServerLevel level = p.m_284548_();
			Vec3 start = p.m_146892_();
			Vec3 dir = p.m_20154_();
			// The 0.8 boxes from successive 0.5 steps overlap, so the set keeps each entity once,
			// in the order the lance first touched it.
			Set<LivingEntity> hit = new LinkedHashSet<>();
			double range = a.getFloat("range", 32.0F);
			// March the lance forward until it meets a block with collision.
			for (double step = 0.5; step <= range; step += 0.5) {
				Vec3 at = start.m_82549_(dir.m_82490_(step));
				BlockPos bp = BlockPos.m_274446_(at);
				if (!level.m_8055_(bp).m_60812_(level, bp).m_83281_()) break;
				level.m_8767_(BLOOD, at.f_82479_, at.f_82480_, at.f_82481_, 2, 0.08, 0.08, 0.08, 0.0);
				hit.addAll(level.m_6443_(LivingEntity.class, new AABB(at, at).m_82400_(0.8),
						e -> e != p && Allies.isValidTarget(p, e)));
			}
			float damage = a.getFloat("damage", 16.0F);
			float dealt = 0.0F;
			for (LivingEntity e : hit) {
				Ascended.hit(p, e, damage);
				e.m_147207_(new MobEffectInstance(ModEffects.BLEEDING.get(),
						a.getInt("bleed_ticks", 100), 1), p);
				dealt += damage;
			}
			// For example, two targets at 16 damage heal 32 × 0.4 = 12.8. The 1.5 floor matters
			// only for small totals, such as 3 damage giving 1.2, which is raised to 1.5. Health
			// is paid even when nothing is hit.
			if (dealt > 0.0F) p.m_5634_(Math.max(1.5F, dealt * a.getFloat("lifesteal", 0.4F)));
			level.m_5594_(null, p.m_20183_(), SoundEvents.f_12519_, SoundSource.PLAYERS, 1.0F, 0.6F);
			return true;
		}
	}

	// ---- The Shattered Glass — vanish + blind + AoE + drop aggro on the caster ----

	public static final class ShatteredGlass implements Ascended.Third {
		@Override public boolean ascend(ServerPlayer p, SoulData d, AspectTuning.Ability a, AspectTuning t) {
			ServerLevel level = p.m_284548_();
			for (LivingEntity e : Ascended.enemies(p, p.m_20182_(), a.getFloat("radius", 8.0F))) {
				Ascended.hit(p, e, a.getFloat("damage", 10.0F));
				e.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 60, 0), p);
				e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 1), p);
				// Only mobs whose m_5448_ is the caster have it cleared; mobs aimed at someone
				// else keep their target.
				if (e instanceof Mob m && m.m_5448_() == p) m.m_6710_(null);
			}
			// Applied to the caster even if no enemy was in range; the cast always returns true.
			p.m_7292_(new MobEffectInstance(MobEffects.f_19609_, a.getInt("vanish_ticks", 100), 0, false, false, true));
			level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50058_.m_49966_()),
					p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 120, 2.5, 1.2, 2.5, 0.3);
			level.m_8767_(ParticleTypes.f_123810_, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(),
					40, 2.0, 1.0, 2.0, 0.1);
			level.m_5594_(null, p.m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 1.5F, 0.7F);
			return true;
		}
	}

	// ---- Twin Flame — a flame aura; melee hits burn, freeze and slow ----

	public static final class TwinFlame implements Ascended.Third {
		private static final String KEY = "twin_flame";

		@Override public boolean ascend(ServerPlayer p, SoulData d, AspectTuning.Ability a, AspectTuning t) {
			Buffs.start(p, KEY, a.getInt("duration", 300));
			ServerLevel level = p.m_284548_();
			level.m_8767_(ParticleTypes.f_123744_, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 30, 0.5, 0.8, 0.5, 0.05);
			level.m_8767_(ParticleTypes.f_175821_, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 30, 0.5, 0.8, 0.5, 0.05);
			level.m_5594_(null, p.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 0.6F, 1.6F);
			return true;
		}

		@Override public void tick(ServerPlayer p, SoulData d, AspectTuning t) {
			if (!Buffs.active(p, KEY)) return;
			// Runs every 4 ticks, alternating the particle type: ticks divisible by 8 emit
			// f_123744_ and the rest emit f_175821_.
			if (p.f_19797_ % 4 == 0)
				p.m_284548_().m_8767_(p.f_19797_ % 8 == 0 ? ParticleTypes.f_123744_ : ParticleTypes.f_175821_,
						p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 3, 0.4, 0.6, 0.4, 0.01);
		}

		@Override public float onMeleeHit(ServerPlayer p, LivingEntity target, float damage, AspectTuning t) {
			if (!Buffs.active(p, KEY)) return damage;
			target.m_20254_(5);
			// Taking the max means a target that already has more than 160 in m_146888_ is not
			// lowered.
			target.m_146917_(Math.max(target.m_146888_(), 160));
			target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 1), p);
			return damage + t.fourth().getFloat("bonus_damage", 4.0F);
		}
	}

	// ---- The Phoenix Heart — burn aura + a death-save that costs you the buff ----

	public static final class PhoenixHeart implements Ascended.Third {
		private static final String KEY = "phoenix_heart";

		@Override public boolean ascend(ServerPlayer p, SoulData d, AspectTuning.Ability a, AspectTuning t) {
			Buffs.start(p, KEY, a.getInt("duration", 400));
			p.m_284548_().m_8767_(ParticleTypes.f_123744_, p.m_20185_(), p.m_20186_() + 1.0,
					p.m_20189_(), 60, 0.5, 0.8, 0.5, 0.08);
			p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_11701_, SoundSource.PLAYERS, 1.2F, 0.6F);
			return true;
		}

		@Override public void tick(ServerPlayer p, SoulData d, AspectTuning t) {
			if (!Buffs.active(p, KEY)) return;
			if (p.f_19797_ % 3 == 0)
				p.m_284548_().m_8767_(ParticleTypes.f_123744_, p.m_20185_(), p.m_20186_() + 1.0,
						p.m_20189_(), 4, 0.4, 0.6, 0.4, 0.02);
			if (p.f_19797_ % 20 == 0)
				for (LivingEntity e : Ascended.enemies(p, p.m_20182_(), t.fourth().getFloat("radius", 4.0F))) {
					e.m_20254_(4);
					Ascended.hit(p, e, t.fourth().getFloat("aura_damage", 3.0F));
				}
		}

		// A lethal hit while the buff is up is cancelled and the caster revives at a share of max health.
		@Override public float onTakeDamage(ServerPlayer p, DamageSource s, float damage, AspectTuning t) {
			// Triggers when the incoming damage reaches m_21223_: at 8, a hit of 8 triggers and
			// 7.9 passes through unchanged.
			if (!Buffs.active(p, KEY) || damage < p.m_21223_()) return damage;
			// The buff is ended before anything else, so the save fires at most once per cast.
			Buffs.end(p, KEY);
			// For example, an m_21233_ of 20 with the default share of 0.5 revives the caster at
			// 10.
			p.m_21153_(p.m_21233_() * t.fourth().getFloat("revive_health", 0.5F));
			ServerLevel level = p.m_284548_();
			// The blast radius is fixed at 5, not read from tuning.
			for (LivingEntity e : Ascended.enemies(p, p.m_20182_(), 5.0)) {
				Ascended.hit(p, e, t.fourth().getFloat("revive_damage", 10.0F));
				e.m_20254_(6);
				Ascended.push(e, p.m_20182_(), 1.2);
			}
			level.m_8767_(ParticleTypes.f_123744_, p.m_20185_(), p.m_20186_() + 1.0,
					p.m_20189_(), 150, 1.0, 1.0, 1.0, 0.2);
			level.m_8767_(ParticleTypes.f_123756_, p.m_20185_(), p.m_20186_() + 1.0,
					p.m_20189_(), 20, 0.6, 0.6, 0.6, 0.0);
			level.m_5594_(null, p.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 1.0F, 0.7F);
			Spell.whisper(p, "ability.shadowslave.phoenix_heart.rekindled");
			// Returning zero cancels the lethal hit entirely.
			return 0.0F;
		}
	}

	// ---- Shadow Legion — a ring of shadow companions at your side ----

	public static final class ShadowLegion implements Ascended.Third {
		/**
		 * Maps each caster's UUID to the UUIDs of the companions it spawned, so dismiss can find
		 * and fade them.
		 */
		private static final Map<UUID, List<UUID>> LEGION = new HashMap<>();

		@Override public boolean ascend(ServerPlayer p, SoulData d, AspectTuning.Ability a, AspectTuning t) {
			ServerLevel level = p.m_284548_();
			// The previous legion fades before the new one spawns, so a recast replaces the
			// shadows rather than stacking them.
			dismiss(p);
			int n = a.getInt("shadows", 3);
			List<UUID> ids = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				ShadowCompanion s = ModEntities.SHADOW_COMPANION.get().m_20615_(level);
				// A failed spawn leaves a gap in the ring, because the angles are still spaced by
				// n.
				if (s == null) continue;
				// With 3 shadows, the angles are 0, 120 and 240 degrees on a 2-block circle around
				// the caster. With 0 shadows the loop never runs.
				double ang = i * Math.PI * 2 / n;
				s.m_7678_(p.m_20185_() + Math.cos(ang) * 2.0, p.m_20186_(),
						p.m_20189_() + Math.sin(ang) * 2.0, p.m_146908_(), 0.0F);
				s.bind(p, a.getInt("duration", 600));
				level.m_7967_(s);
				ids.add(s.m_20148_());
				level.m_8767_(ParticleTypes.f_123765_, s.m_20185_(), s.m_20186_() + 1.0,
						s.m_20189_(), 15, 0.3, 0.6, 0.3, 0.02);
			}
			// The list is stored even if empty; dismiss then finds nothing to fade.
			LEGION.put(p.m_20148_(), ids);
			level.m_5594_(null, p.m_20183_(), SoundEvents.f_12052_, SoundSource.PLAYERS, 1.2F, 0.4F);
			// Reports a failed cast only when no shadow spawned, although the sound has already
			// played.
			return !ids.isEmpty();
		}

		private static void dismiss(ServerPlayer p) {
			List<UUID> ids = LEGION.remove(p.m_20148_());
			if (ids == null) return;
			// UUIDs that no longer resolve to a ShadowCompanion are skipped, and the map entry is
			// already gone.
			for (UUID id : ids)
				if (p.m_284548_().m_8791_(id) instanceof ShadowCompanion s) s.fade();
		}

		@Override public void onLogout(ServerPlayer p) { dismiss(p); }
	}

	// ---- Shadow Manifestation — a shadow companion behind you plus a shroud buff ----

	public static final class ShadowManifestation implements Ascended.Third {
		/**
		 * Holds at most one companion UUID per caster.
		 */
		private static final Map<UUID, UUID> SHADOWS = new HashMap<>();

		@Override public boolean ascend(ServerPlayer p, SoulData d, AspectTuning.Ability a, AspectTuning t) {
			ServerLevel level = p.m_284548_();
			// Reuses the logout cleanup to fade any existing shadow before spawning the next one.
			onLogout(p); // only one shadow at a time
			ShadowCompanion s = ModEntities.SHADOW_COMPANION.get().m_20615_(level);
			if (s == null) return false;
			Vec3 look = p.m_20154_();
			// Only the x and z parts of the look vector are used. Looking along +x places the
			// shadow 1.5 blocks behind on x, while looking straight down places it almost on the
			// caster.
			s.m_7678_(p.m_20185_() - look.f_82479_ * 1.5, p.m_20186_(),
					p.m_20189_() - look.f_82481_ * 1.5, p.m_146908_(), 0.0F);
			s.bind(p, a.getInt("duration", 600));
			level.m_7967_(s);
			SHADOWS.put(p.m_20148_(), s.m_20148_());
			// The "shadow_shroud" buff runs on its own timer (default 240), separate from the
			// companion's 600.
			Buffs.start(p, "shadow_shroud", a.getInt("shroud_ticks", 240));
			level.m_8767_(ParticleTypes.f_123765_, p.m_20185_(), p.m_20186_() + 1.0,
					p.m_20189_(), 40, 0.4, 0.8, 0.4, 0.03);
			level.m_5594_(null, p.m_20183_(), SoundEvents.f_215781_, SoundSource.PLAYERS, 0.6F, 1.5F);
			return true;
		}

		@Override public void onLogout(ServerPlayer p) {
			UUID id = SHADOWS.remove(p.m_20148_());
			if (id != null && p.m_284548_().m_8791_(id) instanceof ShadowCompanion s) s.fade();
		}
	}

	// ---- Maddening — bulk-stack the whole crowd and drive them by rage ----

	public static final class Maddening implements Ascended.Third {
		@Override public boolean ascend(ServerPlayer p, SoulData d, AspectTuning.Ability a, AspectTuning t) {
			List<LivingEntity> near = Ascended.enemies(p, p.m_20182_(), a.getFloat("radius", 16.0F));
			if (near.isEmpty()) return false;
			ServerLevel level = p.m_284548_();
			DustParticleOptions gold = new DustParticleOptions(new Vector3f(1.0F, 0.8F, 0.2F), 1.3F);
			for (LivingEntity e : near) {
				// Every enemy in range gets stacks, world bosses included.
				Frenzy.addStacks(e, a.getInt("stacks", 2), p);
				// Only non-boss Mob instances are driven by maddening; other living entities keep
				// just the stacks.
				if (e instanceof Mob m && !(e instanceof WorldBossEntity))
					Frenzy.maddening(m, a.getFloat("rage_radius", 10.0F));
				level.m_8767_(gold, e.m_20185_(), e.m_20186_() + e.m_20206_(),
						e.m_20189_(), 10, 0.3, 0.3, 0.3, 0.0);
			}
			level.m_5594_(null, p.m_20183_(), SoundEvents.f_12363_, SoundSource.PLAYERS, 1.2F, 1.2F);
			return true;
		}
	}
}
