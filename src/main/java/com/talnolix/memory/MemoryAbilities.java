/*
 * Turns memory items into combat effects through three Forge event handlers. Each handler reads
 * the stack's ability and power through held, rolls the ability's chance where it has one, and
 * multiplies scale by the ability's own power into one strength value s that sizes durations,
 * damage and caps. onHurt covers hits from a melee weapon or a bow or crossbow, onShieldBlock
 * covers the dusk parry, and onUse covers the right-click abilities with their item cooldown. The
 * shared applying flag stops damage dealt by these handlers from starting another round of
 * effects.
 */
package com.talnolix.memory;

import com.talnolix.aspect.Allies;
import com.talnolix.aspect.Targeting;
import com.talnolix.aspect.behavior.Twinbound;
import com.talnolix.registry.ModEffects;
import com.talnolix.spell.Spell;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Applies the abilities of memory items: on-hit effects of memory weapons, the
 * dusk shield parry and the right-click abilities with their cooldowns.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MemoryAbilities {

	/**
	 * Set to true while a handler deals its own damage. It is checked on entry to onHurt and
	 * onShieldBlock, so damage from cleave, chain or starlight, or a reflected parry, doesn't
	 * start a second round of effects. Each place that sets it clears it again in a finally block.
	 */
	private static boolean applying = false;

	private MemoryAbilities() {
	}

	/**
	 * Pairs a memory's ability definition with the power scale worked out from the stack's tier
	 * and level.
	 */
	private record Held(MemoryDef.Ability ability, double scale) {
	}

	/** The ability and power scale of a memory stack, or null. */
	private static @Nullable Held held(ItemStack s) {
		// Returns null, meaning no ability, for a stack with no memory id, an id with no loaded
		// definition, or a definition without an ability.
		ResourceLocation id = MemoryDef.memoryId(s);
		if (id == null)
			return null;
		MemoryDef def = MemoryLoader.get(id);
		if (def == null || def.ability() == null)
			return null;
		return new Held(def.ability(), MemoryEntry.power(MemoryDef.tier(s), MemoryDef.level(s)));
	}

	// ---- on-hit: effects fired when the player's memory weapon lands ----

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onHurt(LivingHurtEvent event) {
		// Handlers at LOW priority run after the normal-priority listeners. Checking applying
		// first keeps damage dealt from inside this handler from running it again.
		if (applying || !(event.getSource().m_7639_() instanceof ServerPlayer sp))
			return;
		LivingEntity target = event.getEntity();
		// Never apply on-hit effects to an ally.
		if (!Allies.isValidTarget(sp, target))
			return;
		// Arrows use a memory bow/crossbow in either hand; direct hits use the main hand.
		ItemStack weapon;
		// For an arrow the weapon that hurt the target isn't in the event, so the first memory bow
		// or crossbow the player holds is used in its place.
		if (event.getSource().m_7640_() instanceof AbstractArrow) {
			weapon = rangedWeapon(sp);
		} else if (event.getSource().m_7640_() == sp) {
			weapon = sp.m_21205_(); // direct melee hit
		} else {
			return; // neither a direct nor an arrow hit -- leave it alone
		}
		Held h = held(weapon);
		if (h == null)
			return;
		MemoryDef.Ability a = h.ability();
		// The roll is a float from 0 up to 1, so a chance of 0.25 fires on about a quarter of
		// hits, and a chance of 1 or more always fires.
		if (sp.m_217043_().m_188501_() > a.chance())
			return;
		// Example: a stack scale of 1.2 and an ability power of 1.5 give s = 1.8, which most cases
		// below use as a multiplier.
		double s = h.scale() * a.power();

		ServerLevel level = sp.m_284548_();
		applying = true;
		try {
			switch (a.type()) {
			// The duration is 60 ticks per unit of s, so s = 1.5 gives 90 ticks. The amplifier
			// goes up by one only once s reaches 2.1.
			case "bleed" -> target.m_147207_(new MobEffectInstance(ModEffects.BLEEDING.get(), (int) (60 * s),
					s >= 2.1 ? 1 : 0), sp);
			case "frostbite" -> {
				target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, (int) (50 * s), s >= 2.1 ? 2 : 1), sp);
				// Adds 40 ticks to the target's frozen time, capped at the game's freeze threshold
				// plus 40 * s ticks.
				target.m_146917_(Math.min(target.m_146891_() + 40, target.m_146888_() + (int) (40 * s)));
				level.m_8767_(ParticleTypes.f_175821_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
						10, 0.3, 0.4, 0.3, 0.02);
			}
			case "stagger" -> {
				target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, (int) (40 * s), 1), sp);
				target.m_147207_(new MobEffectInstance(MobEffects.f_19613_, (int) (40 * s), 0), sp);
			}
			case "lifesteal" -> {
				// The heal is a share of this hit's damage, 10% per unit of s and at most 40%. A
				// 10-damage hit at s = 2 heals 2.
				float heal = (float) (event.getAmount() * Math.min(0.4, 0.1 * s));
				sp.m_5634_(heal);
				level.m_8767_(ParticleTypes.f_123798_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 4,
						0.2, 0.3, 0.2, 0.1);
			}
			case "impale" -> {
				// Bonus damage is a quarter of the target's armor value times s, capped at 8.
				// Armor 20 at s = 1 adds 5.
				float extra = (float) Math.min(8.0, target.m_21230_() * 0.25 * s);
				event.setAmount(event.getAmount() + extra);
			}
			case "backstab" -> {
				Vec3 facing = Vec3.m_82498_(0, target.m_146908_());
				Vec3 toAttacker = sp.m_20182_().m_82546_(target.m_20182_()).m_82541_();
				// Only the horizontal direction toward the attacker is compared with the target's
				// facing. A dot product below -0.3 means the attacker stands roughly behind the
				// target, and only then is the damage multiplied, by up to 2.5 times.
				if (facing.m_82526_(new Vec3(toAttacker.f_82479_, 0, toAttacker.f_82481_).m_82541_()) < -0.3) {
					event.setAmount((float) (event.getAmount() * Math.min(2.5, 1.0 + 0.35 * s)));
					level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + 1.0,
							target.m_20189_(), 12, 0.3, 0.3, 0.3, 0.2);
				}
			}
			case "cleave" -> {
				// Each other foe takes 35% of the hit per unit of s, capped at the full hit.
				float part = (float) (event.getAmount() * Math.min(1.0, 0.35 * s));
				Vec3 look = sp.m_20154_();
				for (LivingEntity other : near(sp, target, 3.5)) {
					Vec3 to = other.m_20182_().m_82546_(sp.m_20182_()).m_82541_();
					// A dot product below 0.2 is more than about 78 degrees off the player's look
					// direction.
					if (to.m_82526_(look) < 0.2)
						continue; // only in an arc in front
					// This damage comes back through onHurt, but applying is set, so it adds no
					// effects of its own.
					other.m_6469_(sp.m_269291_().m_269075_(sp), part);
				}
				level.m_8767_(ParticleTypes.f_123766_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 1, 0,
						0, 0, 0);
			}
			case "chain" -> {
				float part = (float) (event.getAmount() * Math.min(0.9, 0.3 * s));
				// With the post-decrement check below, jumps is the number of extra foes struck.
				// At s = 1.5 that is 1 + 1 = 2, and the third foe in the list hits the break.
				int jumps = 1 + (int) Math.floor(s);
				LivingEntity from = target;
				for (LivingEntity other : near(sp, target, 6.0)) {
					if (jumps-- <= 0)
						break;
					arc(level, from.m_20182_().m_82520_(0, from.m_20206_() / 2, 0),
							other.m_20182_().m_82520_(0, other.m_20206_() / 2, 0));
					other.m_6469_(sp.m_269291_().m_269104_(sp, sp), part);
					// Each arc starts from the foe struck last, so the particles draw a chain from
					// one foe to the next in list order.
					from = other;
				}
				level.m_5594_(null, target.m_20183_(), SoundEvents.f_12521_, SoundSource.PLAYERS, 0.4f, 1.8f);
			}
			case "unbroken" -> {
				// Max health is clamped to at least 1 so the division can't be by zero. At 6 of 20
				// health, missing is 0.7, and at s = 1 the hit becomes 1 + 0.7 * 0.75 = 1.525
				// times as strong.
				float missing = 1.0f - (sp.m_21223_() / Math.max(1, sp.m_21233_()));
				event.setAmount(event.getAmount() * (1.0f + missing * (float) Math.min(1.5, 0.75 * s)));
				if (missing > 0.6f)
					level.m_8767_(ParticleTypes.f_123746_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
							6, 0.3, 0.4, 0.3, 0.02);
			}
			case "unseen" -> {
				// Any target that isn't a Mob counts as unaware. A Mob counts as unaware when its
				// current target is not this player.
				boolean unaware = !(target instanceof Mob m) || m.m_5448_() != sp;
				if (unaware || sp.m_20145_()) {
					event.setAmount(event.getAmount() * (float) Math.min(2.2, 1.0 + 0.4 * s));
					level.m_8767_(ParticleTypes.f_123810_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
							8, 0.3, 0.4, 0.3, 0.03);
				}
			}
			case "dawn" -> {
				// Burn time is 1 + round(2s), so s = 1.8 gives 1 + 4 = 5.
				target.m_20254_(1 + (int) Math.round(2.0 * s)); // the foe burns
				if (target.m_21222_())
					event.setAmount(event.getAmount() + (float) Math.min(8.0, 2.5 * s));
				level.m_8767_(ParticleTypes.f_123744_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 8,
						0.3, 0.4, 0.3, 0.02);
			}
			case "noon" -> {
				// Only in daylight under open sky.
				if (level.m_46461_() && level.m_45527_(sp.m_20183_().m_7494_())) {
					event.setAmount(event.getAmount() * (float) Math.min(1.8, 1.0 + 0.25 * s));
					sp.m_5634_((float) Math.min(3.0, 0.5 * s));
					level.m_8767_(ParticleTypes.f_175829_, target.m_20185_(), target.m_20186_() + 1.0,
							target.m_20189_(), 8, 0.3, 0.4, 0.3, 0.05);
				}
			}
			case "starlight" -> {
				// A column of starlight over the foe.
				for (int i = 0; i < 12; i++)
					level.m_8767_(ParticleTypes.f_123810_, target.m_20185_(), target.m_20186_() + 1.0 + i * 0.6,
							target.m_20189_(), 1, 0.05, 0.05, 0.05, 0);
				// This is a separate damage call on top of the hit, made while applying is set, so
				// it doesn't run starlight again.
				target.m_6469_(sp.m_269291_().m_269104_(sp, sp), (float) Math.min(10.0, 3.0 * s));
				target.m_147207_(new MobEffectInstance(MobEffects.f_19619_, 100, 0), sp); // can't hide again
				level.m_5594_(null, target.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0f, 1.6f);
			}
			case "hunt_mark" -> {
				// Mark the prey for the hunt and make it glow.
				Twinbound.mark(target, sp, (int) (100 * s), false);
				target.m_147207_(new MobEffectInstance(MobEffects.f_19619_, (int) (100 * s), 0), sp);
				level.m_8767_(ParticleTypes.f_123745_, target.m_20185_(), target.m_20186_() + target.m_20206_() + 0.3,
						target.m_20189_(), 6, 0.2, 0.1, 0.2, 0.01);
			}
			case "jest" -> {
				// The roll gives 0 to 3, each equally likely.
				switch (sp.m_217043_().m_188503_(4)) {
				// The prank is rolled per hit -- the weapon never says which it will play.
				case 0 -> { // Nausea and slowness.
					target.m_147207_(new MobEffectInstance(MobEffects.f_19604_, (int) (80 * s), 0), sp);
					target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, (int) (50 * s), 1), sp);
					level.m_8767_(ParticleTypes.f_123758_, target.m_20185_(), target.m_20186_() + target.m_20206_() + 0.3,
							target.m_20189_(), 3, 0.3, 0.1, 0.3, 1.0);
				}
				case 1 -> { // Launch the target into the air.
					target.m_20256_(target.m_20184_().m_82520_(0, Math.min(1.0, 0.45 * s), 0));
					// Changing velocity on the server alone won't move the target on clients until
					// this flag is set.
					target.f_19864_ = true; // sync the new motion to clients
					level.m_8767_(ParticleTypes.f_123759_, target.m_20185_(), target.m_20186_(), target.m_20189_(), 8, 0.3,
							0.1, 0.3, 0.02);
				}
				case 2 -> { // Bonus damage.
					event.setAmount(event.getAmount() + (float) Math.min(8.0, 2.5 * s));
					level.m_8767_(ParticleTypes.f_123815_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
							15, 0.3, 0.4, 0.3, 0.15);
					level.m_5594_(null, target.m_20183_(), SoundEvents.f_11934_, SoundSource.PLAYERS, 0.8f, 1.2f);
				}
				case 3 -> { // Heal the player and weaken the target.
					sp.m_5634_((float) Math.min(3.0, 0.75 * s));
					target.m_147207_(new MobEffectInstance(MobEffects.f_19613_, (int) (60 * s), 0), sp);
					level.m_8767_(ParticleTypes.f_175828_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
							6, 0.3, 0.4, 0.3, 0.05);
				}
				default -> {}
				}
			}
			case "weigh" -> { // More damage the more health the target is missing.
				// Same formula as unbroken, but it uses the target's missing health. The
				// multiplier per unit of s is 0.6, capped at 1.2.
				float missing = 1.0f - (target.m_21223_() / Math.max(1, target.m_21233_()));
				event.setAmount(event.getAmount() * (1.0f + missing * (float) Math.min(1.2, 0.6 * s)));
				if (target.m_21222_()) // undead take extra damage
					event.setAmount(event.getAmount() + (float) Math.min(6.0, 2.0 * s));
				level.m_8767_(ParticleTypes.f_123746_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 4,
						0.3, 0.4, 0.3, 0.02);
			}
			case "undertow" -> { // Pull the target towards the player.
				// The pull has unit length times min(1.2, 0.4s) and is added to the target's
				// motion with a small upward part of 0.1.
				Vec3 pull = sp.m_20182_().m_82546_(target.m_20182_()).m_82541_().m_82490_(Math.min(1.2, 0.4 * s));
				target.m_5997_(pull.f_82479_, 0.1, pull.f_82481_);
				target.f_19864_ = true;
				target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, (int) (40 * s), 1), sp);
				level.m_8767_(ParticleTypes.f_123772_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
						12, 0.3, 0.4, 0.3, 0.05);
			}
			// Dusk and the use abilities fall here with no effect. The chance roll above has
			// already been made for them.
			default -> {} // other abilities are handled on shield block or on use
			}
		} finally {
			applying = false;
		}
	}

	/** A remembered bow/crossbow in either hand, so arrows can proc its ability. */
	private static ItemStack rangedWeapon(ServerPlayer sp) {
		// The main hand is checked before the off hand, so a memory bow in the main hand wins.
		for (InteractionHand hand : InteractionHand.values()) {
			ItemStack s = sp.m_21120_(hand);
			if ((s.m_41720_() instanceof BowItem || s.m_41720_() instanceof CrossbowItem) && MemoryDef.isMemory(s))
				return s;
		}
		// The empty stack is returned in place of null so that held is always given a stack.
		return ItemStack.f_41583_;
	}

	// ---- shield: dusk parry ----------------------------------------------------

	@SubscribeEvent
	public static void onShieldBlock(ShieldBlockEvent event) {
		if (applying || !(event.getEntity() instanceof ServerPlayer sp))
			return;
		// The stack checked here is the player's item in use, the shield doing the blocking.
		Held h = held(sp.m_21211_());
		if (h == null || !"dusk".equals(h.ability().type()))
			return;
		if (!(event.getDamageSource().m_7639_() instanceof LivingEntity attacker) || !Allies.isValidTarget(sp, attacker))
			return;
		// The effects below go to the attacker only after it passes the ally check and the chance
		// roll.
		if (sp.m_217043_().m_188501_() > h.ability().chance())
			return;
		double s = h.scale() * h.ability().power();

		ServerLevel level = sp.m_284548_();
		attacker.m_147207_(new MobEffectInstance(MobEffects.f_19615_, (int) (40 * s), 0), sp); // wither
		attacker.m_147207_(new MobEffectInstance(MobEffects.f_19613_, (int) (60 * s), 0), sp); // weakness
		// Part of the blocked damage is reflected only in the dark.
		if (level.m_46803_(sp.m_20183_()) < 8 && event.getBlockedDamage() > 0) {
			// The reflected hit is dealt with applying set so it can't trigger another parry or
			// on-hit effects. It returns min(1, 0.3s) of the blocked damage, so s = 2 reflects
			// 60%.
			applying = true;
			try {
				attacker.m_6469_(sp.m_269291_().m_269104_(sp, sp),
						(float) (event.getBlockedDamage() * Math.min(1.0, 0.3 * s)));
			} finally {
				applying = false;
			}
		}
		level.m_8767_(ParticleTypes.f_123762_, attacker.m_20185_(), attacker.m_20186_() + 1.0, attacker.m_20189_(), 12,
				0.3, 0.4, 0.3, 0.02);
		level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12561_, SoundSource.PLAYERS, 0.6f, 0.7f);
	}

	// ---- use: the active, cooldown-gated abilities -----------------------------

	@SubscribeEvent
	public static void onUse(PlayerInteractEvent.RightClickItem event) {
		// This runs on both client and server for any right-click with an item. Only stacks whose
		// ability is one of the four use types are handled.
		ItemStack stack = event.getItemStack();
		Held h = held(stack);
		if (h == null || !isUseAbility(h.ability().type()))
			return;
		// Cancel even when on cooldown, so the item's own right-click never runs.
		event.setCanceled(true);
		// Cancelling with SUCCESS on the client as well keeps both sides from falling back to the
		// item's normal use.
		event.setCancellationResult(InteractionResult.SUCCESS);
		if (!(event.getEntity() instanceof ServerPlayer sp))
			return;
		// The cooldown belongs to the item type, so every stack of the same item shares it.
		if (sp.m_36335_().m_41519_(stack.m_41720_()))
			return; // on cooldown
		MemoryDef.Ability a = h.ability();
		double s = h.scale() * a.power();
		if (!use(sp, a.type(), s))
			return;
		// The cooldown is spent only when use reports the ability fired, and it is never shorter
		// than 20 ticks.
		sp.m_36335_().m_41524_(stack.m_41720_(), Math.max(20, a.cooldown()));
	}

	/**
	 * This list must match the cases in use that can return true. A type added there but missing
	 * here would never be reached.
	 */
	public static boolean isUseAbility(String type) {
		return switch (type) {
		case "flash", "ward", "soul_bolt", "blink" -> true;
		default -> false;
		};
	}

	/** @return true if the ability fired (so the cooldown is spent). */
	private static boolean use(ServerPlayer sp, String type, double s) {
		ServerLevel level = sp.m_284548_();
		switch (type) {
		case "flash" -> {
			Vec3 look = sp.m_20154_();
			// The 8-block box is a cube, and the dot product check then keeps only foes within
			// about 60 degrees of the look direction.
			for (LivingEntity e : level.m_6443_(LivingEntity.class, sp.m_20191_().m_82400_(8),
					ent -> Allies.isValidTarget(sp, ent))) {
				Vec3 to = e.m_20182_().m_82546_(sp.m_20182_()).m_82541_();
				if (to.m_82526_(look) < 0.5)
					continue; // only in a cone ahead
				e.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 60, 0), sp);
				e.m_147207_(new MobEffectInstance(MobEffects.f_19613_, (int) (80 * s), 0), sp);
				e.m_147207_(new MobEffectInstance(MobEffects.f_19619_, (int) (100 * s), 0), sp);
			}
			Vec3 p = sp.m_146892_().m_82549_(look.m_82490_(2));
			level.m_8767_(ParticleTypes.f_123747_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
			level.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 30, 1.5, 1.0, 1.5, 0.1);
			level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0f, 1.8f);
			return true;
		}
		case "ward" -> {
			// Absorption lasts 200 ticks with an amplifier of floor(s) capped at 4, so s = 2.6
			// gives amplifier 2.
			sp.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 200, Math.min(4, (int) Math.floor(s)))); // absorption
			level.m_8767_(ParticleTypes.f_123772_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 30, 0.6, 0.8, 0.6,
					0.05);
			level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11700_, SoundSource.PLAYERS, 1.0f, 1.2f);
			return true;
		}
		case "soul_bolt" -> {
			LivingEntity target = Targeting.lookTarget(sp, 24);
			// Returning false when no foe is found skips the cooldown, so the player can try again
			// at once.
			if (target == null) {
				Spell.whisper(sp, "ability.shadowslave.no_target");
				return false;
			}
			arcBolt(level, sp.m_146892_(), target.m_20182_().m_82520_(0, target.m_20206_() / 2, 0));
			applying = true;
			try {
				target.m_6469_(sp.m_269291_().m_269104_(sp, sp), (float) (5.0 * s));
			} finally {
				applying = false;
			}
			level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11862_, SoundSource.PLAYERS, 1.0f, 1.5f);
			return true;
		}
		case "blink" -> {
			// The range is 6 + 2s blocks, capped at 14. s = 2 gives 10, and s = 5 or more gives
			// 14.
			double dist = Math.min(14, 6 + 2 * s);
			BlockHitResult hit = level.m_45547_(new ClipContext(sp.m_146892_(),
					sp.m_146892_().m_82549_(sp.m_20154_().m_82490_(dist)), ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, sp));
			// The ray starts at eye level. On a block hit the end point is pulled back 0.8 blocks
			// along the look direction so the player lands outside the block.
			Vec3 dest = hit.m_6662_() == HitResult.Type.MISS ? hit.m_82450_()
					: hit.m_82450_().m_82546_(sp.m_20154_().m_82490_(0.8)); // stop just short of the wall
			// Subtracting eye height turns the eye-level end point into a feet position, and
			// flooring after adding 0.5 snaps it to the nearest whole block height.
			dest = new Vec3(dest.f_82479_, Math.floor(dest.f_82480_ - sp.m_20192_() + 0.5), dest.f_82481_);
			// Try up to 3 heights to find room -- never blink into a wall.
			for (int up = 0; up < 3; up++) {
				Vec3 t = dest.m_82520_(0, up, 0);
				// The player's bounding box is moved to each candidate spot in turn, and the first
				// spot free of collisions is used, up to 2 blocks above dest.
				if (level.m_45756_(sp, sp.m_20191_().m_82383_(t.m_82546_(sp.m_20182_())))) {
					// Particle bursts where the player vanishes and where they reappear.
					level.m_8767_(ParticleTypes.f_123789_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 20, 0.3,
							0.6, 0.3, 0.05);
					sp.m_6021_(t.f_82479_, t.f_82480_, t.f_82481_);
					sp.m_183634_();
					level.m_8767_(ParticleTypes.f_123789_, t.f_82479_, t.f_82480_ + 1, t.f_82481_, 20, 0.3, 0.6, 0.3,
							0.05);
					level.m_5594_(null, BlockPos.m_274446_(t), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.8f, 1.4f);
					return true;
				}
			}
			// When all three heights are blocked, the player is told and the cooldown is not
			// spent.
			Spell.whisper(sp, "ability.shadowslave.blocked");
			return false;
		}
		default -> {
			return false;
		}
		}
	}

	// ---- shared helpers --------------------------------------------------------

	private static List<LivingEntity> near(ServerPlayer sp, LivingEntity center, double r) {
		// The box is inflated by r and then filtered by true distance, so only foes within a
		// sphere of radius r count, not the box's corners. The center foe and anyone the player
		// may not target are left out.
		return center.m_9236_().m_6443_(LivingEntity.class, center.m_20191_().m_82400_(r),
				e -> e != center && Allies.isValidTarget(sp, e) && e.m_20270_(center) <= r);
	}

	private static void arc(ServerLevel level, Vec3 a, Vec3 b) {
		// About three particles per block with at least 3 steps. A 2-block gap gives 6 steps,
		// which is 7 particles counting both ends.
		int steps = (int) Math.max(3, a.m_82554_(b) * 3);
		for (int i = 0; i <= steps; i++) {
			Vec3 p = a.m_165921_(b, (double) i / steps);
			level.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.05, 0.05, 0.05, 0);
		}
	}

	private static void arcBolt(ServerLevel level, Vec3 a, Vec3 b) {
		// This bolt uses two particles per block with at least 4 steps. A 10-block shot gives 20
		// steps and 21 particles.
		int steps = (int) Math.max(4, a.m_82554_(b) * 2);
		for (int i = 0; i <= steps; i++) {
			Vec3 p = a.m_165921_(b, (double) i / steps);
			level.m_8767_(ParticleTypes.f_123745_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.02, 0.02, 0.02, 0);
		}
	}
}
