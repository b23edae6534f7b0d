/*
 * Holds one player's quest state and turns it into a CompoundTag and back. Starting a quest gives
 * it a zeroed counter per objective. Finishing moves it to the done set, or for a daily to the
 * claimed set. Dropping only removes it. Both clear the quest from the announced and tracked
 * lists. load wipes everything through clear before reading, so a tag that lacks a key leaves that
 * field at its default.
 */
package com.talnolix.quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * A player's quest state: active quests with a counter per objective,
 * finished quests, what is tracked, and today's dailies.
 */
public final class QuestLog {

	public static final int MAX_TRACKED = 3;

	/**
	 * Quest id to counters, one slot per objective in the objective list's order; insertion order
	 * is kept.
	 */
	final Map<ResourceLocation, int[]> active = new LinkedHashMap<>();
	final Set<ResourceLocation> done = new LinkedHashSet<>();
	/**
	 * Emptied of a quest each time it starts, finishes or is dropped, so every new run of a quest
	 * begins outside this set.
	 */
	final Set<ResourceLocation> announcedReady = new LinkedHashSet<>();
	final List<ResourceLocation> tracked = new ArrayList<>();
	boolean trackGoal = true;
	//Whether the player has chosen what the tracker follows.
	boolean trackChosen = false;
	//The dailies on offer, and the day they were drawn; -1 before any were.
	long dailyDay = -1;
	final List<ResourceLocation> dailies = new ArrayList<>();
	final Set<ResourceLocation> dailiesClaimed = new LinkedHashSet<>();

	public boolean isDone(ResourceLocation id) {
		return done.contains(id);
	}

	public boolean isActive(ResourceLocation id) {
		return active.containsKey(id);
	}

	@Nullable
	int[] progress(ResourceLocation id) {
		return active.get(id);
	}

	// --- mutation ---

	void start(QuestDef def) {
		// Starting a quest that is already active replaces its counters with zeros.
		active.put(def.id(), new int[def.objectives().size()]);
		announcedReady.remove(def.id());
	}

	void finish(QuestDef def) {
		active.remove(def.id());
		announcedReady.remove(def.id());
		tracked.remove(def.id());
		// Finished dailies go only to the claimed set, so isDone stays false for them.
		if (def.type() == QuestDef.Type.DAILY) dailiesClaimed.add(def.id());
		else done.add(def.id());
	}

	/** Abandonment: the quest is removed without being marked done. */
	void drop(ResourceLocation id) {
		active.remove(id);
		announcedReady.remove(id);
		tracked.remove(id);
	}

	/** Forgets all quest state. */
	public void clear() {
		active.clear();
		done.clear();
		announcedReady.clear();
		tracked.clear();
		trackGoal = true;
		trackChosen = false;
		dailyDay = -1;
		dailies.clear();
		dailiesClaimed.clear();
	}

	// --- persistence ---

	public CompoundTag save() {
		var tag = new CompoundTag();
		var act = new CompoundTag();
		// Cloned so the tag doesn't share the live counter array.
		active.forEach((id, progress) -> act.m_128385_(id.toString(), progress.clone()));
		tag.m_128365_("active", act);
		tag.m_128365_("done", ids(done));
		tag.m_128365_("announced", ids(announcedReady));
		tag.m_128365_("tracked", ids(tracked));
		tag.m_128379_("track_goal", trackGoal);
		tag.m_128379_("track_chosen", trackChosen);
		tag.m_128356_("daily_day", dailyDay);
		tag.m_128365_("dailies", ids(dailies));
		tag.m_128365_("dailies_claimed", ids(dailiesClaimed));
		return tag;
	}

	public void load(CompoundTag tag) {
		clear();
		CompoundTag act = tag.m_128469_("active");
		for (String key : act.m_128431_()) {
			var id = ResourceLocation.m_135820_(key);
			// Keys that don't parse as ids are skipped.
			if (id != null) active.put(id, act.m_128465_(key));
		}
		//8: lists of string tags
		read(tag.m_128437_("done", 8), done);
		read(tag.m_128437_("announced", 8), announcedReady);
		read(tag.m_128437_("tracked", 8), tracked);
		// A missing key reads as true, matching the default.
		trackGoal = !tag.m_128441_("track_goal") || tag.m_128471_("track_goal");
		trackChosen = tag.m_128471_("track_chosen");
		dailyDay = tag.m_128441_("daily_day") ? tag.m_128454_("daily_day") : -1;
		read(tag.m_128437_("dailies", 8), dailies);
		read(tag.m_128437_("dailies_claimed", 8), dailiesClaimed);
	}

	private static ListTag ids(Collection<ResourceLocation> ids) {
		var list = new ListTag();
		for (var id : ids) list.add(StringTag.m_129297_(id.toString()));
		return list;
	}

	private static void read(ListTag list, Collection<ResourceLocation> into) {
		for (Tag t : list) {
			var id = ResourceLocation.m_135820_(t.m_7916_());
			// Unparseable ids and repeats are skipped, which keeps the tracked list free of
			// duplicates.
			if (id != null && !into.contains(id)) into.add(id);
		}
	}
}
