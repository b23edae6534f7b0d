/*
 * Holds client-only Forge event handlers for the research system. One handler rewrites the
 * creature-title name tag of any Mob the local player has not researched to at least GLIMPSED,
 * turning it into a gray unknown title. The other clears the cached JournalScreen and
 * QuestTrackerOverlay state on logout.
 */
package com.talnolix.client;

import com.talnolix.creature.Research;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Client wiring for the research system. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ResearchClient {
	private ResearchClient() {}

	/** Replace unresearched mobs' creature title with a gray "unknown" title. */
	@SubscribeEvent
	public static void onNameTag(RenderNameTagEvent event) {
		// Only Mob entities whose tag is exactly the creature.shadowslave.title translation are
		// touched; every other tag passes through unchanged.
		if (!(event.getEntity() instanceof Mob mob)) return;
		Component content = event.getContent();
		if (!(content.getContents() instanceof TranslatableContents tc)
				|| !"creature.shadowslave.title".equals(tc.getKey())) return;

		Player player = Minecraft.getInstance().player;
		// With no local player or no soul data, the original tag is kept.
		if (player == null) return;
		SoulData data = SoulDataHelper.get(player).orElse(null);
		if (data == null) return;
		var id = ForgeRegistries.ENTITY_TYPES.getKey(mob.getType());
		// Research is looked up by the registry id of the mob's type, so every mob of a type
		// shares the result.
		if (Research.clientLevel(data, id).atLeast(Research.Level.GLIMPSED)) return;

		Object[] args = tc.getArgs();
		// Reuses the original title's first argument as the name, and falls back to the type
		// description if there are no arguments.
		Object name = args.length > 0 ? args[0] : mob.getType().getDescription();
		event.setContent(Component.translatable("creature.shadowslave.title_unknown", name)
				.withStyle(ChatFormatting.GRAY));
	}

	/** On leaving a world or server, clear the cached journal and quest tracker state. */
	@SubscribeEvent
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		JournalScreen.forget();
		QuestTrackerOverlay.forget();
	}
}
