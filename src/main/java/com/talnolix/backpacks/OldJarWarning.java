/*
 * On every player login, sends the translated gold message "backpacks.shadowslave.old_jar" to a
 * player who passes a check at level 2, but only while a mod with id ssbackpackupgrades is loaded.
 */
package com.talnolix.backpacks;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/** On login, warns operators (permission level 2) while the separate
 *  ssbackpackupgrades mod is still loaded. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OldJarWarning {

	private OldJarWarning() {
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
		// The pattern match limits this to server-side players, and the mod-list lookup runs only
		// after the level-2 check passes.
		if (e.getEntity() instanceof ServerPlayer sp && sp.m_20310_(2)
				&& ModList.get().isLoaded("ssbackpackupgrades")) {
			sp.m_213846_(net.minecraft.network.chat.Component
					.m_237115_("backpacks.shadowslave.old_jar")
					.m_130940_(net.minecraft.ChatFormatting.GOLD));
		}
	}
}
