/*
 * Implements a player aspect with five slot abilities, passive damage hooks and a chat-driven
 * incantation. use() sends slots 0 to 4 to their ability methods. Slot 4 only records a prompt
 * deadline in PROMPTS; onChat then takes the player's next chat line and schedules incant on the
 * server thread. incant parses the line, charges essence, sets the cooldown, stores the result in
 * INCANTATIONS and starts the CHANT buff; tick holds the player until that buff ends, then calls
 * detonate. The static maps and sets are keyed by player UUID, shared by every bearer and cleared
 * per player in onLogout.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.AbilityFx;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.aspect.Transformations;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryDef;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * The class is registered on the event bus so that the static onChat handler receives server chat
 * events, while the instance methods are reached through AspectBehavior.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public class Eminence implements AspectBehavior {
	/**
	 * Memory ids granted once in tickSecond; the bodysuit id is compared against the chest item's
	 * memory id in suit, and the sword id is checked by Memories.isHeld in slimeSword.
	 */
	public static final ResourceLocation SLIME_SWORD = TalnoLix.id("slime_sword");
	public static final ResourceLocation SLIME_BODYSUIT = TalnoLix.id("slime_bodysuit");

	/** persisted bit flags: 1 sword granted, 2 bodysuit granted, 4 secret announced. */
	private static final String GRANTED = "shadowslave_eminence";
	/**
	 * Buff key for the mob character. It is ended by the first hit in onDealDamage, by expose and
	 * on logout; while it runs, tick keeps clearing mob aggro.
	 */
	private static final String MOB = "eminence_mob";
	/**
	 * Buff key for the stage state, which adds stage_bonus to outgoing damage and sheds violet
	 * particles every fifth tick.
	 */
	private static final String STAGE = "eminence_stage";
	/**
	 * Buff key for exposure, which blocks mobCharacter and removes the holding_back damage penalty
	 * for as long as it lasts.
	 */
	private static final String EXPOSED = "eminence_exposed";
	/**
	 * Buff key whose remaining time is the chant; tick detonates once it has run out.
	 */
	private static final String CHANT = "eminence_chant";
	/** entity tag marking summoned garden members. */
	private static final String MEMBER_TAG = "shadowslave.shadow_garden";

	/** leather dye for the garden members' armour. */
	private static final int SUIT_DYE = 0x17131F;
	private static final int LINES = 6;

	/**
	 * Member name suffixes in summon order. Index 0 gets a gold name and a different weapon, and
	 * garden clamps the count to this length so that SEVEN[i] stays in bounds.
	 */
	private static final String[] SEVEN = {"alpha", "beta", "gamma", "delta", "epsilon", "zeta", "eta"};

	/**
	 * Dust colours given as RGB fractions plus a particle scale; the violet one is shared by every
	 * visual in this class.
	 */
	private static final DustParticleOptions VIOLET = new DustParticleOptions(new Vector3f(0.6F, 0.25F, 1.0F), 1.4F);
	private static final DustParticleOptions SLIME = new DustParticleOptions(new Vector3f(0.08F, 0.06F, 0.12F), 1.2F);

	/** summoned garden members per owner. */
	private static final Map<UUID, List<UUID>> GARDEN = new HashMap<>();
	/** game time at which the bodysuit may harden again. */
	private static final Map<UUID, Long> HARDENED = new HashMap<>();
	/** players currently chanting the atomic incantation. */
	private static final Set<UUID> CHANTING = new HashSet<>();
	/** exposed players, told once the exposure ends. */
	private static final Set<UUID> SHOWN = new HashSet<>();
	/** game time at which an open incantation prompt lapses. */
	private static final Map<UUID, Long> PROMPTS = new ConcurrentHashMap<>();
	/** parsed incantations waiting for the chant to finish. */
	private static final Map<UUID, Incantation> INCANTATIONS = new HashMap<>();

	/**
	 * True only when the chest slot item resolves to the bodysuit memory id. This gates both the
	 * damage-tag immunity and the hardening in onTakeDamage.
	 */
	private static boolean suit(ServerPlayer sp) {
		return SLIME_BODYSUIT.equals(MemoryDef.memoryId(sp.m_6844_(EquipmentSlot.CHEST)));
	}

	/**
	 * While a chant is in progress, every slot is refused with a whisper. Otherwise the slot index
	 * picks the ability, and an unknown slot returns false. atomic also returns false, because
	 * incant sets the slot 4 cooldown itself once the words are spoken.
	 */
	@Override
	public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability a, AspectTuning tuning) {
		if (CHANTING.contains(sp.m_20148_())) {
			Spell.whisper(sp, "aspect.shadowslave.eminence.chanting");
			return false;
		}
		return switch (slot) {
			case 0 -> slimeSword(sp, a);
			case 1 -> mobCharacter(sp, a);
			case 2 -> garden(sp, data, a);
			case 3 -> entrance(sp, a);
			case 4 -> atomic(sp, a);
			default -> false;
		};
	}

	/**
	 * Runs the one-time grants each second, tracked as bits in the player's persisted tag, so
	 * every flag is retried until it sticks.
	 */
	@Override
	public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
		CompoundTag t = persisted(sp);
		int got = t.m_128451_(GRANTED);
		// Bit 4 unset means this is the first run for this player: the secret line and sound play
		// once, and the bit is set.
		if ((got & 4) == 0) {
			Spell.say(sp, "aspect.shadowslave.eminence.secret");
			sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12054_, SoundSource.PLAYERS, 1F, 0.7F);
			got |= 4;
		}
		// grant each memory once; an already owned one counts as granted
		if ((got & 1) == 0 && (Memories.grant(sp, SLIME_SWORD, true) || data.ownedMemory(SLIME_SWORD) != null)) got |= 1;
		if ((got & 2) == 0 && (Memories.grant(sp, SLIME_BODYSUIT, true) || data.ownedMemory(SLIME_BODYSUIT) != null)) got |= 2;
		// The flags are written back on every call, including the newly set bits.
		t.m_128405_(GRANTED, got);
		// SHOWN.remove returns true only once per exposure, so the "forgotten" whisper is sent a
		// single time after the EXPOSED buff has ended.
		if (!Buffs.active(sp, EXPOSED) && SHOWN.remove(sp.m_20148_()))
			Spell.whisper(sp, "aspect.shadowslave.eminence.forgotten");
	}

	@Override
	public float essenceRegenMultiplier(ServerPlayer sp, SoulData data, AspectTuning tuning) {
		// The flaw section sets the regen factor; without an entry it is 1.25.
		return tuning.flaw().getFloat("essence_regen", 1.25F);
	}

	@Override
	public boolean ignoresDamage(ServerPlayer sp, net.minecraft.world.damagesource.DamageSource source) {
		// Damage of the tagged type is ignored only while the bodysuit is worn; other sources pass
		// through to onTakeDamage.
		return source.m_269533_(DamageTypeTags.f_268549_) && suit(sp);
	}

	/** the bodysuit hardens against heavy hits, then waits out a cooldown. */
	@Override
	public float onTakeDamage(ServerPlayer sp, net.minecraft.world.damagesource.DamageSource source, float amount, AspectTuning tuning) {
		// Hardening needs all three conditions: the suit is worn, the hit is at least harden_min,
		// and the stored cooldown time has passed. For example, a 10-damage hit at game time 1000
		// becomes 5 and blocks further hardening until 1400, while a 3-damage hit never hardens.
		AspectTuning.Params f = tuning.flaw();
		long now = sp.m_284548_().m_46467_();
		// A player with no HARDENED entry defaults to 0, so the first qualifying hit always
		// hardens.
		if (suit(sp) && amount >= f.getFloat("harden_min", 4F) && now >= HARDENED.getOrDefault(sp.m_20148_(), 0L)) {
			HARDENED.put(sp.m_20148_(), now + f.getInt("harden_cooldown", 400));
			sp.m_284548_().m_8767_(SLIME, sp.m_20185_(), sp.m_20186_() + 1D, sp.m_20189_(), 20, 0.35D, 0.6D, 0.35D, 0D);
			sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12391_, SoundSource.PLAYERS, 1.2F, 0.6F);
			return amount * f.getFloat("harden", 0.5F);
		}
		return amount;
	}

	@Override
	public float onDealDamage(ServerPlayer sp, LivingEntity target, net.minecraft.world.damagesource.DamageSource source, float amount, AspectTuning tuning) {
		// The branches are checked in order and only one applies. With amount 10: the mob
		// character reveal gives 25, the stage bonus gives 13, and being watched while not exposed
		// gives 7.5.
		AspectTuning.Params f = tuning.flaw();
		if (Buffs.active(sp, MOB)) {
			// the first hit out of the mob character reveals the bearer
			Buffs.end(sp, MOB);
			reveal(sp, target, tuning.secondary());
			return amount * tuning.secondary().getFloat("reveal", 2.5F);
		}
		if (Buffs.active(sp, STAGE)) return amount * (1F + f.getFloat("stage_bonus", 0.3F));
		if (!Buffs.active(sp, EXPOSED) && witnessed(sp, f.getFloat("witness_radius", 16F)))
			return amount * f.getFloat("holding_back", 0.75F);
		return amount;
	}

	@Override
	public void onKill(ServerPlayer sp, SoulData data, LivingEntity killed, AspectTuning tuning) {
		// Only kills that Hellbreaker.mighty accepts trigger the boss line.
		if (Hellbreaker.mighty(killed)) speak(sp, "aspect.shadowslave.eminence.line.boss");
	}

	/** true if a non-party, non-spectator player stands within the radius. */
	private static boolean witnessed(ServerPlayer sp, float radius) {
		// The party list is built once with the same radius, and the distance test compares
		// against the squared radius, so no square root is taken per player.
		List<ServerPlayer> party = Ascended.party(sp, radius);
		for (ServerPlayer p : sp.m_284548_().m_6907_())
			if (p != sp && !p.m_5833_() && p.m_20280_(sp) <= radius * radius && !party.contains(p)) return true;
		return false;
	}

	/** ends the mob character, makes the bearer glow and draws nearby hostile mobs onto them. */
	private static void expose(ServerPlayer sp) {
		// The same tick count drives both the EXPOSED buff and the effect added below, so they
		// expire together.
		AspectTuning.Params f = flaw();
		Buffs.end(sp, MOB);
		int ticks = f.getInt("exposed_ticks", 200);
		Buffs.start(sp, EXPOSED, ticks);
		// Recording the player here lets tickSecond tell them once, after the exposure ends.
		SHOWN.add(sp.m_20148_());
		sp.m_7292_(new MobEffectInstance(MobEffects.f_19619_, ticks, 0, false, false, true));
		float r = f.getFloat("provoke_radius", 24F);
		// Only living Enemy mobs with no Allies owner are retargeted, so summoned allies,
		// including this player's own garden, are left alone.
		for (Mob m : sp.m_284548_().m_6443_(Mob.class, sp.m_20191_().m_82400_(r),
				mob -> mob.m_6084_() && mob instanceof Enemy && Allies.allyOf(mob) == null))
			m.m_6710_(sp);
	}

	private static void speak(ServerPlayer sp, String key) {
		speak(sp, Component.m_237115_(key));
	}

	/** sends the line to every player in the same level within speech range. */
	private static void speak(ServerPlayer sp, net.minecraft.network.chat.Component said) {
		float r = flaw().getFloat("speech_radius", 48F);
		net.minecraft.network.chat.Component line = Component.m_237110_("aspect.shadowslave.eminence.speech", sp.m_5446_(), said).m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC);
		for (ServerPlayer p : sp.m_284548_().m_6907_())
			if (p.m_20280_(sp) <= r * r) p.m_213846_(line);
	}

	private static void monologue(ServerPlayer sp) {
		// The random index 0 to 5 picks one of six line keys, line.0 through line.5.
		speak(sp, "aspect.shadowslave.eminence.line." + sp.m_217043_().m_188503_(6));
	}

	/** sneaking: a whip ring around the bearer; otherwise a line strike along the look direction. */
	private boolean slimeSword(ServerPlayer sp, AspectTuning.Ability a) {
		ServerLevel level = sp.m_284548_();
		boolean held = Memories.isHeld(sp, SLIME_SWORD);
		float damage = a.getFloat("damage", 8F) * (held ? a.getFloat("sword_bonus", 1.25F) : 1F);
		if (sp.m_6144_()) {
			float r = a.getFloat("whip_radius", 5F);
			Vec3 c = sp.m_20182_().m_82520_(0, 1, 0);
			// Enemies are gathered around the feet position but pushed away from the centre one
			// block up. Targets that Hellbreaker.mighty accepts take damage but are not moved.
			for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), r)) {
				Ascended.hit(sp, e, damage * a.getFloat("whip_damage", 0.75F));
				if (!Hellbreaker.mighty(e)) Ascended.push(e, c, 0.6D);
			}
			Ascended.ring(level, c, r, SLIME, 48);
			Ascended.ring(level, c, r * 0.6D, VIOLET, 24);
			level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.2F, 0.7F);
			level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12388_, SoundSource.PLAYERS, 1F, 1.4F);
			return true;
		}
		// Reach is 9 without the sword and 9 + 3 = 12 with it held.
		float range = a.getFloat("range", 9F) + (held ? a.getFloat("sword_reach", 3F) : 0F);
		double width = a.getFloat("width", 1.3F);
		Vec3 eye = sp.m_146892_();
		Vec3 look = sp.m_20154_();
		int hits = 0;
		// Candidates are gathered one block beyond the range and then filtered by the ray test
		// below.
		for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), range + 1)) {
			// project the target's centre onto the look ray and check its distance from it
			Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0).m_82546_(eye);
			// t is the target's projection along the look vector. Targets behind the eye (negative
			// t) or past the reach are skipped.
			double t = to.m_82526_(look);
			if (t < 0 || t > range) continue;
			// The perpendicular distance from the ray must be within width plus half the target's
			// width; with width 1.3 and a 0.6-wide target, the allowed distance is 1.6.
			if (to.m_82546_(look.m_82490_(t)).m_82553_() > width + e.m_20205_() / 2f) continue;
			Ascended.hit(sp, e, damage);
			if (!Hellbreaker.mighty(e)) e.m_20256_(e.m_20184_().m_82549_(look.m_82490_(a.getFloat("knockback", 0.5F))));
			// Hits stop after max_targets, taken in the order Ascended.enemies returns them; the
			// particle line and sounds still play in full.
			if (++hits >= a.getInt("max_targets", 8)) break;
		}
		Vec3 from = eye.m_82520_(0, -0.3D, 0);
		Ascended.line(level, from, from.m_82549_(look.m_82490_(range)), SLIME);
		Ascended.line(level, from, from.m_82549_(look.m_82490_(range)), VIOLET);
		level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.2F, 1.3F);
		level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12388_, SoundSource.PLAYERS, 1F, 1.6F);
		return true;
	}

	private boolean mobCharacter(ServerPlayer sp, AspectTuning.Ability a) {
		// The mob character cannot start while exposed, and a refusal returns false.
		if (Buffs.active(sp, EXPOSED)) {
			Spell.whisper(sp, "aspect.shadowslave.eminence.too_seen");
			return false;
		}
		Buffs.start(sp, MOB, a.getInt("duration", 1200));
		// Aggro is cleared at once here, and tick repeats the same clearing every fourth tick
		// while the buff lasts.
		loseTrack(sp, a.getFloat("radius", 32F));
		ServerLevel level = sp.m_284548_();
		level.m_8767_(ParticleTypes.f_123762_, sp.m_20185_(), sp.m_20186_() + 1D, sp.m_20189_(), 20, 0.3D, 0.6D, 0.3D, 0.01D);
		level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12503_, SoundSource.PLAYERS, 0.8F, 1F);
		Spell.whisper(sp, "aspect.shadowslave.eminence.mob");
		return true;
	}

	/** clears the target of nearby mobs hunting the bearer, except mighty ones. */
	private static void loseTrack(ServerPlayer sp, float radius) {
		// Only mobs whose current target is this player are cleared, and mighty ones keep hunting.
		for (Mob m : sp.m_284548_().m_6443_(Mob.class, sp.m_20191_().m_82400_(radius),
				mob -> mob.m_5448_() == sp && !Hellbreaker.mighty(mob)))
			m.m_6710_(null);
	}

	private static void reveal(ServerPlayer sp, LivingEntity target, AspectTuning.Ability a) {
		// The parameters come from the secondary ability (the caller passes tuning.secondary()),
		// so stage_ticks here defaults to 100, not the 160 used in entrance.
		Buffs.start(sp, STAGE, a.getInt("stage_ticks", 100));
		ServerLevel level = sp.m_284548_();
		level.m_8767_(VIOLET, sp.m_20185_(), sp.m_20186_() + 1D, sp.m_20189_(), 60, 0.5D, 0.9D, 0.5D, 0.02D);
		level.m_8767_(SLIME, sp.m_20185_(), sp.m_20186_() + 1D, sp.m_20189_(), 30, 0.4D, 0.8D, 0.4D, 0D);
		level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12052_, SoundSource.PLAYERS, 1.2F, 0.6F);
		AbilityFx.event(sp, Aspects.EMINENCE, "reveal");
		Spell.whisper(sp, "aspect.shadowslave.eminence.reveal");
		// A struck player is also told who revealed themselves; other targets get nothing.
		if (target instanceof ServerPlayer victim)
			Spell.whisper(victim, "aspect.shadowslave.eminence.reveal_you", sp.m_5446_());
		monologue(sp);
	}

	/** replaces the previous garden with a circle of members whose count grows with rank. */
	private boolean garden(ServerPlayer sp, SoulData data, AspectTuning.Ability a) {
		ServerLevel level = sp.m_284548_();
		// Any previous garden is removed first, so each bearer has at most one set of members.
		dismiss(sp);
		Rank rank = data.getRank();
		// Rank picks the count: 7 at SUPREME or above, 4 at TRANSCENDENT or above, otherwise 2,
		// all from tuning.
		int count = rank.atLeast(Rank.SUPREME) ? a.getInt("supreme_count", 7)
				: rank.atLeast(Rank.TRANSCENDENT) ? a.getInt("transcendent_count", 4) : a.getInt("count", 2);
		// The count is clamped to 1 through 7, which keeps SEVEN[i] valid even if tuning asks for
		// more.
		count = Math.max(1, Math.min(count, SEVEN.length));
		int ticks = a.getInt("member_ticks", 800);
		List<UUID> called = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// Members are spaced evenly on a 2.5-block circle, starting from the bearer's yaw.
			// With a count of 4, the offsets are 0, 90, 180 and 270 degrees, and member 0 lands at
			// the yaw angle itself.
			double angle = Math.toRadians(sp.m_146908_()) + 2 * Math.PI * i / count;
			Vec3 at = sp.m_20182_().m_82520_(-Math.sin(angle) * 2.5D, 0, Math.cos(angle) * 2.5D);
			Mob m = member(sp, i, at, ticks, a);
			// Failed spawns are skipped, so GARDEN holds only real members, and the whisper
			// reports the number actually spawned.
			if (m != null) called.add(m.m_20148_());
		}
		GARDEN.put(sp.m_20148_(), called);
		level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.2F, 0.6F);
		level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12049_, SoundSource.PLAYERS, 1F, 0.8F);
		Spell.whisper(sp, "aspect.shadowslave.eminence.garden", called.size());
		speak(sp, "aspect.shadowslave.eminence.line.garden");
		// Calling the garden ends any mob character and exposes the bearer.
		expose(sp);
		return true;
	}

	/** spawns one dyed, named zombie ally; falls back to the bearer's position if the spot is blocked. */
	private static Mob member(ServerPlayer sp, int i, Vec3 at, int ticks, AspectTuning.Ability a) {
		ServerLevel level = sp.m_284548_();
		Zombie zombie = EntityType.f_20501_.m_20615_(level);
		// A null return lets garden skip this member without failing the others.
		if (zombie == null) return null;
		zombie.m_6863_(false);
		zombie.m_21553_(false);
		zombie.m_20225_(true);
		zombie.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, sp.m_146908_(), 0);
		// If the circle spot is not free, the member is placed at the bearer's position, facing
		// the same way.
		if (!level.m_45786_(zombie)) zombie.m_7678_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), sp.m_146908_(), 0);
		zombie.m_8061_(EquipmentSlot.HEAD, dyed(Items.f_42407_));
		zombie.m_8061_(EquipmentSlot.CHEST, dyed(Items.f_42408_));
		zombie.m_8061_(EquipmentSlot.LEGS, dyed(Items.f_42462_));
		zombie.m_8061_(EquipmentSlot.FEET, dyed(Items.f_42463_));
		// Member 0 gets a different main-hand item from the rest.
		zombie.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(i == 0 ? Items.f_42393_ : Items.f_42383_));
		for (EquipmentSlot s : EquipmentSlot.values()) zombie.m_21409_(s, 0F);
		Ascended.setBase(zombie, Attributes.f_22276_, a.getFloat("member_health", 30F));
		Ascended.setBase(zombie, Attributes.f_22281_, a.getFloat("member_damage", 5F));
		Ascended.setBase(zombie, Attributes.f_22279_, a.getFloat("member_speed", 0.3F));
		// Health is set after the attribute bases, so the member starts at the member_health
		// maximum.
		zombie.m_21153_(zombie.m_21233_());
		Component name = Component.m_237115_("aspect.shadowslave.eminence.seven." + SEVEN[i]);
		zombie.m_6593_(Component.m_237110_("aspect.shadowslave.eminence.member", name).m_130940_(i == 0 ? ChatFormatting.GOLD : ChatFormatting.DARK_PURPLE));
		zombie.m_7292_(new MobEffectInstance(MobEffects.f_19607_, ticks, 0, false, false));
		Allies.summon(zombie, sp, ticks);
		// The tag is what dismiss checks, so only entities carrying it are removed under a stored
		// UUID.
		zombie.m_20049_(MEMBER_TAG);
		level.m_7967_(zombie);
		level.m_8767_(VIOLET, zombie.m_20185_(), zombie.m_20186_() + 1D, zombie.m_20189_(), 24, 0.3D, 0.8D, 0.3D, 0D);
		level.m_8767_(ParticleTypes.f_123755_, zombie.m_20185_(), zombie.m_20186_() + 0.5D, zombie.m_20189_(), 10, 0.3D, 0.4D, 0.3D, 0.01D);
		return zombie;
	}

	private static ItemStack dyed(net.minecraft.world.item.Item item) {
		ItemStack stack = new ItemStack(item);
		// The colour is written into the stack's display compound, which is created if absent.
		stack.m_41698_("display").m_128405_("color", SUIT_DYE);
		return stack;
	}

	/** removes the bearer's current garden members from every level. */
	private static void dismiss(ServerPlayer sp) {
		// Removing the entry first means a repeated call does nothing. Every level is searched
		// because the members may have left the bearer's level.
		List<UUID> old = GARDEN.remove(sp.m_20148_());
		if (old == null) return;
		for (UUID id : old)
			for (ServerLevel level : sp.f_8924_.m_129785_())
				if (level.m_8791_(id) instanceof Mob m && m.m_19880_().contains(MEMBER_TAG)) {
					level.m_8767_(ParticleTypes.f_123755_, m.m_20185_(), m.m_20186_() + 1D, m.m_20189_(), 12, 0.3D, 0.6D, 0.3D, 0.01D);
					m.m_146870_();
				}
	}

	/** teleports beside the looked-at target (or toward the looked-at block), then strikes and dazes enemies around the landing spot. */
	private boolean entrance(ServerPlayer sp, AspectTuning.Ability a) {
		ServerLevel level = sp.m_284548_();
		// The target is found first; without one, the looked-at block or the full range along the
		// look direction sets the destination.
		float range = a.getFloat("range", 32F);
		Vec3 look = sp.m_20154_();
		LivingEntity target = Targeting.lookTarget(sp, range);
		Vec3 dest;
		if (target != null) {
			// land on the near side of the target, just outside its hitbox
			Vec3 flat = new Vec3(sp.m_20185_() - target.m_20185_(), 0, sp.m_20189_() - target.m_20189_());
			// When the target stands almost exactly on the bearer, the flattened look direction,
			// reversed, is used, since a zero vector cannot be normalised.
			if (flat.m_82556_() < 1.0E-4D) flat = new Vec3(-look.f_82479_, 0, -look.f_82481_);
			// The landing point lies on the bearer's side of the target, half its width plus 1.2
			// from its centre; for a 0.6-wide target, that is 1.5 blocks.
			dest = target.m_20182_().m_82549_(flat.m_82541_().m_82490_(target.m_20205_() / 2f + 1.2D));
		} else {
			BlockHitResult hit = Targeting.lookBlock(sp, range, ClipContext.Fluid.NONE);
			// On a block hit the point moves back one unit along the look vector from the hit
			// location; on a miss it is the full range ahead.
			dest = hit != null && hit.m_6662_() != HitResult.Type.MISS
					? hit.m_82450_().m_82546_(look.m_82490_(1D))
					: sp.m_20182_().m_82549_(look.m_82490_(range));
		}
		Vec3 feet = freeSpot(sp, dest);
		level.m_8767_(ParticleTypes.f_123755_, sp.m_20185_(), sp.m_20186_() + 1D, sp.m_20189_(), 30, 0.4D, 0.8D, 0.4D, 0.02D);
		level.m_8767_(VIOLET, sp.m_20185_(), sp.m_20186_() + 1D, sp.m_20189_(), 30, 0.4D, 0.8D, 0.4D, 0D);
		// When freeSpot finds no fit, there is no teleport, but the strike, effects and exposure
		// still happen at the current position.
		if (feet != null) {
			float yaw = sp.m_146908_(), pitch = sp.m_146909_();
			if (target != null) {
				// atan2 gives the angle to the target in the x–z plane, and subtracting 90 turns
				// it into a yaw that faces the target; pitch is levelled.
				yaw = (float) Math.toDegrees(Math.atan2(target.m_20189_() - feet.f_82481_, target.m_20185_() - feet.f_82479_)) - 90F;
				pitch = 0F;
			}
			sp.m_8999_(level, feet.f_82479_, feet.f_82480_, feet.f_82481_, yaw, pitch);
		}
		// The centre is read after the teleport, so the strike lands around the new position.
		Vec3 c = sp.m_20182_().m_82520_(0, 1, 0);
		int awe = a.getInt("awe_ticks", 80);
		for (LivingEntity e : Ascended.enemies(sp, c, a.getFloat("radius", 8F))) {
			Ascended.hit(sp, e, a.getFloat("damage", 10F));
			// All three effects share awe_ticks, so they wear off together.
			e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, awe, 2), sp);
			e.m_147207_(new MobEffectInstance(MobEffects.f_19613_, awe, 0), sp);
			e.m_147207_(new MobEffectInstance(MobEffects.f_19619_, awe, 0), sp);
			if (!Hellbreaker.mighty(e)) Ascended.push(e, c, 0.6D);
		}
		Ascended.ring(level, c, a.getFloat("radius", 8F), VIOLET, 60);
		Ascended.ring(level, c, a.getFloat("radius", 8F) * 0.5D, SLIME, 30);
		level.m_8767_(ParticleTypes.f_123755_, c.f_82479_, c.f_82480_, c.f_82481_, 40, 0.6D, 0.8D, 0.6D, 0.05D);
		level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.2F, 0.5F);
		level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11700_, SoundSource.PLAYERS, 1F, 0.7F);
		// This stage buff uses the entrance ability's stage_ticks (default 160) and is followed by
		// exposure, unlike reveal.
		Buffs.start(sp, STAGE, a.getInt("stage_ticks", 160));
		monologue(sp);
		expose(sp);
		return true;
	}

	/** the first of a few vertical offsets around dest where the bearer's box fits, or null. */
	private static Vec3 freeSpot(ServerPlayer sp, Vec3 dest) {
		ServerLevel level = sp.m_284548_();
		AABB box = sp.m_20191_();
		// Offsets are tried nearest-first, alternating down and up, and the first one where the
		// box collides with nothing wins.
		for (double dy : new double[] {0, -0.5D, 0.5D, -1D, 1D, -1.6D, 1.5D}) {
			Vec3 at = dest.m_82520_(0, dy, 0);
			// The box is shifted by the offset from the current position to the candidate, so the
			// candidate is a feet position.
			if (level.m_45756_(sp, box.m_82383_(at.m_82546_(sp.m_20182_())))) return at;
		}
		return null;
	}

	/** what the atomic incantation does, chosen by the words spoken. */
	enum Mode {
		DESTROY("destroy", "annihilate", "atomic"),
		HEAL("heal", "healing", "recovery", "recover", "mend", "restore", "cure", "save"),
		PURGE("purge", "cleanse", "purify", "banish", "judgment", "judgement"),
		OVERLOAD("overload", "overdrive", "unleash", "unlimited", "limitless");
		final Set<String> words;

		Mode(String... words) {this.words = Set.of(words);}
		String key(){return name().toLowerCase(Locale.ROOT);}
	}

	/**
	 * Any cancel token makes parse return null. This includes "never", so a sentence containing
	 * that word cancels.
	 */
	private static final Set<String> CANCEL_WORDS = Set.of("cancel", "nevermind", "abort", "never");
	private static final Set<String> SMALL_WORDS = Set.of("small", "tiny", "little", "close", "narrow", "focus", "focused");
	private static final Set<String> WIDE_WORDS = Set.of("wide", "vast", "big", "large", "huge", "great");
	private static final Set<String> MAX_WORDS = Set.of("max", "maximum", "everything", "all", "world");
	/**
	 * Matches the first run of digits anywhere in the text, even inside a word such as "alpha7".
	 */
	private static final Pattern NUMBER = Pattern.compile("\\d+");

	/**
	 * The radius is already clamped by parse; detonate builds a default value when none is stored.
	 */
	private record Incantation(float radius, Mode mode){}

	/** opens a chat prompt for the incantation; the cooldown is applied once it is spoken. */
	private boolean atomic(ServerPlayer sp, AspectTuning.Ability a) {
		int window = a.getInt("prompt_ticks", 300);
		// The deadline is absolute game time, which tick compares against to lapse the prompt; the
		// window is shown in seconds as window / 20.
		PROMPTS.put(sp.m_20148_(), sp.m_284548_().m_46467_() + window);
		Spell.say(sp, "aspect.shadowslave.eminence.prompt", (int) a.getFloat("radius", 16F), (int) a.getFloat("min_radius", 4F), (int) a.getFloat("max_radius", 32F), window / 20);
		MutableComponent options = Component.m_237115_("aspect.shadowslave.eminence.prompt_try").m_130940_(ChatFormatting.GRAY);
		// Each option is a clickable suggestion that only fills the chat box; the text still has
		// to be sent to count.
		for (String option : new String[] {"I am atomic", "16 destroy", "8 heal", "24 purge", "max overload", "cancel"})
			options.m_7220_(Component.m_237113_(" [" + option + "]").m_130938_(style -> style.m_131140_(ChatFormatting.LIGHT_PURPLE)
					.m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, option))
					.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237115_("aspect.shadowslave.eminence.prompt_click")))));
		sp.m_213846_(options);
		sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11737_, SoundSource.PLAYERS, 1F, 0.6F);
		return false;
	}

	/** while a prompt is open, the player's next chat line is taken as the incantation and not broadcast. */
	@net.minecraftforge.eventbus.api.SubscribeEvent
	public static void onChat(net.minecraftforge.event.ServerChatEvent event) {
		ServerPlayer sp = event.getPlayer();
		// PROMPTS is a concurrent map because this check runs in the chat event, while tick and
		// incant change it on the server thread.
		if (sp != null && PROMPTS.containsKey(sp.m_20148_())) {
			// Cancelling keeps the incantation out of chat, and incant is scheduled through the
			// server executor so that it runs with the other game logic.
			event.setCanceled(true);
			String words = event.getRawText();
			sp.f_8924_.execute(() -> incant(sp, words));
		}
	}

	static void incant(ServerPlayer sp, String words) {
		// The prompt is removed before any check, so one chat line uses it up even if the player
		// is dead or already chanting.
		if (PROMPTS.remove(sp.m_20148_()) == null || !sp.m_6084_() || CHANTING.contains(sp.m_20148_())) return;
		SoulData data = SoulDataHelper.get(sp).orElse(null);
		// The player must still hold this aspect when the words arrive, and the fifth ability's
		// parameters drive everything after.
		if (data == null || !Aspects.EMINENCE.equals(data.getAspect())) return;
		AspectTuning.Ability a = AspectTuningLoader.get(Aspects.EMINENCE).fifth();
		Incantation inc = parse(words, a);
		if (inc == null) {
			Spell.whisper(sp, "aspect.shadowslave.eminence.prompt_cancel");
			return;
		}
		// cost scales with the chosen radius (clamped to half/double) and the mode
		float cost = a.getFloat("essence", 150F) * Math.max(0.5F, Math.min(2F, inc.radius() / a.getFloat("radius", 16F)))
				* a.getFloat(inc.mode().key() + "_cost", inc.mode() == Mode.HEAL ? 0.75F : inc.mode() == Mode.OVERLOAD ? 1.25F : 1F);
		if (data.getEssence() < cost) {
			Spell.whisper(sp, "aspect.shadowslave.eminence.prompt_essence", (int) Math.ceil(cost), (int) data.getEssence());
			return;
		}
		data.setEssence(data.getEssence() - cost);
		// The cooldown is scaled by Transformations.cooldownScale and rounded, but never below 1.
		data.setCooldown(4, Math.max(1, Math.round(a.getInt("real_cooldown", 3600) * Transformations.cooldownScale(sp))));
		INCANTATIONS.put(sp.m_20148_(), inc);
		int chant = a.getInt("chant_ticks", 60);
		AbilityFx.event(sp, Aspects.EMINENCE, "atomic_chant");
		Buffs.start(sp, CHANT, chant);
		// CHANTING is the flag that use() and tick check; the CHANT buff measures how long it
		// lasts.
		CHANTING.add(sp.m_20148_());
		// The effect runs 5 ticks past the chant, so it covers the whole chant.
		sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, chant + 5, 6, false, false, false));
		ServerLevel level = sp.m_284548_();
		level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 2F, 0.5F);
		level.m_5594_(null, sp.m_20183_(), SoundEvents.f_215772_, SoundSource.PLAYERS, 1.5F, 0.6F);
		// The title stays 10 ticks longer than the chant, between 5-tick fades.
		sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, chant + 10, 5));
		sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237115_("aspect.shadowslave.eminence.atomic_chant").m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD)));
		sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237110_("aspect.shadowslave.eminence.atomic_sub",
				Component.m_237115_("aspect.shadowslave.eminence.mode." + inc.mode().key()), (int) inc.radius()).m_130940_(ChatFormatting.GRAY)));
		// the spoken words are repeated aloud, capped in length
		String said = words.strip();
		// Only the first 120 characters of the trimmed text are repeated.
		if (said.length() > 120) said = said.substring(0, 120);
		speak(sp, Component.m_237113_(said));
		expose(sp);
	}

	/** null on a cancel word; otherwise the first number, else a size word, picks the radius (clamped), and a mode word picks the mode. */
	static Incantation parse(String words, AspectTuning.Params a) {
		// Tokens are lowercase runs of letters and digits, so punctuation and spaces split words
		// and repeated words collapse into one token.
		String lower = words.toLowerCase(Locale.ROOT);
		Set<String> tokens = new HashSet<>(List.of(lower.split("[^a-z0-9]+")));
		if (tokens.stream().anyMatch(CANCEL_WORDS::contains)) return null;
		float min = a.getFloat("min_radius", 4F), max = a.getFloat("max_radius", 32F);
		float r = a.getFloat("radius", 16F);
		Matcher m = NUMBER.matcher(lower);
		if (m.find()) {
			try {r = Float.parseFloat(m.group());} catch (NumberFormatException nfe) {r = max;}
		} else if (tokens.stream().anyMatch(MAX_WORDS::contains)) r = max;
		else if (tokens.stream().anyMatch(WIDE_WORDS::contains)) r = a.getFloat("wide_radius", 24F);
		else if (tokens.stream().anyMatch(SMALL_WORDS::contains)) r = a.getFloat("small_radius", 8F);
		// Every choice is clamped here, so "2" becomes the minimum of 4.
		r = Math.max(min, Math.min(max, r));
		Mode mode = Mode.DESTROY;
		// Mode priority is HEAL, then PURGE, then OVERLOAD; text with none of their words,
		// including "destroy", stays DESTROY.
		for (Mode candidate : new Mode[] {Mode.HEAL, Mode.PURGE, Mode.OVERLOAD})
			if (tokens.stream().anyMatch(candidate.words::contains)) {mode = candidate; break;}
		return new Incantation(r, mode);
	}

	/** releases the chanted incantation: damage falling off with distance (none when healing), party restored, and a spent debuff on the bearer. */
	private static void detonate(ServerPlayer sp, AspectTuning.Ability a) {
		Incantation inc = INCANTATIONS.remove(sp.m_20148_());
		AbilityFx.event(sp, Aspects.EMINENCE, "atomic_blast");
		// With no stored incantation, it falls back to the default radius and DESTROY.
		if (inc == null) inc = new Incantation(a.getFloat("radius", 16F), Mode.DESTROY);
		Mode mode = inc.mode();
		ServerLevel level = sp.m_284548_();
		Vec3 c = sp.m_20182_().m_82520_(0, 1, 0);
		float r = inc.radius();
		float factor = switch (mode) {
			case HEAL -> 0F;
			case PURGE -> a.getFloat("purge_damage", 0.5F);
			case OVERLOAD -> a.getFloat("overload_damage", 1.5F);
			default -> 1F;
		};
		// Damage falls off linearly from max at the centre to min at the edge. For r = 16 and d =
		// 8, 45 − 30 × 0.5 = 30; at d ≥ r it is 15. Purge halves both ends.
		float max = a.getFloat("damage", 45F) * factor, min = a.getFloat("min_damage", 15F) * factor;
		// Heal mode has a factor of 0, so the enemy loop is skipped entirely rather than dealing
		// zero damage.
		if (mode != Mode.HEAL) {
			int purge = a.getInt("purge_ticks", 200);
			for (LivingEntity e : Ascended.enemies(sp, c, r)) {
				double d = Math.sqrt(e.m_20238_(c));
				Ascended.hit(sp, e, (float) (max - (max - min) * Math.min(1, d / r)));
				if (!Hellbreaker.mighty(e)) Ascended.push(e, c, a.getFloat("push", 1.6F));
				if (mode == Mode.PURGE) {
					// The effects are copied before removal so that the loop does not iterate over
					// the collection being changed; purged enemies lose only the effects this test
					// selects.
					for (MobEffectInstance inst : new ArrayList<>(e.m_21220_()))
						if (inst.m_19544_().m_19486_()) e.m_21195_(inst.m_19544_());
					e.m_147207_(new MobEffectInstance(MobEffects.f_19613_, purge, 0), sp);
					e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, purge, 1), sp);
				}
			}
		}
		// party members are fully healed and cleansed; the bearer only in heal mode
		for (ServerPlayer p : Ascended.party(sp, r)) {
			// Outside heal mode the bearer is left out, so only other party members are restored.
			if (p == sp && mode != Mode.HEAL) continue;
			p.m_5634_(p.m_21233_());
			for (MobEffectInstance inst : new ArrayList<>(p.m_21220_()))
				if (!inst.m_19544_().m_19486_()) p.m_21195_(inst.m_19544_());
			if (mode == Mode.HEAL) p.m_147207_(new MobEffectInstance(MobEffects.f_19605_, a.getInt("heal_regen_ticks", 200), 1), sp);
			level.m_8767_(VIOLET, p.m_20185_(), p.m_20186_() + 1D, p.m_20189_(), 30, 0.3D, 0.6D, 0.3D, 0D);
			if (mode == Mode.HEAL)
				level.m_8767_(ParticleTypes.f_123750_, p.m_20185_(), p.m_20186_() + 1.5D, p.m_20189_(), 6, 0.4D, 0.4D, 0.4D, 0D);
		}
		// In heal mode the bearer is healed even when Ascended.party does not list them.
		if (mode == Mode.HEAL && Ascended.party(sp, r).stream().noneMatch(p -> p == sp))
			sp.m_5634_(sp.m_21233_());
		if (mode != Mode.HEAL)
			level.m_8767_(ParticleTypes.f_123812_, c.f_82479_, c.f_82480_, c.f_82481_, 3, 1.5D, 1D, 1.5D, 0D);
		level.m_8767_(VIOLET, c.f_82479_, c.f_82480_, c.f_82481_, 400, r / 3, r / 4, r / 3, 0.1D);
		level.m_8767_(ParticleTypes.f_123810_, c.f_82479_, c.f_82480_, c.f_82481_, 200, 0.5D, 0.5D, 0.5D, 0.05D * r);
		// Rings sit at a third, two thirds and the full radius, and the particle count grows with
		// size; r = 16 gives 41, 62 and 84.
		for (double frac : new double[] {0.33D, 0.66D, 1D})
			Ascended.ring(level, c, r * frac, VIOLET, (int) (4D * r * frac) + 20);
		if (mode != Mode.HEAL) {
			level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 4F, 0.6F);
			level.m_5594_(null, sp.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 3F, 0.7F);
		} else {
			level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 3F, 0.8F);
		}
		level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 2F, 0.5F);
		sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(0, 40, 15));
		sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237115_("aspect.shadowslave.eminence.atomic").m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)));
		sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237115_("aspect.shadowslave.eminence.mode." + mode.key()).m_130940_(ChatFormatting.GRAY)));
		speak(sp, "aspect.shadowslave.eminence.line.atomic");
		int spent = a.getInt("spent_ticks", 100);
		// Overload lasts three times longer by default (300 ticks) and takes 30% of max health,
		// but leaves at least 1.
		if (mode == Mode.OVERLOAD) {
			spent *= a.getInt("overload_spent", 3);
			sp.m_21153_(Math.max(1, sp.m_21223_() - sp.m_21233_() * a.getFloat("overload_self", 0.3F)));
		}
		sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, spent, 0));
		sp.m_7292_(new MobEffectInstance(MobEffects.f_19613_, spent, 0));
	}

	@Override
	public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
		// Aggro is cleared every fourth tick of the player's tick counter while the mob character
		// lasts, using the secondary radius.
		if (Buffs.active(sp, MOB) && sp.f_19797_ % 4 == 0) loseTrack(sp, tuning.secondary().getFloat("radius", 32F));
		if (Buffs.active(sp, STAGE) && sp.f_19797_ % 5 == 0)
			sp.m_284548_().m_8767_(VIOLET, sp.m_20185_(), sp.m_20186_() + 0.2D, sp.m_20189_(), 3, 0.3D, 0.1D, 0.3D, 0D);
		Long open = PROMPTS.get(sp.m_20148_());
		// The remove check means only one path, this lapse or incant, ends the prompt, so the
		// lapse whisper is not sent after a spoken incantation.
		if (open != null && sp.m_284548_().m_46467_() > open && PROMPTS.remove(sp.m_20148_()) != null)
			Spell.whisper(sp, "aspect.shadowslave.eminence.prompt_lapsed");
		if (!CHANTING.contains(sp.m_20148_())) return;
		ServerLevel level = sp.m_284548_();
		if (Buffs.active(sp, CHANT)) {
			// hold the bearer in place while chanting, still letting them fall
			Vec3 v = sp.m_20184_();
			// Horizontal motion is zeroed and only downward vertical speed is kept, so the bearer
			// cannot move or rise but can still fall.
			sp.m_20334_(0, Math.min(v.f_82480_, 0), 0);
			sp.f_19864_ = true;
			if (sp.f_19797_ % 2 == 0) {
				// The ring shrinks as the buff runs down: a remaining value of 60 gives radius
				// 6.5, and 0 gives 0.5.
				double r = 0.5D + Buffs.remaining(sp, CHANT) * 0.1D;
				Ascended.ring(level, sp.m_20182_().m_82520_(0, 1, 0), r, VIOLET, 20);
				level.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 1D, sp.m_20189_(), 4, 0.3D, 0.5D, 0.3D, 0.02D);
			}
			return;
		}
		// Once the buff has ended, the chant flag is cleared before anything else, so a failed
		// detonation cannot leave the player locked out of use().
		CHANTING.remove(sp.m_20148_());
		// A dead player, or one whose tick counter is not above chant_ticks, loses the stored
		// incantation instead of detonating; both checks use the fifth ability's chant_ticks.
		if (!sp.m_6084_() || sp.f_19797_ <= tuning.fifth().getInt("chant_ticks", 60))
			INCANTATIONS.remove(sp.m_20148_());
		if (sp.m_6084_() && sp.f_19797_ > tuning.fifth().getInt("chant_ticks", 60))
			detonate(sp, tuning.fifth());
	}

	@Override
	public void onLogout(ServerPlayer sp) {
		// The slowing effect is removed only if the player was chanting; the remaining per-player
		// maps, the garden and all four buffs are then cleared.
		if (CHANTING.remove(sp.m_20148_())) sp.m_21195_(MobEffects.f_19597_);
		SHOWN.remove(sp.m_20148_());
		PROMPTS.remove(sp.m_20148_());
		INCANTATIONS.remove(sp.m_20148_());
		HARDENED.remove(sp.m_20148_());
		dismiss(sp);
		Buffs.end(sp, MOB);
		Buffs.end(sp, STAGE);
		Buffs.end(sp, EXPOSED);
		Buffs.end(sp, CHANT);
	}

	private static AspectTuning.Params flaw() {
		// Tuning is looked up on each call, because the static helpers have no tuning argument
		// passed in.
		return AspectTuningLoader.get(Aspects.EMINENCE).flaw();
	}

	private static CompoundTag persisted(ServerPlayer sp) {
		// The "PlayerPersisted" sub-compound is created on first use, and the GRANTED flags are
		// stored inside it.
		CompoundTag root = sp.getPersistentData();
		if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
		return root.m_128469_("PlayerPersisted");
	}
}
