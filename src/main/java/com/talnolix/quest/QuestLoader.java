package com.talnolix.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.talnolix.TalnoLix;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The quest files, read off the data pack's {@code quests} folder.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class QuestLoader extends SimpleJsonResourceReloadListener {

	private static final Gson GSON = new GsonBuilder().create();

	/**
	 * Replaced whole on each reload and never changed in place, so readers on other threads see
	 * either the old map or the new one.
	 */
	private static volatile Map<ResourceLocation, QuestDef> quests = Map.of();

	public QuestLoader() {
		super(GSON, "quests");
	}

	@SubscribeEvent
	public static void onAddReloadListeners(AddReloadListenerEvent event) {
		event.addListener(new QuestLoader());
	}

	protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resourceManager,
			ProfilerFiller profiler) {
		var out = new java.util.LinkedHashMap<ResourceLocation, QuestDef>();
		// Sorted by id so parsing and logging go the same way each reload.
		files.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
			try {
				out.put(e.getKey(), QuestDef.parse(e.getKey(), e.getValue()));
			} catch (Exception ex) {
				TalnoLix.LOGGER.error("Skipping bad quest file {}: {}", e.getKey(), ex.getMessage());
			}
		});
		//A quest with if_present takes on that quest as a requirement, and its
		//other order, when that quest is loaded.
		var loaded = java.util.Set.copyOf(out.keySet());
		// Only quests that parsed count as loaded; a skipped file does not add the requirement.
		out.replaceAll((id, def) -> def.resolved(loaded));
		//Requiring a quest that doesn't exist makes a quest that can never
		//start. Put it in the log rather than discover it.
		for (var def : out.values())
			for (var r : def.requires())
				if (!out.containsKey(r))
					TalnoLix.LOGGER.warn("Quest {} requires {}, which doesn't exist: it can never start",
							def.id(), r);
		quests = java.util.Map.copyOf(out);
		TalnoLix.LOGGER.info("Loaded {} quests", out.size());
	}

	/** The quest with this id, or null. */
	@Nullable
	public static QuestDef get(@Nullable ResourceLocation id) {
		return id == null ? null : quests.get(id);
	}

	/** Those of a type, in reading order: by order, then by id. */
	public static java.util.List<QuestDef> of(QuestDef.Type type) {
		// The id tiebreak keeps quests with equal order in a fixed order.
		return quests.values().stream()
				.filter(q -> q.type() == type)
				.sorted(java.util.Comparator.comparingInt(QuestDef::order)
						.thenComparing(q -> q.id().toString()))
				.toList();
	}

	@Override
	protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager,
			ProfilerFiller filler) {
		apply(files, manager, filler);
	}
}
