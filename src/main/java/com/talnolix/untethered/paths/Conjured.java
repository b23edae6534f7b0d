package com.talnolix.untethered.paths;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * CONJURED — shared helpers for conjured things: decoys that draw the hunt, temporary blocks,
 * sleeping mobs and frayed attackers, all undone on the server tick when their time runs out.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Conjured {
	/**
	 * Keys in entity persistent data or entity tags; changing them orphans marks saved under the
	 * old names.
	 */
	static final String DECOY = "shadowslave_decoy", ASLEEP = "shadowslave_asleep_until",
			FRAYED = "shadowslave_frayed_until";

	private Conjured() {
	}

	/** A counterfeit man: armored dummy that draws the hunt, then crumbles back to straw. */
	static ArmorStand decoy(ServerPlayer player, Vec3 at, int ticks, double lure) {
		ServerLevel level = player.m_284548_();
		// May return null when the type cannot be created; callers must handle a null decoy.
		ArmorStand stand = EntityType.f_20529_.m_20615_(level);
		if (stand == null) return null;
		stand.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), 0);
		stand.m_6593_(player.m_5446_());
		stand.m_20340_(true);
		stand.m_20331_(true);
		ItemStack head = new ItemStack(Items.f_42680_);
		CompoundTag owner = new CompoundTag();
		owner.m_128359_("Name", player.m_36316_().getName());
		head.m_41784_().m_128365_("SkullOwner", owner);
		stand.m_8061_(EquipmentSlot.HEAD, head);
		// Gear is copied, so the decoy wears the player's look without taking their items.
		for (EquipmentSlot s : new EquipmentSlot[] { EquipmentSlot.CHEST, EquipmentSlot.LEGS,
				EquipmentSlot.FEET, EquipmentSlot.MAINHAND })
			stand.m_8061_(s, player.m_6844_(s).m_41777_());
		// Tagged so untracked copies are refused when they rejoin a level.
		stand.m_20049_(DECOY);
		// Expiry is stored against the dimension key and UUID, not the entity, so it can be found
		// again after unload; it is tracked before the stand joins, so onJoin lets it in.
		DECOYS.add(new Decoy(level.m_46472_(), stand.m_20148_(), PathKit.now(player) + ticks));
		level.m_7967_(stand);
		// The hunt follows the lie.
		for (Mob mob : level.m_6443_(Mob.class, player.m_20191_().m_82400_(lure),
				m -> m.m_6084_() && m.m_5448_() == player)) mob.m_6710_(stand);
		return stand;
	}

	/** Places a block in an empty spot; it reverts to air once the given ticks have passed. */
	static boolean temp(ServerLevel level, BlockPos pos, BlockState state, int ticks) {
		// Refuses any spot that is not air, so it never overwrites a real block.
		if (!level.m_8055_(pos).m_60795_()) return false;
		level.m_7731_(pos, state, 3);
		// The expiry uses overworld game time, the same clock the tick handler compares against,
		// whatever the block's dimension.
		TEMPS.add(new Temp(level.m_46472_(), pos.m_7949_(), state,
				level.m_7654_().m_129783_().m_46467_() + ticks));
		return true;
	}

	/** Puts a mob to sleep (no AI); it wakes when the term ends. */
	static void sleep(LivingEntity e, ServerPlayer by, int ticks) {
		if (!(e instanceof Mob m)) return;
		// The mark survives saving, so onJoin can wake a mob whose term ran out while it was
		// unloaded.
		m.m_21557_(true);
		m.getPersistentData().m_128356_(ASLEEP, PathKit.now(by) + ticks);
		SLEEPERS.add(new Decoy(m.m_9236_().m_46472_(), m.m_20148_(), PathKit.now(by) + ticks));
	}

	/** Marks an entity as frayed for a span; its attacks may fail meanwhile. */
	static void fray(LivingEntity e, ServerPlayer by, int ticks) {
		e.getPersistentData().m_128356_(FRAYED, PathKit.now(by) + ticks);
	}

	private record Temp(ResourceKey<Level> dim, BlockPos pos, BlockState state, long until) {
	}

	private record Decoy(ResourceKey<Level> dim, UUID id, long until) {
	}

	private static final List<Temp> TEMPS = new ArrayList<>();
	private static final List<Decoy> DECOYS = new ArrayList<>();
	private static final List<Decoy> SLEEPERS = new ArrayList<>();

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Runs every fifth server tick at END, so expiries may fire up to about four ticks late.
		if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 5 != 0) return;
		MinecraftServer server = event.getServer();
		long now = server.m_129783_().m_46467_();
		Iterator<Temp> temps = TEMPS.iterator();
		while (temps.hasNext()) {
			Temp t = temps.next();
			if (now < t.until) continue;
			ServerLevel level = server.m_129880_(t.dim);
			// Reverts only if the exact placed state is still there; a block changed by someone
			// else is kept. The entry is dropped either way.
			if (level != null && level.m_8055_(t.pos) == t.state)
				level.m_7731_(t.pos, Blocks.f_50016_.m_49966_(), 3);
			temps.remove();
		}
		Iterator<Decoy> decs = DECOYS.iterator();
		while (decs.hasNext()) {
			Decoy d = decs.next();
			if (now < d.until) continue;
			ServerLevel level = server.m_129880_(d.dim);
			// An unloaded or missing decoy is simply forgotten; onJoin refuses it if it ever loads
			// again.
			if (level != null && level.m_8791_(d.id) != null) level.m_8791_(d.id).m_146870_();
			decs.remove();
		}
		Iterator<Decoy> sl = SLEEPERS.iterator();
		while (sl.hasNext()) {
			Decoy d = sl.next();
			if (now < d.until) continue;
			ServerLevel level = server.m_129880_(d.dim);
			if (level != null && level.m_8791_(d.id) instanceof Mob m) {
				m.getPersistentData().m_128473_(ASLEEP);
				m.m_21557_(false);
			}
			sl.remove();
		}
	}

	/** Decoys are strawmen to the world: they live only as long as the pact that made them. */
	@SubscribeEvent
	public static void onJoin(EntityJoinLevelEvent event) {
		if (event.getLevel().m_5776_()) return;
		// A tagged decoy no longer in the tracked list, such as one loaded from a save after
		// expiry or a restart, is refused entry.
		if (event.getEntity().m_19880_().contains(DECOY)
				&& DECOYS.stream().noneMatch(d -> d.id.equals(event.getEntity().m_20148_()))) {
			event.setCanceled(true);
			return;
		}
		// Wakes a mob whose sleep expired while it was unloaded, since the tick handler may no
		// longer track it.
		if (event.getEntity() instanceof Mob mob && mob.getPersistentData().m_128441_(ASLEEP)
				&& event.getLevel().m_7654_() != null
				&& mob.getPersistentData().m_128454_(ASLEEP) <= event.getLevel()
				.m_7654_().m_129783_().m_46467_()) {
			mob.getPersistentData().m_128473_(ASLEEP);
			mob.m_21557_(false);
		}
	}

	/** Frayed attackers have about half of their attacks cancelled. */
	@SubscribeEvent
	public static void onAttack(LivingAttackEvent event) {
		if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)
				|| attacker.m_9236_().m_5776_()) return;
		long until = attacker.getPersistentData().m_128454_(FRAYED);
		// A missing key reads as 0, so entities never frayed pass straight through.
		if (until <= 0 || attacker.m_20194_() == null
				|| until <= attacker.m_20194_().m_129783_().m_46467_()) return;
		// A random boolean cancels about half of the attacks.
		if (attacker.m_217043_().m_188499_()) event.setCanceled(true);
	}
}
