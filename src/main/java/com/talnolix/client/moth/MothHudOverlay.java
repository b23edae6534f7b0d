package com.talnolix.client.moth;

import com.mojang.blaze3d.vertex.PoseStack;
import com.talnolix.network.MothStatePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * A small info panel for OUR moth — stage, wing bar, and (Earthwarden) the pulled state, or
 * (Radiant) the radiance meter. Drawn right of the hotbar, or above the bars when there is no
 * room; hidden when we aren't wearing anything, with the GUI hidden or the debug screen open,
 * in spectator, and under chat.
 */
public final class MothHudOverlay implements IGuiOverlay {

	public static final MothHudOverlay INSTANCE = new MothHudOverlay();
	private MothHudOverlay() {}

	private static final int W = 92;        // panel width
	private static final int HOTBAR_HALF = 91;
	private static final int GAP = 8;
	private static final int ABOVE_THE_BARS = 62; // lifts the panel above the status bars
	private static final int GOLD   = 0xFFE8C040;  // radiant title, number and radiance fill
	private static final int BRIGHT = 0xFFFFF0A0;  // the same, once radiance is high
	private static final int PALE   = 0xFFF2E2A0;  // imago title and unwrap countdown
	private static final int TEAL   = 0xFF4FC8C0;  // healthy wing bar
	private static final int TORN   = 0xFFB0302A;  // low wing bar
	private static final float IN_FRONT = 200f;    // push above other overlays' z

	@Override
	public void render(ForgeGui gui, GuiGraphics g, float partialTick, int screenWidth, int screenHeight) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null || mc.f_91073_ == null) return;
		if (mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_) return;
		if (mc.f_91074_.m_5833_()) return;
		if (mc.f_91080_ instanceof ChatScreen) return;

		MothStatePacket s = MothClient.state;
		if (s.kind() == 0) return; // not wearing anything

		// The Radiant panel is taller because it adds the radiance track between the title and the
		// wing bar.
		int h = s.kind() == 2 ? 30 : 22;
		int px = screenWidth / 2 + HOTBAR_HALF + GAP;
		int py = screenHeight - h - 3;
		// The 4 px margin from the right edge decides the fallback. At width 380 the panel starts
		// at 190 + 91 + 8 = 289, and 289 + 92 = 381 is more than 376, so it moves up.
		if (px + W > screenWidth - 4) { // no room right of the hotbar → above the bars
			px = screenWidth - W - 4;
			py = screenHeight - ABOVE_THE_BARS - h;
		}

		Font font = mc.f_91062_;
		// Game time plus the partial tick keeps the pulses smooth between ticks. The value is a
		// float, so precision drops as world time grows large.
		float age = mc.f_91073_.m_46467_() + partialTick;
		PoseStack pose = g.m_280168_();
		// Every push here must be matched by the pop at the end. An early return between them
		// would leave the pose stack unbalanced.
		pose.m_85836_();
		pose.m_252880_(0, 0, IN_FRONT);

		// Dark translucent backing.
		g.m_280509_(px, py, px + W, py + h, 0x90000000);
		// Any kind other than 1 falls through to the Radiant panel, not just kind 2.
		if (s.kind() == 1) earthwarden(g, font, px, py, s, age);
		else queen(g, font, px, py, s, age);

		pose.m_85849_();
	}

	// ---------------------------------------------------------------- earthwarden panel

	private void earthwarden(GuiGraphics g, Font font, int x, int y, MothStatePacket s, float age) {
		// Flag 0x10 marks wrapped. It takes priority over the stage, so a wrapped imago reads
		// "cocoon".
		boolean cocoon = (s.flags() & 0x10) != 0;
		String stage = cocoon ? "cocoon"
				: s.stage() == 2 ? "imago" : "larva";
		// Stage line, with the unwrap countdown while wrapped.
		Component title = Component.m_237115_("hud.shadowslave.moth." + stage);
		g.m_280614_(font, title, x + 3, y + 3,
				s.stage() == 2 ? PALE : 0xFFC8C0A8, true);
		// A countdown of 0 or less is hidden. In that case the pulled marker may show instead,
		// because the two share the same spot.
		if (cocoon && s.seconds() > 0) {
			Component dur = Component.m_237113_(s.seconds() + "s");
			g.m_280614_(font, dur,
					x + W - 3 - font.m_92852_(dur), y + 3, PALE, true);
		} else if ((s.flags() & 0x40) != 0) {
			// Pulsing amber "pulled" marker.
			Component pulled = Component.m_237115_("hud.shadowslave.moth.pulled");
			float wave = 0.5f + 0.5f * Mth.m_14031_(age * 0.25f);
			// Alpha swings between 120 and 255. The low 24 bits keep the amber colour fixed.
			int col = ((int) (120f + 135f * wave) << 24) | 0xFFB040;
			small(g, font, pulled,
					x + W - 3 - (int) (font.m_92852_(pulled) * 0.75f), y + 4, col);
		}

		if (s.stage() == 2) {
			wingBar(g, font, x, y + 13, Component.m_237115_("hud.shadowslave.moth.wing"), s.wing(),
					s.wing() < 20 ? TORN : TEAL);
		} else {
			String line = s.stage() == 1
					? "hud.shadowslave.moth.hold" : "hud.shadowslave.moth.grow";
			small(g, font, Component.m_237115_(line), x + 3, y + 13, 0xFFA0A0A8);
		}
	}

	// ---------------------------------------------------------------- radiant panel

	private void queen(GuiGraphics g, Font font, int x, int y, MothStatePacket s, float age) {
		boolean torn = (s.flags() & 8) != 0;
		boolean wrapped = (s.flags() & 0x10) != 0;
		// Title: the wrapped state, else "Radiance".
		Component title = Component.m_237115_(wrapped ? "hud.shadowslave.moth.wrapped" : "hud.shadowslave.moth.radiance");
		// The title brightens at 50 or above, but the number on the right only brightens at 100.
		g.m_280614_(font, title, x + 3, y + 3, s.radiance() >= 50 ? BRIGHT : GOLD, true);
		// Radiance 0-100 on the right; while wrapped, the unwrap countdown instead.
		Component amount = wrapped && s.seconds() > 0
				? Component.m_237113_(s.seconds() + "s")
				: Component.m_237113_(Integer.toString(s.radiance()));
		g.m_280614_(font, amount, x + W - 3 - font.m_92852_(amount), y + 3,
				s.radiance() >= 100 ? BRIGHT : GOLD, true);
		// Pulsing shimmer dot left of the number.
		if ((s.flags() & 0x20) != 0) {
			int a = (int) (255 * (0.6f + 0.4f * Mth.m_14031_(age * 0.15f)));
			int col = (a << 24) | 0xFFF0C0;
			// The dot sits 5 px left of the number's left edge and follows its width, so it also
			// shifts for the countdown.
			int px = x + W - 8 - font.m_92852_(amount);
			g.m_280509_(px, y + 5, px + 3, y + 8, col);
		}

		// Radiance track.
		int bx = x + 3, bw = W - 6, by = y + 12;
		g.m_280509_(bx - 1, by, bx + bw + 1, by + 4, 0xAA000000);
		// Radiance is clamped to 0-100 before scaling. With bw 86 and radiance 50, the fill is 43
		// px.
		int fill = Math.round(bw * Mth.m_14045_(s.radiance(), 0, 100) / 100f);
		if (fill > 0) g.m_280509_(bx, by + 1, bx + fill, by + 3, s.radiance() >= 50 ? BRIGHT : GOLD);

		wingBar(g, font, x, y + 19, Component.m_237115_(torn ? "hud.shadowslave.moth.torn" : "hud.shadowslave.moth.wing"), s.wing(),
				torn ? TORN : 0xFFF4F0E0);
	}

	// ---------------------------------------------------------------- parts

	/** A labelled 0-100 bar — dim frame, bright fill. */
	private static void wingBar(GuiGraphics g, Font font, int x, int y, Component label, int value, int color) {
		small(g, font, label, x + 3, y, 0xFFA0A0A8);
		// The bar starts after the scaled label and ends 3 px short of the panel's right edge. A
		// longer label therefore shortens the bar.
		int bx = x + 5 + font.m_92852_(label) * 3 / 4, bw = W - 3 - bx + x;
		g.m_280509_(bx - 1, y, bx + bw + 1, y + 5, 0xAA000000);
		int fill = Math.round(bw * Mth.m_14045_(value, 0, 100) / 100f);
		if (fill > 0) g.m_280509_(bx, y + 1, bx + fill, y + 4, color);
	}

	private static void small(GuiGraphics g, Font font, Component text, int x, int y, int color) {
		PoseStack pose = g.m_280168_();
		pose.m_85836_();
		pose.m_252880_(x, y, 0);
		// The translate is applied before the scale, so x and y stay in unscaled screen pixels.
		pose.m_85841_(0.75f, 0.75f, 1f);
		g.m_280614_(font, text, 0, 0, color, true);
		pose.m_85849_();
	}
}
