package com.talnolix.rift.weave;

import com.talnolix.rift.Seasons;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Proficiency that rises with use: the number of casts per form sets a
 * level from 0 to MAX, and each level buys a small power bump and a
 * shorter cooldown. Fast seasons can count a cast twice.
 */
public final class WeaveMastery {
	private WeaveMastery() {}

	/** Highest mastery level. */
	public static final int MAX = 5;

	private static CompoundTag tag(Player p) {
		var root = WeaveState.root(p);
		// Tag type 10 is a compound; a missing or differently typed entry is replaced with an
		// empty one.
		if (!root.m_128425_("mastery", 10))
			root.m_128365_("mastery", new CompoundTag());
		return root.m_128469_("mastery");
	}

	public static int casts(Player p, String form) {
		return tag(p).m_128451_(form);
	}

	/** Smooth curve: L1 @ 10, L2 @ 40, L3 @ 90, L4 @ 160, L5 @ 250. */
	public static int levelFor(int casts) {
		int l = 0;
		while (l < MAX && casts >= 10 * (l + 1) * (l + 1)) l++;
		return l;
	}

	public static int level(Player p, String form) {
		return levelFor(casts(p, form));
	}

	/** Effect scalar: L5 = x1.20. */
	public static double power(int level) { return 1.0 + 0.04 * level; }

	/** Cooldown haste: L5 = -10%. */
	public static double cooldown(int level) { return 1.0 - 0.02 * level; }

	/** One use of a form; announces a level-up. Fast seasons count a
		second cast on a coin flip. */
	public static void record(ServerPlayer p, String form, Component name) {
		var t = tag(p);
		int before = levelFor(t.m_128451_(form));
		// In a fast season a coin flip adds a second cast, so one use can move the count by 2.
		t.m_128405_(form, t.m_128451_(form) + 1
				+ (Seasons.weaveFast(p.f_8924_)
						&& p.m_217043_().m_188499_() ? 1 : 0));
		int after = levelFor(t.m_128451_(form));
		// One jump may skip a level and still announces only the final level.
		if (after > before)
			p.m_213846_(Component.m_237110_(
					"ssriftbound.weave.mastery.up", Weave.label(form),
					after).m_130940_(ChatFormatting.AQUA));
	}
}
