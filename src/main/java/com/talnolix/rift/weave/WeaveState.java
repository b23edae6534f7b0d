package com.talnolix.rift.weave;

import com.talnolix.rift.item.RiftItems;
import com.talnolix.rift.skill.Skills;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The Weaver's own state: known Threads, the slot book, the selected slot
 * and the per-slot cooldowns and locks, kept under the PlayerPersisted tag.
 */
public final class WeaveState {

	private WeaveState() {}

	private static final String TAG = "ssr_weave";
	public static final int MAX_SLOTS = 6;

	// --- storage -----------------------------------------------------

	static CompoundTag root(Player p) {
		// Data under PlayerPersisted is kept across death by the platform, so known Threads and
		// slots survive respawn.
		CompoundTag data = p.getPersistentData();
		if (!data.m_128425_("PlayerPersisted", 10))
			data.m_128365_("PlayerPersisted", new CompoundTag());
		CompoundTag pp = data.m_128469_("PlayerPersisted");
		if (!pp.m_128425_(TAG, 10))
			pp.m_128365_(TAG, new CompoundTag());
		return pp.m_128469_(TAG);
	}

	private static CompoundTag known(Player p) {
		CompoundTag r = root(p);
		if (!r.m_128425_("known", 10))
			r.m_128365_("known", new CompoundTag());
		return r.m_128469_("known");
	}

	// --- knowledge ---------------------------------------------------

	/** 0 = unknown, 1 = learned, 2 = taught. */
	public static int knowledge(Player p, String id) {
		return known(p).m_128451_(id);
	}

	public static boolean knows(Player p, String id) {
		return knowledge(p, id) > 0;
	}

	public static void learn(Player p, String id, boolean taught) {
		// Never downgrades or upgrades an existing entry; once learned, taught status stays as
		// first recorded.
		if (!knows(p, id)) known(p).m_128405_(id, taught ? 2 : 1);
	}

	public static Set<String> knownIds(Player p) {
		// The returned set is the tag's key view; any Thread id stored, even an unknown one,
		// appears.
		return known(p).m_128431_();
	}

	/** Grants every starter Thread. */
	public static void ensureStarters(Player p) {
		for (ThreadDef d : ThreadData.all())
			if (d.starter()) learn(p, d.id(), false);
	}

	// --- slots -------------------------------------------------------

	/** Usable slots: 3 base plus skill and hall loom bonuses, capped at
		MAX_SLOTS. */
	public static int slots(Player p) {
		// Example: with a weave.slots flag of 2 and a hall loom, 3 + 2 + 2 = 7 is capped to 6.
		return Math.min(MAX_SLOTS, 3
				+ (int) Skills.flag(p, "weave.slots")
				+ (hasHall(p) ? 2 : 0));
	}

	/** Whether a hall loom is in the inventory. */
	public static boolean hasHall(Player p) {
		return p.m_150109_().m_36063_(new ItemStack(
				RiftItems.HALL_LOOM.get()));
	}

	/** Modifier cap: 2, or 3 with the weave.modslot skill. */
	public static int modSlots(Player p) {
		return Skills.flag(p, "weave.modslot") > 0 ? 3 : 2;
	}

	private static ListTag book(Player p) {
		CompoundTag r = root(p);
		// Tag type 9 is a list; reading it as a list of compounds (10) gives an empty list when
		// the elements have another type.
		if (!r.m_128425_("book", 9))
			r.m_128365_("book", new ListTag());
		ListTag b = r.m_128437_("book", 10);
		while (b.size() < MAX_SLOTS) b.add(new CompoundTag());
		return b;
	}

	public static CompoundTag slot(Player p, int i) {
		// Out-of-range indices return a detached empty compound, so writes to it are lost.
		return i >= 0 && i < MAX_SLOTS
				? book(p).m_128728_(i) : new CompoundTag();
	}

	public static boolean filled(CompoundTag s) {
		return !s.m_128461_("form").isEmpty()
				&& !s.m_128461_("elem").isEmpty();
	}

	public static void setSlot(Player p, int i, CompoundTag s) {
		if (i >= 0 && i < MAX_SLOTS) book(p).set(i, s);
	}

	public static void clearSlot(Player p, int i) {
		setSlot(p, i, new CompoundTag());
	}

	// --- hotbar & cooldowns -----------------------------------------

	public static int selected(Player p) {
		// Clamped on read as well, so a stored selection stays valid when the slot count shrinks,
		// such as after dropping the hall loom.
		return Math.max(0, Math.min(slots(p) - 1, root(p).m_128451_("sel")));
	}

	public static void select(Player p, int i) {
		root(p).m_128405_("sel", Math.max(0, Math.min(slots(p) - 1, i)));
	}

	public static long readyAt(Player p, int i) {
		// A missing entry reads as 0, meaning ready at once.
		return root(p).m_128469_("cd").m_128454_("s" + i);
	}

	public static void setReady(Player p, int i, long at) {
		CompoundTag r = root(p);
		if (!r.m_128425_("cd", 10))
			r.m_128365_("cd", new CompoundTag());
		r.m_128469_("cd").m_128356_("s" + i, at);
	}

	/** Locks a slot until the given game time. */
	public static void lock(Player p, int slot, long until) {
		CompoundTag r = root(p);
		if (!r.m_128425_("lock", 10))
			r.m_128365_("lock", new CompoundTag());
		r.m_128469_("lock").m_128356_("s" + slot, until);
	}

	public static long lockedUntil(Player p, int slot) {
		return root(p).m_128469_("lock").m_128454_("s" + slot);
	}

	// --- teaching rung ------------------------------------------------

	/** Learned Threads can always be shared; taught ones need the tutor
		skill and a weaver level of four per tier. */
	public static boolean canShare(Player p, String id) {
		int k = knowledge(p, id);
		if (k == 0) return false;
		if (k == 1) return true;
		ThreadDef d = ThreadData.get(id);
		// Example: a tier 2 taught Thread needs the tutor skill and weaver level 8.
		return d != null
				&& Skills.flag(p, "weave.tutor") > 0
				&& Skills.level(p, "weaver") >= d.tier() * 4;
	}

	public static int shareLevel(String id) {
		ThreadDef d = ThreadData.get(id);
		// An unknown id reports 4, the same as tier 1.
		return d == null ? 4 : d.tier() * 4;
	}
}
