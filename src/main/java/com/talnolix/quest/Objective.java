package com.talnolix.quest;

import com.google.gson.JsonObject;
import com.talnolix.creature.CreatureClass;
import com.talnolix.creature.CreatureDef;
import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Research;
import com.talnolix.util.Guide;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/** One objective of a quest, as written in the data pack. Kill and event objectives are counted as they happen; the rest are states checked against the player. */
public record Objective(
		//The kind; decides which of the fields below apply.
		Kind kind,
		/** How many are needed. Milestones and flags always need one, as does research on a named creature. */
		int count,
		/** The guide step for a milestone. */
		@Nullable String step,
		/** The creature an objective names: the one to kill, or to research. */
		@Nullable ResourceLocation entity,
		/** A kill: any creature of this class. */
		@Nullable CreatureClass cls,
		/** A kill: any creature of at least this rank. */
		@Nullable CreatureRank rank,
		/** A kill: a boss of any class. */
		boolean boss,
		/** A kill: only within this dimension, rather than anywhere the hunt happens. */
		@Nullable ResourceLocation dimension,
		/** An event objective: the id, one of the events the mod reports. */
		@Nullable String event,
		/** A collect objective: the item. The amount is {@link #need}. */
		@Nullable ResourceLocation item,
		/** Whether the handing over takes the items or only asks to see them. */
		boolean consume,
		/** A research objective's threshold. Unused otherwise. */
		Research.Level level,
		/** A flag objective: which nbt tag under {@code PlayerPersisted} it reads... */
		@Nullable String flagTag,
		/** ...which key in that tag... */
		@Nullable String flag,
		/** ...and the translation key that describes it. */
		@Nullable String text) {

	/**
	 * Kill and event objectives keep a counter in the quest log; every other kind is read fresh
	 * from the player by lookUp.
	 */
	public boolean counted() {
		return kind == Kind.KILL || kind == Kind.EVENT;
	}

	/**
	 * The target the progress is compared with. A milestone or flag is met or not, so it needs
	 * one; research on a named creature is one creature reaching the level.
	 */
	public int need() {
		return switch (kind) {
			case MILESTONE, FLAG -> 1;
			case RESEARCH -> entity == null ? count : 1;
			default -> count;
		};
	}

	static Objective parse(JsonObject o) {
		var kind = Kind.byId(GsonHelper.m_13906_(o, "type"));
		// A count of zero or below becomes one, so no objective is met before anything happens.
		var count = Math.max(1, GsonHelper.m_13824_(o, "count", 1));
		String step = o.has("step") ? GsonHelper.m_13906_(o, "step") : null;
		// A milestone without a step, or with a step the guide does not know, fails the whole
		// quest file here rather than later.
		if (kind == Kind.MILESTONE && (step == null || !Guide.STEPS.contains(step)))
			throw new IllegalArgumentException("Unknown guide step " + step);
		var entity = o.has("entity") ? new ResourceLocation(GsonHelper.m_13906_(o, "entity")) : null;
		var cls = o.has("class") ? CreatureClass.byId(GsonHelper.m_13906_(o, "class"), null) : null;
		if (o.has("class") && cls == null)
			throw new IllegalArgumentException("Unknown class " + GsonHelper.m_13906_(o, "class"));
		var rank = o.has("rank") ? CreatureRank.byId(GsonHelper.m_13906_(o, "rank"), null) : null;
		if (o.has("rank") && rank == null)
			throw new IllegalArgumentException("Unknown rank " + GsonHelper.m_13906_(o, "rank"));
		var boss = GsonHelper.m_13855_(o, "boss", false);
		var dimension = o.has("dimension") ? new ResourceLocation(GsonHelper.m_13906_(o, "dimension")) : null;
		var event = o.has("event") ? GsonHelper.m_13906_(o, "event") : null;
		if (kind == Kind.EVENT && (event == null || !Quests.EVENTS.contains(event)))
			throw new IllegalArgumentException("Unknown event " + event);
		var item = o.has("item") ? new ResourceLocation(GsonHelper.m_13906_(o, "item")) : null;
		if (kind == Kind.COLLECT && item == null)
			throw new IllegalArgumentException("A collect objective needs an item");
		var consume = GsonHelper.m_13855_(o, "consume", false);
		// Research defaults to GLIMPSED when no level is given. UNKNOWN is refused, since every
		// creature would already meet it.
		var level = Research.Level.GLIMPSED;
		if (o.has("level")) {
			String id = GsonHelper.m_13906_(o, "level");
			// Cleared so that an id matching no level is caught by the check below.
			level = null;
			for (var l : Research.Level.values())
				if (l.id().equals(id)) level = l;
			if (level == null || level == Research.Level.UNKNOWN)
				throw new IllegalArgumentException("Unknown research level " + id);
		}
		var flagTag = o.has("tag") ? GsonHelper.m_13906_(o, "tag") : null;
		var flag = o.has("flag") ? GsonHelper.m_13906_(o, "flag") : null;
		var text = o.has("text") ? GsonHelper.m_13906_(o, "text") : null;
		if (kind == Kind.FLAG && (flagTag == null || flag == null || text == null))
			throw new IllegalArgumentException("A flag objective needs a tag, a flag and a text");
		return new Objective(kind, count, step, entity, cls, rank, boss, dimension, event, item,
				consume, level, flagTag, flag, text);
	}

	/** Whether a kill objective wants this death. The rank is the mob's own if it has one, else its definition's. */
	boolean matchesKill(Mob mob, @Nullable CreatureDef def) {
		if (kind != Kind.KILL) return false;
		// The dimension test comes first, so it narrows named-creature kills as well as class and
		// rank kills.
		if (dimension != null && !mob.m_9236_().m_46472_().m_135782_().equals(dimension)) return false;
		if (entity != null)
			return entity.equals(net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_()));
		// Without a creature definition only a named-entity objective can match.
		if (def == null) return false;
		if (cls != null && def.cls() != cls) return false;
		if (boss && !def.boss()) return false;
		if (rank != null) {
			var r = com.talnolix.creature.Creatures.rankOf(mob);
			// Ranks compare by enum order, so the objective's rank and every rank declared after
			// it pass.
			if ((r == null ? def.rank() : r).ordinal() < rank.ordinal()) return false;
		}
		return true;
	}

	/** The current value of an objective that is checked rather than counted. */
	int lookUp(ServerPlayer sp) {
		return switch (kind) {
			case MILESTONE -> step != null && Guide.has(sp, step) ? 1 : 0;
			// Missing tags read as empty, so an unset flag counts as zero, not as an error.
			case FLAG -> sp.getPersistentData().m_128469_("PlayerPersisted").m_128469_(flagTag)
					.m_128471_(flag) ? 1 : 0;
			case RESEARCH -> {
				var data = com.talnolix.soul.SoulDataHelper.get(sp).orElse(null);
				if (data == null) yield 0;
				if (entity != null)
					yield com.talnolix.creature.Research.level(data, entity).atLeast(level) ? 1 : 0;
				// Capped at count, so progress never shows more than the target, such as 5 of 3.
				yield Math.min(count, com.talnolix.creature.Research.countAtLeast(data, level));
			}
			case COLLECT -> Math.min(count, carried(sp));
			default -> 0;
		};
	}

	/** How many of the item the player carries in the main inventory and offhand. Memories are not counted. */
	int carried(ServerPlayer sp) {
		// An item id absent from the registry counts as zero carried.
		var it = item == null ? null : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(item);
		if (it == null) return 0;
		var inv = sp.m_150109_();
		int n = 0;
		for (var s : inv.f_35974_) if (s.m_150930_(it) && !com.talnolix.memory.MemoryDef.isMemory(s)) n += s.m_41613_();
		for (var s : inv.f_35976_) if (s.m_150930_(it) && !com.talnolix.memory.MemoryDef.isMemory(s)) n += s.m_41613_();
		return n;
	}

	/** The hand-over: takes up to the needed amount of the item. Memories are never taken. */
	void take(ServerPlayer sp) {
		var it = item == null ? null : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(item);
		if (it == null) return;
		// Takes count, the same figure need() returns for a collect objective.
		int left = count;
		var inv = sp.m_150109_();
		for (var list : List.of(inv.f_35974_, inv.f_35976_))
			for (var s : list) {
				// Stops once enough is taken. The break leaves only the current list, so the
				// offhand loop runs again but takes nothing.
				if (left <= 0) break;
				if (s.m_150930_(it) && !com.talnolix.memory.MemoryDef.isMemory(s)) {
					int n = Math.min(left, s.m_41613_());
					s.m_41774_(n);
					left -= n;
				}
			}
		// Marks the inventory changed so the emptied slots are saved and synced.
		inv.m_6596_();
	}

	public MutableComponent describe() {
		MutableComponent c = switch (kind) {
			case MILESTONE -> Component.m_237115_("advancements.shadowslave.guide." + step + ".description");
			case FLAG -> Component.m_237115_(text);
			case RESEARCH -> entity != null
					? Component.m_237110_("quest.shadowslave.objective.research",
							entityName(entity), Component.m_237115_(level.translationKey()))
					: Component.m_237110_("quest.shadowslave.objective.research_any",
							Component.m_237115_(level.translationKey()));
			case COLLECT -> {
				var it = item == null ? null : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(item);
				// An unregistered item shows its raw id rather than failing.
				var what = it == null ? Component.m_237113_(String.valueOf(item)) : it.m_41466_();
				yield Component.m_237110_(consume ? "quest.shadowslave.objective.hand_over"
						: "quest.shadowslave.objective.carry", what);
			}
			// Kill wording goes by priority: named creature, then boss, then class, then rank. A
			// kill with both class and rank shows only the class.
			case KILL -> entity != null
					? Component.m_237110_("quest.shadowslave.objective.kill", entityName(entity))
					: boss ? Component.m_237115_("quest.shadowslave.objective.kill_boss")
					: cls != null ? Component.m_237110_("quest.shadowslave.objective.kill_class",
							Component.m_237115_(cls.translationKey()))
					: rank != null ? Component.m_237110_("quest.shadowslave.objective.kill_rank",
							Component.m_237115_(rank.translationKey()))
					: Component.m_237115_("quest.shadowslave.objective.kill_any");
			case EVENT -> Component.m_237115_("quest.shadowslave.event." + event);
		};
		// Only kills carry a dimension in their wording, matching matchesKill, the only place the
		// dimension is checked.
		if (dimension != null && kind == Kind.KILL)
			c = Component.m_237110_("quest.shadowslave.objective.in", c,
					Component.m_237115_("quest.shadowslave.dimension." + dimension.m_135827_()
							+ "." + dimension.m_135815_()));
		return c;
	}

	private static net.minecraft.network.chat.Component entityName(ResourceLocation id) {
		var type = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(id);
		return type == null ? Component.m_237113_(id.toString()) : type.m_20676_();
	}

	public enum Kind {
		/** A guide step reached: one tick. */
		MILESTONE,
		/** A creature's death, counted as it happens. */
		KILL,
		/** A named event the mod reports. Counted. */
		EVENT,
		/** A creature researched to at least a level: one tick. Without a named creature, how many creatures are. */
		RESEARCH,
		/** Items carried, and handed over when consumed. */
		COLLECT,
		/** A flag set elsewhere in the player's persisted data, checked against the player as it is asked. */
		FLAG;

		static Kind byId(String id) {
			// Type ids are the lowercase constant names, such as "research".
			for (var k : values()) if (k.name().toLowerCase(java.util.Locale.ROOT).equals(id)) return k;
			throw new IllegalArgumentException("Unknown objective type " + id);
		}
	}
}
