package com.talnolix.hope;

import com.talnolix.TalnoLix;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Regions;
import com.talnolix.nightmare.FirstGate;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Shrines of the old gods and daemons.  Each patron's shrine stands at a spot
 * fixed by the world seed: the gods' in the overworld, 600 to 1200 blocks from
 * spawn, the daemons' in their own regions of the dream realm.  A shrine rises
 * from the ground as it is once a player comes within 64 blocks of it; from
 * then on players outside creative cannot break it and explosions leave it
 * standing.  An infected player who offers the patron's item at its altar
 * receives the patron's blessing, once per day.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OldGods {

	private static final int PLACE_WITHIN = 64;
	private static final int FLAGS = 2;
	private static final long SALT = 876757L;

	/** A patron whose shrine can rise: one of the gods or one of the daemons. */
	public enum Patron {
		//         god?    stone              altar              crown
		SUN(     true,  Blocks.f_50471_,   Blocks.f_50074_,   Blocks.f_50141_,   () -> Items.f_42417_,  MobEffects.f_19607_, 0, 24000),
		WAR(     true,  Blocks.f_50222_,   Blocks.f_50075_,   Blocks.f_50322_,   () -> Items.f_42416_,  MobEffects.f_19600_, 0, 24000),
		STORM(   true,  Blocks.f_50378_,   Blocks.f_50379_,   Blocks.f_152587_,  () -> Items.f_42695_,  MobEffects.f_19592_, 0, 24000),
		HEART(   true,  Blocks.f_50452_,   Blocks.f_50330_,   Blocks.f_50699_,   () -> Items.f_42410_,  MobEffects.f_19616_, 0, 24000),
		BEAST(   true,  Blocks.f_50079_,   Blocks.f_50453_,   Blocks.f_152544_,  () -> Items.f_42579_,  MobEffects.f_19596_, 0, 24000),
		SHADOW(  true,  Blocks.f_50735_,   Blocks.f_50080_,   Blocks.f_50723_,   () -> Items.f_42532_,  MobEffects.f_19606_, 0, 24000),
		WEAVER(  false, Blocks.f_50287_,   Blocks.f_50041_,   Blocks.f_50033_,   () -> Items.f_42401_,  MobEffects.f_19621_, 1, 24000),
		NETHER(  false, Blocks.f_50197_,   Blocks.f_50450_,   Blocks.f_50135_,   () -> Items.f_42588_,  MobEffects.f_19598_, 0, 24000),
		HOPE(    false, Blocks.f_50714_,   Blocks.f_50074_,   Blocks.f_50184_,   () -> Items.f_42616_,  MobEffects.f_19595_, 0, 24000),
		OBLIVION(false, Blocks.f_152559_,  Blocks.f_220855_,  Blocks.f_152498_,  () -> Items.f_42584_,  MobEffects.f_19609_, 0, 6000),
		ARIEL(   false, Blocks.f_50136_,   Blocks.f_50730_,   Blocks.f_50682_,   () -> Items.f_42591_,  MobEffects.f_19611_, 0, 24000),
		MIRAGE(  false, Blocks.f_50492_,   Blocks.f_152490_,  Blocks.f_152492_,  () -> Items.f_151049_, MobEffects.f_19603_, 1, 24000),
		RIME(    false, Blocks.f_50354_,   Blocks.f_50568_,   Blocks.f_152478_,  () -> Items.f_42452_,  MobEffects.f_19617_, 1, 24000);

		/** True for the gods, whose shrines stand in the overworld; false for
		 *  the daemons, whose shrines stand in their region of the dream realm. */
		public final boolean god;
		final Block stone, altar, crown;
		final Supplier<Item> offering;
		final net.minecraft.world.effect.MobEffect blessing;
		final int amplifier, ticks;

		public net.minecraft.world.effect.MobEffect blessingEffect() { return this.blessing; }

		Patron(boolean god, Block stone, Block altar, Block crown, Supplier<Item> offering,
				net.minecraft.world.effect.MobEffect blessing, int amplifier, int ticks) {
			this.god = god;
			this.stone = stone;
			this.altar = altar;
			this.crown = crown;
			this.offering = offering;
			this.blessing = blessing;
			this.amplifier = amplifier;
			this.ticks = ticks;
		}

		public Item offeringItem() { return this.offering.get(); }

		public String id() {
			return this.name().toLowerCase(Locale.ROOT);
		}

		public Component title() {
			return Component.m_237115_("patron.shadowslave." + this.id());
		}

		/** The dream realm region a daemon's shrine rises in; null for the gods. */
		@Nullable
		Region region() {
			return switch (this) {
				case WEAVER -> Regions.SHORE;
				case MIRAGE -> Regions.PALE_STEPPE;
				case OBLIVION -> Regions.BASTION;
				case HOPE -> Regions.CHAINED_ISLES;
				case NETHER -> Regions.GODGRAVE;
				case RIME -> Regions.HOLLOW_MOUNTAINS;
				case ARIEL -> Regions.RAVENHEART;
				default -> null;
			};
		}
	}

	private OldGods() {}

	/** Where a god's shrine stands: 600 to 1200 blocks from world spawn, in a
	 *  direction set by the patron, deterministic from the seed and nothing stored. */
	static BlockPos godSpot(MinecraftServer server, Patron p) {
		// The seed mixes the world seed, the salt and the patron's ordinal, so each god gets its
		// own stable spot and nothing needs to be stored. The y of 64 in the result is only a
		// placeholder; the real height is chosen when the shrine is built.
		RandomSource r = RandomSource.m_216335_(server.m_129783_().m_7328_() ^ SALT ^ (p.ordinal() * 7919L));
		var spawn = server.m_129783_().m_220360_();
		// Gods have ordinals 0 to 5, so their base directions lie 60 degrees apart, each shifted
		// by up to 0.3 radians either way. For example, WAR (ordinal 1) points between about 0.75
		// and 1.35 radians.
		double a = p.ordinal() * Math.PI / 3 + (r.m_188500_() - 0.5) * 0.6;
		// The bound of 601 makes the distance run from 600 to 1200 inclusive.
		double d = 600 + r.m_188503_(601);
		return new BlockPos(spawn.m_123341_() + (int) Math.round(Math.cos(a) * d), 64,
				spawn.m_123343_() + (int) Math.round(Math.sin(a) * d));
	}

	private static final java.util.Map<String, BlockPos> DAEMON_SPOTS = new java.util.HashMap<>();

	/** Where a daemon's shrine stands in its region, memoised per region and
	 *  seed; null if no spot was found. */
	@Nullable
	static BlockPos daemonSpot(Region region, long seed, Patron p) {
		// The cache key holds only the region and the seed, not the patron. A null result is not
		// stored by computeIfAbsent, so a region with no spot is searched again on every call.
		return DAEMON_SPOTS.computeIfAbsent(region.id() + "/" + seed, k -> {
			// The same seed and salt always draw the same sequence of candidates, so the spot is
			// the same across restarts without being saved.
			RandomSource r = RandomSource.m_216335_(seed ^ SALT);
			// A 20-block margin is kept on every side. A region 40 blocks wide or less has no room
			// and gives null.
			int w = region.maxX() - region.minX() - 40;
			int d = region.maxZ() - region.minZ() - 40;
			if (w <= 0 || d <= 0) return null;
			BlockPos fallback = null;
			for (int t = 0; t < 600; t++) {
				int x = region.minX() + 20 + r.m_188503_(w);
				int z = region.minZ() + 20 + r.m_188503_(d);
				// Candidates in a safe area of the region, or outside its true shape, are skipped.
				if (region.isSafe(x + 0.5, 64.0, z + 0.5) || !region.contains(x, z)) continue;
				// This checks a 3x3 grid of columns 5 apart, nine in all, centred on the
				// candidate. The check stops at the first column that is not open.
				boolean open = true;  // prefer a spot whose surrounding columns are all open
				for (int dx = -5; dx <= 5 && open; dx += 5)
					for (int dz = -5; dz <= 5 && open; dz += 5)
						open = region.cacheColumn(x + dx, z + dz);
				// keep clear of the region's arrival point
				if (Math.hypot(x - region.arrival().f_82479_, z - region.arrival().f_82481_) < 60) continue;
				// The first fully open candidate wins. Otherwise the first candidate that passed
				// the other tests is kept as a fallback. The result is null only when all 600
				// tries are rejected.
				if (open) return new BlockPos(x, 64, z);
				if (fallback == null) fallback = new BlockPos(x, 64, z);
			}
			return fallback;
		});
	}

	/** A patron's shrine spot in its own world; null where the dream realm
	 *  does not exist on this server. */
	@Nullable
	public static BlockPos spot(MinecraftServer server, Patron p) {
		if (p.god) return godSpot(server, p);
		net.minecraft.server.level.ServerLevel dream = server.m_129880_(DreamDimensions.DREAM_REALM);
		if (dream == null) return null;
		// For a daemon, the spot depends on the seed of its region's world, not the world seed.
		return daemonSpot(p.region(), RegionWorld.get(dream, p.region()).seed(), p);
	}

	/** The altar block of a shrine, or null if it has not yet risen. */
	@Nullable
	public static BlockPos altar(MinecraftServer server, Patron p) {
		// The altar's x and z are recomputed from the spot each time; only the height is saved.
		// The spot must therefore stay deterministic, or a risen shrine would lose its altar.
		Integer y = Data.get(server).built.get(p.id());
		BlockPos s = spot(server, p);
		return y == null || s == null ? null : new BlockPos(s.m_123341_(), y, s.m_123343_());
	}

	/** The world a patron's shrine stands in: the overworld for the gods, the
	 *  dream realm for the daemons (null where that dimension is missing). */
	public static net.minecraft.server.level.ServerLevel levelOf(MinecraftServer server, Patron p) {
		return p.god ? server.m_129783_() : server.m_129880_(DreamDimensions.DREAM_REALM);
	}

	/** Every 40 ticks: raise the shrines players come near, mark those they
	 *  reach as discovered, and let the gateway whisper. */
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// This runs at the end of every 40th tick, offset by 17 within each 40-tick window.
		if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 40 != 17
				|| !SoulConfig.SHRINES_ENABLED.get()) return;
		MinecraftServer server = event.getServer();
		Data data = Data.get(server);
		for (ServerPlayer sp : server.m_6846_().m_11314_()) {
			for (Patron p : Patron.values()) {
				net.minecraft.server.level.ServerLevel level = levelOf(server, p);
				// Only players in the shrine's own world are measured.
				if (level == null || sp.m_9236_() != level) continue;
				BlockPos s = spot(server, p);
				if (s == null) continue;
				// horizontal distance only
				double dx = s.m_123341_() + 0.5 - sp.m_20185_(), dz = s.m_123343_() + 0.5 - sp.m_20189_();
				double dist = Math.sqrt(dx * dx + dz * dz);
				if (dist > PLACE_WITHIN) continue;
				// A shrine is built only once. Its recorded height is what marks it as risen for
				// altar, isShrine and at.
				if (!data.built.containsKey(p.id())) {
					// If the area is not ready, the loop skips both building and discovery, so
					// discovery is only possible once the shrine has risen.
					if (!ready(level, p, s)) continue;
					int y = build(level, p, s);
					data.built.put(p.id(), y);
					// The saved data must be marked dirty, or the built heights would not be
					// written on save.
					data.m_77762_();
					TalnoLix.LOGGER.info("Shadow Slave: the shrine of {} rose at {} {} {}", p.id(), s.m_123341_(), y, s.m_123343_());
				}
				if (dist < 12) discover(sp, p);
			}
			whisper(sp);
		}
	}

	/** A shrine rises only once the chunks at its corners and centre are
	 *  loaded and, for a daemon, its region has been built there. */
	private static boolean ready(net.minecraft.server.level.ServerLevel level, Patron p, BlockPos s) {
		// These are the four corners at plus or minus 6 and the centre. Together they cover the
		// 7x7 plinth before anything is placed.
		for (int[] c : new int[][]{{-6, -6}, {-6, 6}, {6, -6}, {6, 6}, {0, 0}}) {
			BlockPos at = s.m_7918_(c[0], 0, c[1]);
			if (!level.m_46749_(at)) return false;
			if (!p.god && !RegionWorld.get(level, p.region()).isBuiltAt(at.m_123341_(), at.m_123343_()))
				return false;
		}
		return true;
	}

	/** Raise the shrine from the ground as it is.  Returns the altar's height. */
	static int build(net.minecraft.server.level.ServerLevel level, Patron p, BlockPos s) {
		// the altar stands on the surface, one higher over fluid
		int y = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				s.m_123341_(), s.m_123343_());
		// If a fluid lies just under the surface, the altar is raised one block so it does not sit
		// in it.
		if (!level.m_6425_(new BlockPos(s.m_123341_(), y - 1, s.m_123343_())).m_76178_()) y++;
		// The seed comes from the patron and the packed spot, so pillar heights depend only on
		// where the shrine stands.
		RandomSource r = RandomSource.m_216335_(p.ordinal() * 31L + s.m_121878_());
		BlockState stone = p.stone.m_49966_();
		// the plinth: a 7x7 floor without its corners, filled down to firm
		// ground and cleared above
		for (int dx = -3; dx <= 3; dx++)
			for (int dz = -3; dz <= 3; dz++) {
				// The four corner columns of the 7x7 are left out, so the floor has 45 columns.
				if (Math.abs(dx) == 3 && Math.abs(dz) == 3) continue;  // corners left out
				BlockPos base = new BlockPos(s.m_123341_() + dx, y - 1, s.m_123343_() + dz);
				for (int k = 0; k < 8; k++) {  // fill down until solid ground, at most 8 blocks
					BlockPos f = base.m_6625_(k);
					BlockState here = level.m_8055_(f);
					// The first block, at y - 1, is always replaced. Below that, filling stops at
					// the first solid block that holds no fluid. The fill goes down to y - 8 at
					// most.
					if (k > 0 && here.m_60804_(level, f) && here.m_60819_().m_76178_()) break;
					level.m_7731_(f, stone, FLAGS);
				}
				// This clears y through y + 6 above each floor column. The pillars, altar and
				// crown are placed afterwards, so the clearing does not remove them.
				for (int dy = 0; dy <= 6; dy++)
					level.m_7731_(base.m_6630_(dy + 1), Blocks.f_50016_.m_49966_(), FLAGS);
			}
		// four pillars of random height
		for (int[] c : new int[][]{{-2, -2}, {2, -2}, {-2, 2}, {2, 2}}) {
			// Each pillar is 1 to 4 blocks tall, from y to y + 3 at most.
			int h = 1 + r.m_188503_(4);
			for (int dy = 0; dy < h; dy++)
				level.m_7731_(new BlockPos(s.m_123341_() + c[0], y + dy, s.m_123343_() + c[1]), stone, FLAGS);
		}
		level.m_7731_(new BlockPos(s.m_123341_(), y, s.m_123343_()), p.altar.m_49966_(), FLAGS);
		level.m_7731_(new BlockPos(s.m_123341_(), y + 1, s.m_123343_()), p.crown.m_49966_(), FLAGS);
		return y;
	}

	/** Is this block part of any shrine in this world? */
	static boolean isShrine(MinecraftServer server, Level level, BlockPos pos) {
		for (Patron p : Patron.values()) {
			if (levelOf(server, p) != level) continue;
			BlockPos a = altar(server, p);
			if (a == null) continue;
			// The protected box is 7x7 around the altar and spans y - 8 to y + 5. This covers the
			// deepest fill, the tallest pillar and the crown.
			if (Math.abs(pos.m_123341_() - a.m_123341_()) <= 3 && Math.abs(pos.m_123343_() - a.m_123343_()) <= 3
					&& pos.m_123342_() >= a.m_123342_() - 8 && pos.m_123342_() <= a.m_123342_() + 5) return true;
		}
		return false;
	}

	@Nullable
	static Patron at(MinecraftServer server, Level level, BlockPos pos) {
		for (Patron p : Patron.values()) {
			if (levelOf(server, p) != level) continue;
			BlockPos a = altar(server, p);
			// Both the altar and the crown above it count as the altar.
			if (a != null && (pos.equals(a) || pos.equals(a.m_7494_()))) return p;
		}
		return null;
	}

	static net.minecraft.nbt.CompoundTag persisted(ServerPlayer sp) {
		net.minecraft.nbt.CompoundTag root = sp.getPersistentData();
		// The tag is created on first use so that later writes have a parent. Forge carries this
		// key over when a player respawns, so discoveries, blessings and whisper times survive
		// death.
		if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new net.minecraft.nbt.CompoundTag());
		return root.m_128469_("PlayerPersisted");
	}

	private static final String WHISPER_AT = "shadowslave_gateway_whisper";
	private static final String DISCOVERED = "shadowslave_shrines_found";
	private static final String BLESSED = "shadowslave_blessed_day";

	static void discover(ServerPlayer sp, Patron p) {
		// The sub-tag is written back after being changed, because a missing key reads as a new
		// tag that is not yet attached.
		net.minecraft.nbt.CompoundTag found = persisted(sp).m_128469_(DISCOVERED);
		if (found.m_128471_(p.id())) return;
		found.m_128379_(p.id(), true);
		persisted(sp).m_128365_(DISCOVERED, found);
		sp.m_213846_(Component.m_237110_("shrine.shadowslave.found", p.title())
				.m_130940_(net.minecraft.ChatFormatting.GOLD));
		sp.m_213846_(Component.m_237115_("patron.shadowslave." + p.id() + ".lore")
				.m_130944_(net.minecraft.ChatFormatting.ITALIC, net.minecraft.ChatFormatting.GRAY));
	}

	/** Make an offering: an infected player holding the patron's item gives
	 *  one and receives the patron's blessing, once per day. */
	static boolean offer(ServerPlayer sp, Patron p) {
		SoulData data = SoulDataHelper.get(sp).orElse(null);
		if (data == null || !data.getRank().isInfected()) {
			sp.m_213846_(Component.m_237115_("shrine.shadowslave.not_spell")
					.m_130940_(net.minecraft.ChatFormatting.GRAY));
			return false;
		}
		ItemStack hand = sp.m_21205_();
		Item want = p.offering.get();
		if (!hand.m_150930_(want)) {
			sp.m_213846_(Component.m_237110_("shrine.shadowslave.wants",
					p.title(), new ItemStack(want).m_41786_()).m_130940_(net.minecraft.ChatFormatting.GRAY));
			return false;
		}
		// The day comes from the overworld's day time, so skipping the night with a bed or
		// changing the time also moves the day. Blessings from every patron share one daily limit.
		long day = sp.f_8924_.m_129783_().m_46468_() / 24000;
		net.minecraft.nbt.CompoundTag blessed = persisted(sp).m_128469_(BLESSED);
		if (blessed.m_128441_("day") && blessed.m_128454_("day") == day) {
			sp.m_213846_(Component.m_237115_("shrine.shadowslave.already")
					.m_130940_(net.minecraft.ChatFormatting.GRAY));
			return false;
		}
		// Creative players keep their item but still use up the day's blessing.
		if (!sp.m_7500_()) hand.m_41774_(1);
		blessed.m_128356_("day", day);
		blessed.m_128359_("patron", p.id());
		persisted(sp).m_128365_(BLESSED, blessed);
		// Duration is in ticks: 24000 is twenty minutes and OBLIVION's 6000 is five. An amplifier
		// of 1 gives level II.
		sp.m_7292_(new net.minecraft.world.effect.MobEffectInstance(p.blessing, p.ticks, p.amplifier, true, true, true));
		net.minecraft.server.level.ServerLevel level = sp.m_284548_();
		BlockPos a = altar(sp.f_8924_, p);
		if (a != null) {
			level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123810_,
					a.m_123341_() + 0.5, a.m_123342_() + 1.5, a.m_123343_() + 0.5, 30, 0.4, 0.8, 0.4, 0.05);
			level.m_5594_(null, a, net.minecraft.sounds.SoundEvents.f_144243_,
					net.minecraft.sounds.SoundSource.BLOCKS, 1.5F, 0.6F);
		}
		sp.m_213846_(Component.m_237110_("shrine.shadowslave.blessed", p.title(),
				Component.m_237115_("patron.shadowslave." + p.id() + ".blessing"))
				.m_130940_(net.minecraft.ChatFormatting.GOLD));
		return true;
	}

	/** Right-click on an altar or its crown: discover the shrine and make an offering. */
	@SubscribeEvent
	public static void onUse(net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer sp)) return;
		Patron p = at(sp.f_8924_, sp.m_9236_(), event.getPos());
		if (p == null) return;
		// The event is cancelled before the hand is checked, so the off-hand cannot place or use
		// an item on the altar either. Only the main-hand event goes on to offer, so one click
		// makes one offering.
		event.setCanceled(true);  // don't use or place anything on an altar
		if (event.getHand() != InteractionHand.MAIN_HAND) return;
		discover(sp, p);
		offer(sp, p);
	}

	/** Shrine blocks cannot be broken by players outside creative. */
	@SubscribeEvent
	public static void onBreak(net.minecraftforge.event.level.BlockEvent.BreakEvent event) {
		if (!(event.getLevel() instanceof net.minecraft.server.level.ServerLevel level)) return;
		// creative players may still break shrine blocks
		if (event.getPlayer().m_7500_()) return;
		if (isShrine(level.m_7654_(), level, event.getPos())) event.setCanceled(true);
	}

	/** Explosions leave shrine blocks standing. */
	@SubscribeEvent
	public static void onExplode(net.minecraftforge.event.level.ExplosionEvent.Detonate event) {
		if (!(event.getLevel() instanceof net.minecraft.server.level.ServerLevel level)) return;
		event.getAffectedBlocks().removeIf(pos -> isShrine(level.m_7654_(), level, pos));
	}

	/** Near the first gate in the overworld a player now and then hears a
	 *  whisper about the old gods. */
	static void whisper(ServerPlayer sp) {
		if (!SoulConfig.GATEWAY_WHISPER.get()) return;
		if (sp.m_9236_() != sp.f_8924_.m_129783_()) return;
		BlockPos gate = FirstGate.at(sp.f_8924_);
		// The distance here is squared, so 256 means within 16 blocks of the gate.
		if (gate == null || sp.m_20183_().m_123331_(gate) > 256.0) return;
		long now = sp.f_8924_.m_129783_().m_46467_();
		net.minecraft.nbt.CompoundTag t = persisted(sp);
		// at most once per ten minutes, and then only by a 1 in 15 chance
		if (now - t.m_128454_(WHISPER_AT) < 12000L) return;
		// The timestamp is written only when a whisper actually happens, so a failed roll is tried
		// again on the next 40-tick check.
		if (sp.m_217043_().m_188503_(15) != 0) return;
		t.m_128356_(WHISPER_AT, now);
		Spell.whisper(sp, "shrine.shadowslave.whisper." + (1 + sp.m_217043_().m_188503_(4)));
	}

	/** Forget the last whisper, so the next check may whisper again. */
	static void whisperNow(ServerPlayer sp) {
		// The value is far enough in the past that the time check always passes. The 1-in-15 roll
		// still applies.
		persisted(sp).m_128356_(WHISPER_AT, -100000L);
	}

	static int list(ServerPlayer sp) {
		net.minecraft.nbt.CompoundTag found = persisted(sp).m_128469_(DISCOVERED);
		sp.m_213846_(Component.m_237110_("shrine.shadowslave.list",
				found.m_128431_().size(), Patron.values().length).m_130940_(net.minecraft.ChatFormatting.GOLD));
		for (Patron p : Patron.values()) {
			if (!found.m_128471_(p.id())) continue;
			BlockPos a = altar(sp.f_8924_, p);
			Component where = p.god ? Component.m_237115_("shrine.shadowslave.in_overworld")
					: Component.m_237115_(p.region().nameKey());
			sp.m_213846_(Component.m_237110_("shrine.shadowslave.list_line", p.title(), where,
					a == null ? "?" : a.m_123341_(), a == null ? "?" : a.m_123343_(), new ItemStack(p.offering.get()).m_41786_()));
		}
		return 1;
	}

	@SubscribeEvent
	public static void onRegisterCommands(RegisterCommandsEvent event) {
		// players list the shrines they have found
		event.getDispatcher().register(Commands.m_82127_("shrines").executes(ctx ->
				list(ctx.getSource().m_81375_())));
		// The admin command needs permission level 2.
		AdminCommands.register(event.getDispatcher(), Commands.m_82127_("ss").requires(s -> s.m_6761_(2))
				.then(Commands.m_82127_("shrine").then(Commands.m_82127_("list").executes(ctx -> {
					MinecraftServer server = ctx.getSource().m_81377_();
					for (Patron p : Patron.values()) {
						BlockPos s = spot(server, p), a = altar(server, p);
						// The lambda captures s and a once per patron. Each message shows the spot
						// and whether the shrine has risen.
						ctx.getSource().m_288197_(() -> Component.m_237113_(p.id() + ": "
								+ (p.god ? "overworld " : p.region().id().m_135815_() + " ")
								+ (s == null ? "-" : s.m_123341_() + " " + s.m_123343_())
								+ (a == null ? " (not risen)" : " (risen at y " + a.m_123342_() + ")")), false);
					}
					return 1;
				}))));
	}

	/** Saved altar heights of the shrines that have risen, by patron id. */
	static final class Data extends SavedData {
		final java.util.Map<String, Integer> built = new java.util.HashMap<>();

		static Data get(MinecraftServer server) {
			// The data lives in the overworld's storage for the daemons' shrines too, so one map
			// covers both worlds.
			return server.m_129783_().m_8895_().m_164861_(Data::load, Data::new, "shadowslave_old_gods");
		}

		private static Data load(net.minecraft.nbt.CompoundTag t) {
			Data d = new Data();
			net.minecraft.nbt.CompoundTag b = t.m_128469_("built");
			for (String k : b.m_128431_()) d.built.put(k, b.m_128451_(k));
			return d;
		}

		@Override
		public net.minecraft.nbt.CompoundTag m_7176_(net.minecraft.nbt.CompoundTag t) {
			net.minecraft.nbt.CompoundTag b = new net.minecraft.nbt.CompoundTag();
			built.forEach(b::m_128405_);
			t.m_128365_("built", b);
			return t;
		}
	}
}
