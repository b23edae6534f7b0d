/*
 * Lays the ClientSkills.actives snapshot, taken when the screen is built, around a ring centred on
 * the screen. Each tick checks whether the wheel key is still held. On release it converts the raw
 * mouse position to GUI coordinates, picks the wedge under it and closes the screen. A click picks
 * the same way. choose sends at most one ActiveKeyPacket, numbered 20 plus the skill index, then
 * closes.
 */
package com.talnolix.rift.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.talnolix.rift.net.ActiveKeyPacket;
import com.talnolix.rift.net.RiftNet;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** The radial active-skill wheel: skills placed around a ring at equal angles.
 * Releasing the wheel key (or clicking one) casts the hovered skill. The order is
 * fixed by {@link ClientSkills#actives()}. */
public class SkillWheelScreen extends Screen {

	/**
	 * Ring radius in GUI pixels, measured from the screen centre to each skill box.
	 */
	private static final int R = 76;

	/**
	 * Taken once, so the index sent always refers to the list that was drawn.
	 */
	private final List<ClientSkills.Active> list = ClientSkills.actives();
	/**
	 * Stops a second send when a click and a key release both reach choose.
	 */
	private boolean used;

	public SkillWheelScreen() {
		super(Component.m_237115_("key.ssriftbound.alt.skill_wheel"));
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	/** The wedge under the cursor, clock-wise from the top. */
	private int hovered(int mx, int my) {
		double dx = mx - f_96543_ / 2.0, dy = my - f_96544_ / 2.0;
		// A cursor within 18 px of the centre, or an empty list, selects nothing (-1).
		if (list.isEmpty() || Math.sqrt(dx * dx + dy * dy) < 18) return -1;
		double a = Math.atan2(dx, -dy); // 0 = top, clockwise
		if (a < 0) a += Math.PI * 2;
		int n = list.size();
		// Adding half a wedge centres each wedge on its skill. With n = 4, a cursor at 80° gives
		// floor(1.39) = 1, and one at 350° gives 4 % 4 = 0, the top skill.
		return (int) Math.floor((a + Math.PI / n) / (Math.PI * 2 / n)) % n;
	}

	private void choose(int i) {
		if (used || i < 0 || i >= list.size()) return;
		used = true;
		RiftNet.CHANNEL.sendToServer(new ActiveKeyPacket(20 + i));
		m_7379_();
	}

	@Override
	public void m_86600_() {
		Minecraft mc = Minecraft.m_91087_();
		// Reads the wheel key's live state from the window instead of waiting for a key event.
		if (!InputConstants.m_84830_(mc.m_91268_().m_85439_(),
				ActiveKeys.SKILL_WHEEL.getKey().m_84873_())) {
			// released: cast the hovered skill
			double mx = mc.f_91067_.m_91589_() * mc.m_91268_().m_85445_() / mc.m_91268_().m_85443_();
			double my = mc.f_91067_.m_91594_() * mc.m_91268_().m_85446_() / mc.m_91268_().m_85444_();
			choose(hovered((int) mx, (int) my));
			// Closes even when nothing was hovered, so releasing over the centre cancels.
			m_7379_();
		}
	}

	private static ResourceLocation icon(String ability) {
		return new ResourceLocation("ssriftbound",
				"textures/gui/skill/" + ability + ".png");
	}

	@Override
	public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
		int cx = f_96543_ / 2, cy = f_96544_ / 2;
		int n = list.size(), hot = hovered(mx, my);
		g.m_280509_(cx - 3, cy - 3, cx + 3, cy + 3, 0xFFFFB347); // centre pip
		for (int i = 0; i < n; i++) {
			// Same angle convention as hovered: sine for x and negative cosine for y, which puts
			// index 0 at the top and runs clockwise.
			double a = Math.PI * 2 * i / n;
			int x = cx + (int) Math.round(Math.sin(a) * R);
			int y = cy - (int) Math.round(Math.cos(a) * R);
			ClientSkills.Active s = list.get(i);
			int secs = ClientCooldowns.seconds(s.ability());
			int bg = i == hot ? 0xFF4A3A22 : 0xFF1B1710;
			int box = 40; // box fits a 16 icon with readable label to its right
			g.m_280509_(x - box, y - 13, x + box, y + 13, 0xE0000000 | (bg & 0x00FFFFFF));
			g.m_280509_(x - box, y - 13, x + box, y - 12, 0xFF6A6538); // top accent
			if (secs > 0) {
				g.m_280509_(x - box, y + 11, x - box + Math.round(box * 2 * (1f - ClientCooldowns.fraction(s.ability()))),
						y + 13, 0xFFFFB347);
			}
			g.m_280163_(icon(s.ability()), x - box + 2, y - 8, 0.0F, 0.0F, 16, 16, 16, 16);
			// The name is trimmed to box plus 16 px so it stays within the box.
			g.m_280137_(f_96547_, f_96547_.m_92834_(s.name(), box + 16), x + 10, y - 9,
					secs > 0 ? 0xFF8A7B66 : 0xFFFFFFFF);
			g.m_280137_(f_96547_, secs > 0 ? secs + "s" : "Lv " + s.level(),
					x + 10, y + 2, secs > 0 ? 0xFFFF6060 : 0xFFB89B6A);
		}
		if (n == 0)
			g.m_280653_(f_96547_, Component.m_237113_("No active skills yet"), cx, cy + 20, 0xFF888888);
	}

	@Override
	public boolean m_6375_(double mx, double my, int button) {
		choose(hovered((int) mx, (int) my));
		return true; // even a miss swallows the click
	}
}
