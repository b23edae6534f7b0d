package com.talnolix.rift.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Cooldown readout for active abilities: a small icon and the remaining seconds for each skill on cooldown,
 * stacked upwards from just above the hotbar. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SkillHud {
	private SkillHud() {}

	@SubscribeEvent
	public static void overlays(RegisterGuiOverlaysEvent e) {
		e.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "ssriftbound_skills", (gui, g, pt, w, h) -> {
			Minecraft mc = Minecraft.m_91087_();
			// only in the world, with the HUD shown and no screen open
			if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null) return;
			List<ClientSkills.Active> list = ClientSkills.actives();
			if (list.isEmpty()) return;
			// Starts at the left edge of the 182-px hotbar, which is centred, so half of it is 91.
			int x = w / 2 - 91; // a 12-px sprite before the text column
			// First row sits above the hotbar; later rows move up by 14 px each.
			int y = h - 52;
			for (ClientSkills.Active s : list) {
				int secs = ClientCooldowns.seconds(s.ability());
				// Skills off cooldown get no row, so the stack holds no gaps.
				if (secs <= 0) continue;
				String t = s.name() + " " + secs + "s";
				// Icon is drawn 3 px higher than the text so both look centred on one row.
				g.m_280163_(new ResourceLocation("ssriftbound", "textures/gui/skill/" + s.ability() + ".png"),
						x, y - 3, 0.0F, 0.0F, 12, 12, 12, 12);
				g.m_280056_(mc.f_91062_, t, x + 15, y, 0xFFFFB347, true); // text to the right of the icon
				y -= 14;
			}
		});
	}
}
