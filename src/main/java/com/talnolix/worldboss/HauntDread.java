package com.talnolix.worldboss;

import com.talnolix.clan.SpawnVillage;
import com.talnolix.party.Parties;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * The per-player dread gauge, 0 to 100. Nights under the open sky and lingering
 * alone or unlit in the dark raise it; a close party and lit villages lower it.
 * The gaps between haunt signs shorten as it climbs (see {@link #signGap}).
 */
public final class HauntDread {
	private HauntDread() {}

	/** The dread number's key in the player's persisted compound. */
	public static final String DREAD = "shadowslave_lantern_host_dread";

	private static final String OUTDOOR_DAY = "shadowslave_lantern_host_outdoor_day";
	private static final String COURAGE_DAY = "shadowslave_lantern_host_courage_day";

	/** Upper bound of the gauge. */
	static final float MAX = 100f;
	/** Added once per night spent under the open sky. */
	private static final float OUTDOOR_NIGHT = 2f;
	private static final float ALONE_PER_MIN = 0.25f;
	private static final float DARK_PER_MIN = 0.25f;
	private static final float LIT_VILLAGE_PER_MIN = 1f;
	/** Taken off once per day when enough of the party is close by. */
	private static final float DAILY_COURAGE = 1f;
	private static final int COURAGE_PARTY = 3;
	/** Day-time ticks between which it counts as night. */
	static final int NIGHT = 13000, DAWN = 23000;

	public static float get(ServerPlayer sp) {
		return persisted(sp).m_128457_(DREAD);
	}

	public static void set(ServerPlayer sp, float value) {
		// Clamped to 0..100, so a large add or subtract lands on the bound.
		persisted(sp).m_128350_(DREAD, Math.max(0f, Math.min(MAX, value)));
	}

	public static void add(ServerPlayer sp, float by) {
		set(sp, get(sp) + by);
	}

	/** One poll of the gauge; the per-minute terms only apply when {@code minute} is set. */
	static void tick(ServerPlayer sp, long day, int time, boolean minute) {
		CompoundTag tag = persisted(sp);
		boolean night = time >= NIGHT && time < DAWN;

		// The night's toll: each night under the open sky, counted once per day.
		BlockPos pos = sp.m_20183_();
		// Storing day + 1 keeps the stored marker from ever equalling the default 0 an unset key
		// reads as, so day 0 still counts.
		if (night && tag.m_128454_(OUTDOOR_DAY) != day + 1 && sp.m_9236_().m_45527_(pos)) {
			tag.m_128356_(OUTDOOR_DAY, day + 1);
			add(sp, OUTDOOR_NIGHT);
		}

		// The day's courage: enough party members within 16 blocks, counted once per day.
		List<ServerPlayer> party = Parties.online(sp);
		// Courage is recorded only when it is granted, so it keeps being checked through the day
		// until the party gathers.
		if (tag.m_128454_(COURAGE_DAY) != day + 1) {
			int close = 0;
			for (ServerPlayer m : party) {
				// Whether the player appears in their own party list decides whether 3 means two
				// companions or three.
				if (m.m_9236_() == sp.m_9236_() && m.m_20280_(sp) <= 16.0 * 16.0) close++;
			}
			if (close >= COURAGE_PARTY) {
				tag.m_128356_(COURAGE_DAY, day + 1);
				add(sp, -DAILY_COURAGE);
			}
		}

		if (!minute) return;

		// The world's hand: what it looks like around you, weighed once a minute.
		boolean lit = sp.m_284548_().m_46803_(pos) >= 8;
		// A lit spot, at light 8 or more, inside village walls or a village counts as safe and
		// always lowers dread, night or not.
		if (lit && (SpawnVillage.inWalls(sp.f_8924_, sp.m_20185_(), sp.m_20189_())
				|| sp.m_284548_().m_8802_(pos))) {
			add(sp, -LIT_VILLAGE_PER_MIN);
		} else if (darkHour(sp, time)) {
			// Alone means no other non-spectator player within 32 blocks.
			boolean alone = sp.m_284548_().m_8795_(
					p -> p != sp && !p.m_5833_() && p.m_20280_(sp) <= 32.0 * 32.0).isEmpty();
			// Alone and dark stack, so an unlit lone player gains 0.5 a minute.
			if (alone) add(sp, ALONE_PER_MIN);
			if (!lit) add(sp, DARK_PER_MIN);
		}
	}

	/** The hour dread counts from: night, or anywhere the light doesn't reach. */
	static boolean darkHour(ServerPlayer sp, int time) {
		return (time >= NIGHT && time < DAWN)
				|| sp.m_284548_().m_46803_(sp.m_20183_()) < 8;
	}

	/** The dread curve: 1800 ticks at no dread down to 600 at full, jittered so no two lulls match. */
	static long signGap(ServerPlayer sp) {
		float d = get(sp) / MAX;
		// At dread 50 the base is 1200 ticks; the jitter scales it by 0.6 to 1.4, giving 720 to
		// 1680.
		return (long) ((1800f - 1200f * d) * (0.6 + sp.m_217043_().m_188500_() * 0.8));
	}

	/** The player's persisted compound, where the gauge rides across death. */
	static CompoundTag persisted(ServerPlayer sp) {
		CompoundTag root = sp.getPersistentData();
		// Creates the compound on first use, so the returned tag is the one stored and writes
		// persist.
		if (!root.m_128441_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG)) {
			root.m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, new CompoundTag());
		}
		return root.m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
	}
}
