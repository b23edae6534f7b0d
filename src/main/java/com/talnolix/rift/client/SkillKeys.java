/*
 * Declares the open-skills key mapping, registers it on the mod event bus, and polls it at the end
 * of each client tick through KeyPoll. A press opens SkillScreen only when a player exists and no
 * other screen is showing. If building or showing the screen throws, the error goes to the
 * player's chat and to the log instead of escaping the tick handler.
 */
package com.talnolix.rift.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/** "Open Skills" is bound to Alt+K by default. */
public final class SkillKeys {
	private SkillKeys() {
	}

	public static final KeyMapping OPEN = new KeyMapping("key.ssriftbound.alt.skills",
			KeyConflictContext.IN_GAME, KeyModifier.ALT, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, "key.categories.ssriftbound");

	@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static final class Register {
		/**
		 * Set after the first registration, so a repeated registration event never adds the same
		 * mapping twice.
		 */
		private static boolean done;

		@SubscribeEvent
		public static void keys(RegisterKeyMappingsEvent e) {
			if (done) return;
			done = true;
			e.register(OPEN);
		}
	}

	/**
	 * Opens the skill screen; if that fails, the error is shown in chat and logged.
	 */
	public static void openSkills() {
		Minecraft mc = Minecraft.m_91087_();
		// The catch branch writes to the player's chat, so nothing is tried without a player.
		if (mc.f_91074_ == null)
			return;
		try {
			mc.m_91152_(new SkillScreen());
		} catch (Throwable t) {
			mc.f_91074_.m_213846_(Component.m_237113_("[Riftbound] Could not open the skill screen: " + t));
			LogUtils.getLogger().error("Riftbound: skill screen failed", t);
		}
	}

	/**
	 * Polls the open-skills binding each client tick and opens the screen when nothing else is open.
	 */
	@Mod.EventBusSubscriber(modid = "shadowslave", value = Dist.CLIENT)
	public static final class Tick {
		@SubscribeEvent
		public static void tick(TickEvent.ClientTickEvent e) {
			Minecraft mc = Minecraft.m_91087_();
			// Only the END phase is handled, so the key is polled once per tick rather than once
			// per phase.
			if (e.phase != TickEvent.Phase.END || mc.f_91074_ == null)
				return;
			// The null-screen check keeps a press from replacing an open screen, including an open
			// SkillScreen.
			if (KeyPoll.pressed(OPEN) && mc.f_91080_ == null)
				openSkills();
		}

	}
}
