package com.talnolix.gathering;

import com.talnolix.aspect.Allies;
import com.talnolix.creature.CreatureDef;
import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Creatures;
import com.talnolix.gate.WhiteGates;
import com.talnolix.registry.ModEnchantments;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The Unnamed: the creatures white gates spill. They spawn one creature rank
 * above the given base, carry no name, fade when their gate closes, and credit
 * the player (or the ally's owner) who kills them.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Unnamed {
	private Unnamed() {}

	public static final String TAG = "shadowslave.unnamed";
	/** Persistent-data key holding the kind the Unnamed was spawned with. */
	public static final String KIND = "shadowslave_unnamed_kind";

	public static boolean is(Entity entity) { return entity.m_19880_().contains(TAG); }

	/** One creature rank above {@code rank}, capped at the highest. */
	static CreatureRank stronger(CreatureRank rank) {
		// The last rank maps to itself instead of running past the end of the enum.
		return CreatureRank.values()[Math.min(CreatureRank.values().length - 1, rank.ordinal() + 1)];
	}

	/** Spawn one Unnamed at {@code at}, drawn from {@link WhiteGates#pool}
	 *  one rank above {@code base}, targeting the nearest player in reach. */
	@Nullable
	public static Mob spawn(ServerLevel level, BlockPos at, CreatureRank base, String kind) {
		CreatureRank rank = stronger(base);
		List<CreatureDef> pool = WhiteGates.pool(rank);
		// An empty pool or an unregistered entity id returns null with nothing spawned; callers
		// must handle null.
		if (pool.isEmpty()) return null;
		RandomSource random = level.m_213780_();
		CreatureDef def = pool.get(random.m_188503_(pool.size()));
		EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(def.entity());
		if (type == null) return null;
		Entity entity = type.m_20615_(level);
		if (!(entity instanceof Mob mob)) {
			// A created non-Mob entity is discarded so it is not left behind.
			if (entity != null) entity.m_146870_();
			return null;
		}
		mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, random.m_188501_() * 360f, 0f);
		Creatures.assign(mob, rank);
		mob.m_6593_(Component.m_237119_()); // unnamed: no floating label
		// This sets the custom name as not visible.
		mob.m_20340_(false);
		mob.m_20049_(TAG);
		mob.getPersistentData().m_128359_(KIND, kind);
		// The effect has infinite duration (-1) and hides its particles and icon.
		mob.m_7292_(new MobEffectInstance(MobEffects.f_19607_, -1, 0, false, false));
		level.m_7967_(mob);

		// Targeting happens after the mob is added to the level, and never targets creative or
		// spectator players.
		Player near = level.m_45930_(mob, 32.0);
		if (near != null && !near.m_7500_() && !near.m_5833_()) mob.m_6710_(near);
		level.m_8767_(ParticleTypes.f_123790_, mob.m_20185_(), mob.m_20186_() + 1, mob.m_20189_(), 40, 0.6, 1.0, 0.6, 0.02);
		level.m_8767_(ParticleTypes.f_123810_, mob.m_20185_(), mob.m_20186_() + 1, mob.m_20189_(), 6, 0.3, 0.6, 0.3, 0.02);
		return mob;
	}

	/** Removes an Unnamed with a burst of particles. */
	public static void fade(ServerLevel level, Mob mob) {
		level.m_8767_(ParticleTypes.f_123790_, mob.m_20185_(), mob.m_20186_() + 1, mob.m_20189_(), 30, 0.5, 0.8, 0.5, 0.02);
		mob.m_146870_();
	}

	// ── kills ──

	/** An enchanted book with a random enchantment from
	 *  ModEnchantments.pool() at a random level within its range. */
	public static ItemStack book(RandomSource random) {
		List<Enchantment> pool = ModEnchantments.pool();
		Enchantment ench = pool.get(random.m_188503_(pool.size()));
		ItemStack out = new ItemStack(Items.f_42690_);
		EnchantedBookItem.m_41153_(out,
				new EnchantmentInstance(ench, 1 + random.m_188503_(ench.m_6586_())));
		return out;
	}

	private static final double BOOK_CHANCE = 0.03;

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		// Runs only server side and only for mobs carrying the Unnamed tag.
		if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().m_5776_() || !is(mob)) return;
		ServerPlayer killer = null;
		Entity src = event.getSource().m_7639_();
		if (src instanceof ServerPlayer p) {
			killer = p;
		} else if (src != null) {
			// A kill by an ally is credited to its owner, but only while the owner is online.
			UUID owner = Allies.allyOf(src);
			if (owner != null && mob.m_20194_() != null) {
				killer = mob.m_20194_().m_6846_().m_11259_(owner);
			}
		}
		// Environmental deaths and kills by ownerless entities give no credit and no book.
		if (killer == null) return;
		Gathering.unnamedKilled(killer, mob);
		// The book drops at a 3% chance per credited kill, using the mob's own random source.
		if (mob.m_217043_().m_188500_() < BOOK_CHANCE) {
			ItemEntity drop = new ItemEntity(mob.m_9236_(), mob.m_20185_(), mob.m_20186_() + 0.5, mob.m_20189_(),
					book(mob.m_217043_()));
			mob.m_9236_().m_7967_(drop);
		}
	}
}
