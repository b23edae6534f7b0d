package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Allies;
import com.talnolix.aspect.Buffs;
import com.talnolix.entity.AtomicSovereign;
import com.talnolix.entity.GMutant;
import com.talnolix.gate.GateMob;
import com.talnolix.party.Parties;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Shared helpers for the moth aspects: temporary light and web blocks, particle colours,
 * ally checks, and flight granting, landing and grounding.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class MothKit {

	/**
	 * Records where a light block was placed so it can be removed later, even after the entity has
	 * left that dimension.
	 */
	private record Glow(ResourceKey<Level> dim, BlockPos pos) {}

	/**
	 * until is the server tick count at which the web is due to be cleared.
	 */
	private record Web(ResourceKey<Level> dim, BlockPos pos, long until) {}

	// entity id -> the light block currently placed for it
	private static final Map<UUID, Glow> GLOWS = new HashMap<>();
	// entity id -> server tick of its last glow() call
	private static final Map<UUID, Integer> GLOW_SEEN = new HashMap<>();
	/**
	 * Webs are not keyed by position, so the same spot can be listed twice; the second removal
	 * finds no cobweb and does nothing.
	 */
	private static final List<Web> WEBS = new ArrayList<>();

	public static final DustParticleOptions PALE_GOLD = dust(15917728, 1.2F);
	public static final DustParticleOptions TEAL = dust(5228736, 1.1F);
	public static final DustParticleOptions WHITE_GOLD = dust(16774352, 1.3F);
	public static final DustParticleOptions SUN = dust(16762944, 1.5F);

	private MothKit() {}

	public static DustParticleOptions dust(int rgb, float size) {
		// Splits 0xRRGGBB into three 0..1 floats, for example 15917728 = 0xF2E0A0 gives 242/255,
		// 224/255, 160/255.
		return new DustParticleOptions(new Vector3f((rgb >> 16 & 0xFF) / 255.0F, (rgb >> 8 & 0xFF) / 255.0F,
				(rgb & 0xFF) / 255.0F), size);
	}

	/** Dust whose hue cycles with time; offset shifts the hue. */
	public static DustParticleOptions rainbow(long time, int offset) {
		// Seven degrees of hue per tick and forty per offset step, so the cycle repeats every
		// 360/7, about 51 ticks. Time is expected to be non-negative, because a negative remainder
		// would give a negative hue.
		float h = (time * 7L + offset * 40) % 360L / 360.0F;
		// HSBtoRGB sets the alpha byte, which is masked off below.
		int rgb = Color.HSBtoRGB(h, 0.55F, 1.0F);
		return dust(rgb & 0xFFFFFF, 1.0F);
	}

	/**
	 * Keeps a light block at the entity's eyes. Must be called repeatedly; a glow that
	 * isn't refreshed for 60 ticks is removed by the server tick.
	 */
	public static void glow(Entity e, int level) {
		if (!(e.m_9236_() instanceof ServerLevel sl)) return;
		// This is recorded before any early return, so even a glow that cannot be placed keeps its
		// entry alive and is expired by the server tick.
		GLOW_SEEN.put(e.m_20148_(), sl.m_7654_().m_129921_());
		BlockPos want = BlockPos.m_274561_(e.m_20185_(), e.m_20188_(), e.m_20189_());
		Glow have = GLOWS.get(e.m_20148_());
		// already lit at the right spot with the right level
		if (have != null && have.dim() == sl.m_46472_() && have.pos().equals(want)
				&& sl.m_8055_(want).m_60713_(Blocks.f_152480_)
				&& sl.m_8055_(want).m_61143_(LightBlock.f_153657_) == level) return;
		BlockPos at = null;
		// Tries the eye block first, then the blocks above and below. A spot is accepted if it is
		// air or is this entity's own current light.
		for (BlockPos p : new BlockPos[]{want, want.m_7494_(), want.m_7495_()}) {
			BlockState s = sl.m_8055_(p);
			if (s.m_60795_() || s.m_60713_(Blocks.f_152480_) && have != null && p.equals(have.pos())) {
				at = p;
				break;
			}
		}
		// The old light is always removed before placing a new one, because the level or position
		// changed. If no spot is free, the entity is left unlit.
		unglow(e.m_20194_(), e.m_20148_());
		if (at == null) return;
		// The light level is clamped to 0..15 to match the range of the LightBlock property.
		sl.m_7731_(at, Blocks.f_152480_.m_49966_()
				.m_61124_(LightBlock.f_153657_, Math.max(0, Math.min(15, level))), 3);
		GLOWS.put(e.m_20148_(), new Glow(sl.m_46472_(), at));
	}

	public static void unglow(MinecraftServer server, UUID id) {
		Glow g = GLOWS.remove(id);
		if (g == null || server == null) return;
		ServerLevel sl = server.m_129880_(g.dim());
		// The block is only cleared if its chunk is loaded and it is still a light, so a block
		// placed over the light is not erased.
		if (sl != null && sl.m_46749_(g.pos()) && sl.m_8055_(g.pos()).m_60713_(Blocks.f_152480_))
			sl.m_7731_(g.pos(), Blocks.f_50016_.m_49966_(), 3);
	}

	/** Places a cobweb in an air block; it is cleared again after the given ticks. */
	public static void web(ServerLevel level, BlockPos pos, int ticks) {
		// Only air is replaced, so existing blocks are never overwritten or later cleared by
		// mistake.
		if (!level.m_8055_(pos).m_60795_()) return;
		level.m_7731_(pos, Blocks.f_50033_.m_49966_(), 3);
		// The position is stored as an immutable copy, because the caller may pass a mutable
		// position it reuses.
		WEBS.add(new Web(level.m_46472_(), pos.m_7949_(), level.m_7654_().m_129921_() + ticks));
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// The handler runs once per tick, in the END phase.
		if (event.phase != TickEvent.Phase.END) return;
		MinecraftServer server = event.getServer();
		int now = server.m_129921_();
		if (!WEBS.isEmpty()) {
			Iterator<Web> it = WEBS.iterator();
			while (it.hasNext()) {
				Web w = it.next();
				// A web stays until the tick count reaches until; with ticks of 0 or less it is
				// cleared on the next server tick.
				if (now < w.until()) continue;
				it.remove();
				ServerLevel sl = server.m_129880_(w.dim());
				if (sl != null && sl.m_46749_(w.pos()) && sl.m_8055_(w.pos()).m_60713_(Blocks.f_50033_))
					sl.m_7731_(w.pos(), Blocks.f_50016_.m_49966_(), 3);
			}
		}
		// once a second, drop glows that stopped being refreshed
		if (now % 20 == 7 && !GLOW_SEEN.isEmpty()) {
			Iterator<Map.Entry<UUID, Integer>> it = GLOW_SEEN.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<UUID, Integer> e = it.next();
				if (now - e.getValue() < 60) continue;
				it.remove();
				unglow(server, e.getKey());
			}
		}
	}

	@SubscribeEvent
	public static void onStopping(ServerStoppingEvent event) {
		MinecraftServer server = event.getServer();
		// The keys are copied first, because unglow removes entries from GLOWS while the loop
		// runs.
		for (UUID id : new ArrayList<>(GLOWS.keySet())) unglow(server, id);
		GLOW_SEEN.clear();
		// Leftover webs are cleared on stop so they are not saved into the world.
		for (Web w : WEBS) {
			ServerLevel sl = server.m_129880_(w.dim());
			if (sl != null && sl.m_46749_(w.pos()) && sl.m_8055_(w.pos()).m_60713_(Blocks.f_50033_))
				sl.m_7731_(w.pos(), Blocks.f_50016_.m_49966_(), 3);
		}
		WEBS.clear();
	}

	/**
	 * Targets the moth aspects may harm: wither, ender dragon, creeper, gate mobs,
	 * spilled gate mobs, atomic sovereigns, mutants, nightmare raid and wave mobs,
	 * and Monster Zero players.
	 */
	public static boolean ruiner(LivingEntity e) {
		if (e instanceof WitherBoss || e instanceof EnderDragon || e instanceof Creeper)
			return true;
		if (e instanceof GateMob) return true;
		if (e instanceof AtomicSovereign || e instanceof GMutant) return true;
		// Gate-spilled mobs are recognised only by the presence of this persistent key, not by its
		// value.
		if (e.getPersistentData().m_128441_("shadowslave_gate_spill")) return true;
		if (e.m_19880_().contains("shadowslave.nightmare_raid")
				|| e.m_19880_().contains("shadowslave.sn_wave")) return true;
		return e instanceof ServerPlayer p && MonsterZero.is(p);
	}

	/**
	 * Allies are: the player, party members, the player's tamed animals, and entities
	 * allied to the player or to a party member.
	 */
	public static boolean ally(ServerPlayer sp, Entity e) {
		if (e == sp) return true;
		// Another player counts as an ally only through the party; tamed animals and allied
		// entities are checked after this line.
		if (e instanceof ServerPlayer p) return Parties.sameParty(sp.m_20148_(), p.m_20148_());
		if (e instanceof TamableAnimal t && t.m_21830_(sp)) return true;
		// Entities allied to a party member count too, not only those allied to the caster.
		UUID owner = e instanceof LivingEntity le ? Allies.allyOf(le) : null;
		return owner != null && (owner.equals(sp.m_20148_()) || Parties.sameParty(sp.m_20148_(), owner));
	}

	/** Living allies within the radius of a point. */
	public static List<LivingEntity> allies(ServerPlayer sp, Vec3 at, double radius) {
		// The box search is cheap but square, so the distance test trims it to a sphere of the
		// given radius.
		return sp.m_284548_().m_6443_(LivingEntity.class,
				new AABB(at, at).m_82400_(radius),
				e -> e.m_6084_() && !e.m_5833_() && e.m_20182_().m_82554_(at) <= radius
						&& ally(sp, e));
	}

	/** The caster's own echo. */
	public static boolean isOwnEcho(ServerPlayer sp, Entity e) {
		return e instanceof Mob m && m.m_19880_().contains("shadowslave.echo")
				&& sp.m_20148_().equals(Allies.allyOf(m));
	}

	/** The online player with this uuid, or null. */
	public static Entity online(MinecraftServer server, UUID id) {
		return id == null ? null : server.m_6846_().m_11259_(id);
	}

	/** The player data compound that survives death. */
	public static CompoundTag persisted(Player p) {
		CompoundTag root = p.getPersistentData();
		// The compound is created on first use, so callers can always write into it.
		if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
		return root.m_128469_("PlayerPersisted");
	}

	/** Daylight in the open, without rain. */
	public static boolean inSun(ServerPlayer sp) {
		ServerLevel l = sp.m_284548_();
		// Rain blocks sun, but darkTime deliberately does not treat rain as dark, so both can be
		// false at once.
		return l.m_6042_().f_223549_() && l.m_46461_() && !l.m_46471_()
				&& l.m_45527_(BlockPos.m_274446_(sp.m_146892_()));
	}

	/** Night, a covered sky, or a dimension without skylight. Weather is ignored. */
	public static boolean darkTime(ServerPlayer sp) {
		ServerLevel l = sp.m_284548_();
		return !l.m_6042_().f_223549_()
				|| !l.m_46461_()
				|| !l.m_45527_(BlockPos.m_274446_(sp.m_146892_()));
	}

	/**
	 * Takes back flight granted under this flag: clears the flag and, for survival-like
	 * players, removes flight and gives a short slow fall.
	 */
	public static void land(ServerPlayer sp, String flag) {
		CompoundTag tag = MothKit.persisted(sp);
		// Only flight granted under this flag is taken back; flight from any other source is left
		// alone.
		if (!tag.m_128471_(flag)) return;
		tag.m_128473_(flag);
		// The flag is cleared even for creative or spectator players, so a later switch back to
		// survival does not revoke flight.
		if (!survivalLike(sp)) return;
		Abilities ab = sp.m_150110_();
		ab.f_35936_ = false;
		ab.f_35935_ = false;
		// Resets the fly speed to its default of 0.05.
		ab.m_35943_(0.05f);
		sp.m_6885_();
		// 100 ticks of slow fall keep a player who drops out of the air from taking fall damage.
		sp.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 100, 0, false, false, true));
	}

	/** Grants flight and marks it with the flag so land() can take it back. */
	public static void grantFlight(ServerPlayer sp, String flag) {
		if (!survivalLike(sp)) return; // DON'T tag creative/spectator players
		Abilities ab = sp.m_150110_();
		if (!ab.f_35936_) { ab.f_35936_ = true; sp.m_6885_(); } // only when not already allowed
		// The flag is set even if flight was already allowed, so land() will later revoke flight
		// that came from elsewhere.
		MothKit.persisted(sp).m_128379_(flag, true);
	}

	/** Survival or adventure only. */
	public static boolean survivalLike(ServerPlayer sp) {
		GameType g = sp.f_8941_.m_9290_();
		return g == GameType.SURVIVAL || g == GameType.ADVENTURE;
	}

	/**
	 * Pulls an entity down. Players also lose Monster Zero wings, flight (survival-like
	 * only) and elytra gliding, and are marked grounded for 40 ticks.
	 */
	public static void ground(LivingEntity e, double pull) {
		if (e instanceof ServerPlayer p) {
			if (Buffs.active(p, "monster_zero_wings")) Buffs.end(p, "monster_zero_wings");
			if (p.m_150110_().f_35935_ && survivalLike(p)) { p.m_150110_().f_35935_ = false; p.m_6885_(); }
			if (p.m_21255_()) p.m_36321_();
			// Stores a game-time deadline 40 ticks ahead; grounded() compares against it.
			MothKit.persisted(p).m_128356_("shadowslave_moth_grounded", p.m_284548_().m_46467_() + 40);
		}
		// Horizontal speed is cut to 30% and the entity is always pushed downward, whatever the
		// sign of pull.
		e.m_20334_(e.m_20184_().f_82479_ * 0.3, -Math.abs(pull), e.m_20184_().f_82481_ * 0.3);
		e.f_19864_ = true; // push the velocity even if they aren't "damaged"
	}

	/** Whether the player is still inside the window set by ground(). */
	public static boolean grounded(ServerPlayer sp) {
		// A missing key reads as 0, so a player who was never grounded is not grounded.
		return sp.m_284548_().m_46467_() < MothKit.persisted(sp).m_128454_("shadowslave_moth_grounded");
	}

	/** Flying or gliding players, entities already falling, and floating no-gravity mobs. */
	public static boolean airborne(LivingEntity e) {
		if (e instanceof Player p && (p.m_150110_().f_35935_ || p.m_21255_())) return true;
		// An entity counts as falling only after more than 1.5 blocks of fall, which filters out
		// small hops and steps.
		return !e.m_20096_() && !e.m_20069_() && e.f_19789_ > 1.5F
				|| (e instanceof Mob m && (m.m_20068_() && !m.m_20096_()));
	}
}
