package com.talnolix.gate;

import com.talnolix.TalnoLix;
import com.talnolix.config.SoulConfig;
import com.talnolix.creature.CreatureDef;
import com.talnolix.creature.CreatureRank;
import com.talnolix.gathering.Gathering;
import com.talnolix.gathering.Unnamed;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * White gates: gates that open white, spill Unnamed around themselves while
 * players are near, and fade them again when the gate closes.
 */
public final class WhiteGates {
	/** Persistent-data key marking a mob with its gate's id + 1. */
	public static final String FROM = "shadowslave_white_gate";

	private WhiteGates() {}

	/** Whether the player is inside a gate pocket. */
	public static boolean inGate(Player player) {
		return Gates.inPocket(player);
	}

	/** Set by {@link #forceNext()}; consumed by the next {@link #roll}. */
	private static boolean forceNext;

	public static void forceNext() { forceNext = true; }

	/** Whether this open should come up white. A forced rank never does;
	 *  otherwise only in the overworld with gathering enabled, at
	 *  WHITE_GATE_CHANCE. */
	static boolean roll(ServerLevel level, @Nullable CreatureRank forced) {
		// The force flag wins even over a forced rank and is cleared here, so one forceNext() call
		// affects exactly one roll.
		if (forceNext) { forceNext = false; return true; }
		if (forced != null) return false;
		// Only the overworld qualifies; any other dimension never opens white.
		if (!SoulConfig.GATHERING_ENABLED.get() || level.m_46472_() != Level.f_46428_) return false;
		// A uniform draw in [0, 1) below the configured chance, so 0 never opens white and 1
		// always does.
		return level.m_213780_().m_188500_() < SoulConfig.WHITE_GATE_CHANCE.get();
	}

	/** Logs the opening and notifies the gathering. */
	static void opened(MinecraftServer server, Gate gate) {
		TalnoLix.LOGGER.info("Shadow Slave: Gate #{} opened white", gate.id);
		Gathering.whiteGateOpened(server);
	}

	public static int openCount(MinecraftServer server) {
		int n = 0;
		// Counts only gates both white and currently OPEN; closed or broken white gates are
		// excluded.
		for (Gate gate : GateData.get(server).gates.values()) {
			if (gate.white && gate.state == Gate.State.OPEN) n++;
		}
		return n;
	}

	public static List<BlockPos> openAt(MinecraftServer server) {
		return GateData.get(server).gates.values().stream()
				.filter(gate -> gate.white && gate.state == Gate.State.OPEN)
				.map(gate -> gate.pos).toList();
	}

	// ── the hunt ──

	/** The creature rank of the Unnamed a white gate spills, read from the
	 *  players nearby at the time of the call. */
	public static CreatureRank unnamedRank(ServerLevel level, BlockPos at) {
		// Highest soul rank among players within 64 blocks (at least AWAKENED),
		// mapped to a creature rank.
		Rank top = Rank.AWAKENED;
		for (ServerPlayer player : level.m_6907_()) {
			// Squared distances are compared to avoid a square root; 64 blocks becomes 4096.
			if (player.m_20238_(Vec3.m_82512_(at)) > 64.0 * 64.0) continue;
			Rank rank = SoulDataHelper.get(player).map(SoulData::getRank).orElse(Rank.NONE);
			// A player without soul data counts as NONE, which never beats the AWAKENED floor.
			if (rank.ordinal() > top.ordinal()) top = rank;
		}
		// Because top starts at AWAKENED, the NONE, ASPIRANT and SLEEPER case is only reached if
		// those ranks order above AWAKENED.
		CreatureRank base = switch (top) {
			case NONE, ASPIRANT, SLEEPER -> CreatureRank.DORMANT;
			case AWAKENED -> CreatureRank.AWAKENED;
			case ASCENDED -> CreatureRank.FALLEN;
			case TRANSCENDENT -> CreatureRank.CORRUPTED;
			case SUPREME -> CreatureRank.GREAT;
			case SACRED -> CreatureRank.CURSED;
			default -> CreatureRank.UNHOLY;
		};
		return base;
	}

	/** The Unnamed pool for a rank — {@link Gates}'. */
	public static List<CreatureDef> pool(CreatureRank rank) { return Gates.pool(rank); }

	/** Spill Unnamed while the gate is open and someone is near it, at most
	 *  once per WHITE_GATE_SPILL_SECONDS and up to WHITE_GATE_MAX_UNNAMED. */
	static void tick(ServerLevel level, Gate gate, long now) {
		if (!SoulConfig.GATHERING_ENABLED.get()) return;
		long interval = SoulConfig.WHITE_GATE_SPILL_SECONDS.get() * 20L;
		// A lastSpill of 0 means the gate has never spilled, so the first spill skips the interval
		// check.
		if (gate.lastSpill != 0 && now - gate.lastSpill < interval) return;
		// Spectators do not count as near; the spill radius is 96 blocks, wider than the 64 used
		// to pick the rank.
		boolean near = level.m_6907_().stream()
				.anyMatch(p -> !p.m_5833_() && p.m_20238_(Vec3.m_82512_(gate.pos)) < 96.0 * 96.0);
		if (!near) return;
		// The timer restarts as soon as someone is near, even if the cap leaves nothing to spawn.
		gate.lastSpill = now;

		int cap = SoulConfig.WHITE_GATE_MAX_UNNAMED.get();
		AABB bounds = new AABB(gate.pos).m_82377_(48, 24, 48);
		int live = level
				.m_6443_(Mob.class, bounds,
						mob -> mob.m_6084_() && mob.getPersistentData().m_128451_(FROM) == gate.id + 1)
				.size();
		// Two or three per spill, trimmed to the room left under the cap; at or above the cap n is
		// zero or negative and the loop does nothing.
		int n = Math.min(cap - live, 2 + level.m_213780_().m_188503_(2));
		CreatureRank rank = unnamedRank(level, gate.pos);
		RandomSource random = level.m_213780_();
		for (int i = 0; i < n; i++) {
			double angle = random.m_188500_() * Math.PI * 2;
			// Spots land 4 to 10 blocks out on a random bearing, then snap to the surface.
			double radius = 4 + random.m_188500_() * 6;
			int x = gate.pos.m_123341_() + (int) Math.round(Math.cos(angle) * radius);
			int z = gate.pos.m_123343_() + (int) Math.round(Math.sin(angle) * radius);
			BlockPos spot = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
			// Both the surface block and the one below must be free of fluid, so spawns never land
			// in or on water or lava.
			if (level.m_6425_(spot).m_76178_() && level.m_6425_(spot.m_7495_()).m_76178_()) {
				Mob mob = Unnamed.spawn(level, spot, rank, "gate");
				if (mob != null) mob.getPersistentData().m_128405_(FROM, gate.id + 1);
			}
		}
		// The sound plays whenever a spawn was attempted, even if every spot was rejected.
		if (n > 0) level.m_5594_(null, gate.pos, SoundEvents.f_215781_, SoundSource.HOSTILE, 0.8f, 1.6f);
	}

	/** Fades this gate's Unnamed and reports the closing. */
	static void closed(MinecraftServer server, Gate gate, List<ServerPlayer> inside) {
		ServerLevel level = server.m_129880_(gate.dim);
		if (level != null) {
			// The search box is twice the spill box, catching Unnamed that wandered after
			// spawning.
			AABB bounds = new AABB(gate.pos).m_82377_(96, 48, 96);
			for (Mob mob : level.m_6443_(Mob.class, bounds,
					m -> m.getPersistentData().m_128451_(FROM) == gate.id + 1)) {
				Unnamed.fade(level, mob);
			}
		}
		Gathering.whiteGateClosed(server, gate.pos, inside);
	}

	/** Spawns four Unnamed around a broken gate and warns nearby players. */
	static void broken(MinecraftServer server, Gate gate) {
		ServerLevel level = server.m_129880_(gate.dim);
		if (level == null) return;
		CreatureRank rank = unnamedRank(level, gate.pos);
		RandomSource random = level.m_213780_();
		for (int i = 0; i < 4; i++) {
			// Offsets run from -6 to 6 on each axis, with no fluid check, and these mobs get no
			// gate tag, so a later close never fades them.
			BlockPos spot = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
					gate.pos.m_7918_(random.m_188503_(13) - 6, 0, random.m_188503_(13) - 6));
			Unnamed.spawn(level, spot, rank, "gate");
		}
		Component msg = Component.m_237110_("gathering.shadowslave.white_broke", gate.pos.m_123341_(), gate.pos.m_123343_())
				.m_130940_(ChatFormatting.RED);
		for (ServerPlayer player : level.m_6907_()) {
			// The warning reaches players within 160 blocks in the gate's dimension.
			if (player.m_20238_(Vec3.m_82512_(gate.pos)) < 160.0 * 160.0) player.m_213846_(msg);
		}
		Gathering.whiteGateEnded(server);
	}
}
