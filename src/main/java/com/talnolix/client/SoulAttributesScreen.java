/*
 * Each frame, reads the local player's soul data and draws it in a clipped, scrollable block: base
 * traits, one row per fixed rank slot, extra rank traits on a rebirth line, then the legacy trait
 * and help text. While laying out, render records the total content height in contentH.
 * mouseScrolled uses that value to clamp scroll, so the limit comes from the last frame drawn.
 * Hovering a visible trait name shows its description tooltip, and Back returns to the parent
 * screen.
 */
package com.talnolix.client;

import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.trait.TraitDef;
import com.talnolix.trait.TraitSlots;
import com.talnolix.trait.Traits;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Lists the player's soul attributes: infection traits, rank traits,
 * rebirth traits and the legacy trait.
 */
public class SoulAttributesScreen extends Screen {
	private static final int TITLE = 0xB48CFF, LABEL = 0x9A8AB0, DIM = 0x6E6380, NAME = 0xF2D36B;

	/** Text block width. */
	private static final int W = 300;
	/** Height of one text row. */
	private static final int LINE = 14;

	@Nullable private final Screen parent;
	/**
	 * contentH is written only by render when data exists and stays 0 before that, which keeps
	 * scroll at 0.
	 */
	private int left, top, viewBottom, contentH;
	private double scroll;

	public SoulAttributesScreen(@Nullable Screen parent) {
		super(Component.translatable("screen.shadowslave.attributes.title"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// Centered for a block about 270 tall, never above y = 8.
		this.left = (this.width - W) / 2;
		// Example: height 300 gives top 15; height 240 would give -15, so top becomes 8.
		this.top = Math.max(8, (this.height - 270) / 2);
		this.viewBottom = this.height - 30;
		this.addRenderableWidget(Button.builder(
				Component.translatable("gui.back"), b -> onClose())
				.bounds(this.width / 2 - 50, this.height - 25, 100, 20)
				.build());
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		renderBackground(g);
		g.drawCenteredString(this.font, this.title, this.width / 2, top, TITLE);

		Minecraft mc = Minecraft.getInstance();
		SoulData data = mc.player == null ? null
				: SoulDataHelper.get(mc.player).orElse(null);
		ResourceLocation hovered = null;

		if (data != null) {
			// Base traits are everything but the rank ones and the legacy.
			List<ResourceLocation> base = new ArrayList<>(data.getTraits());
			base.removeAll(data.getRankTraits());
			if (data.getLegacyTrait() != null) base.remove(data.getLegacyTrait());

			// Scrollable region between the title and the Back button; anything
			// taller is clipped and brought into view by the mouse wheel.
			g.enableScissor(0, top + LINE, this.width, viewBottom);
			// Content starts 6 px below the title row and shifts up by scroll, while startY stores
			// that same start so contentH does not change with scroll.
			int y = top + LINE + 6 - (int) scroll;
			int startY = y;

			// Trait names start 92 px right of each label; with W 300, a wrapped line has 208 px
			// for names.
			final int labelW = 92;
			g.drawString(this.font, Component.translatable("screen.shadowslave.attributes.infection"),
					left, y, LABEL, false);
			if (base.isEmpty()) {
				// An empty list says "none" for an infected rank and "not infected" otherwise.
				g.drawString(this.font, Component.translatable(data.getRank().isInfected()
						? "soul_attribute.shadowslave.none"
						: "screen.shadowslave.attributes.not_infected"), left + labelW, y, DIM, false);
			}
			int x = left + labelW;
			for (ResourceLocation id : base) {
				Component name = Traits.name(id);
				int w = this.font.width(name);
				// If the next name would pass left + W, it moves to a new line at the name column,
				// and each name is followed by a 6 px gap.
				if (x + w > left + W) { y += LINE; x = left + labelW; }
				g.drawString(this.font, name, x, y, NAME, false);
				if (over(mouseX, mouseY, x, y, w)) hovered = id;
				x += w + 6;
			}
			y += 18;

			for (int i = 0; i < TraitSlots.RANK_SLOTS.length; i++) {
				g.drawString(this.font, Component.translatable(TraitSlots.RANK_SLOTS[i].translationKey()),
						left, y, LABEL, false);
				// Rank trait i is paired with slot i. An empty slot reads "filling" if the rank
				// has reached that slot, otherwise "locked".
				if (i < data.getRankTraits().size()) {
					ResourceLocation id = data.getRankTraits().get(i);
					Component name = Traits.name(id);
					g.drawString(this.font, name, left + labelW, y, NAME, false);
					if (over(mouseX, mouseY, left + labelW, y, this.font.width(name))) hovered = id;
				} else {
					Component st = Component.translatable(data.getRank().atLeast(TraitSlots.RANK_SLOTS[i])
							? "screen.shadowslave.attributes.filling"
							: "screen.shadowslave.attributes.locked",
							Component.translatable(TraitSlots.RANK_SLOTS[i].translationKey()));
					g.drawString(this.font, st, left + labelW, y, DIM, false);
				}
				y += LINE;
			}
			// Rank traits beyond the fixed slots are shown on a rebirth line.
			if (data.getRankTraits().size() > TraitSlots.RANK_SLOTS.length) {
				g.drawString(this.font, Component.translatable("screen.shadowslave.attributes.rebirth"),
						left, y, LABEL, false);
				int rx = left + labelW;
				for (int i = TraitSlots.RANK_SLOTS.length; i < data.getRankTraits().size(); i++) {
					ResourceLocation id = data.getRankTraits().get(i);
					Component name = Traits.name(id);
					int w = this.font.width(name);
					if (rx + w > left + W) { y += LINE; rx = left + labelW; }
					g.drawString(this.font, name, rx, y, NAME, false);
					if (over(mouseX, mouseY, rx, y, w)) hovered = id;
					rx += w + 6;
				}
				y += LINE;
			}
			// The legacy line sits right under whichever block was last.
			y += 4;

			g.drawString(this.font, Component.translatable("screen.shadowslave.attributes.legacy"),
					left, y, LABEL, false);
			if (data.getLegacyTrait() != null) {
				Component name = Traits.name(data.getLegacyTrait());
				g.drawString(this.font, name, left + labelW, y, NAME, false);
				if (over(mouseX, mouseY, left + labelW, y, this.font.width(name))) hovered = data.getLegacyTrait();
			} else {
				g.drawString(this.font, Component.translatable("screen.shadowslave.attributes.legacy_empty"),
						left + labelW, y, DIM, false);
			}

			// Help text at the end.
			y += LINE + 6;
			g.drawWordWrap(this.font, Component.translatable("screen.shadowslave.attributes.help"),
					left, y, W, LABEL);
			y += this.font.wordWrapHeight(
					Component.translatable("screen.shadowslave.attributes.help"), W);

			// Measured after the help text, so it covers the whole block.
			contentH = y - startY;
			g.disableScissor();

			// Only hover ids whose lines are actually in view.
			if (mouseY < top + LINE || mouseY >= viewBottom) hovered = null;
			// The view height is viewBottom - top - LINE - 6, the same expression mouseScrolled
			// uses; the hint appears only when the content is taller.
			if (contentH > viewBottom - top - LINE - 6) {
				g.drawCenteredString(this.font,
						Component.translatable("screen.shadowslave.scroll_more"),
						this.width / 2, viewBottom - 1, DIM);
			}
		}
		// Widgets are drawn after the content and the tooltip is drawn last, so both appear on
		// top.
		super.render(g, mouseX, mouseY, partialTick);
		if (hovered != null) {
			g.renderTooltip(this.font, this.font.split(
					Component.translatable(TraitDef.descKey(hovered)), 220), mouseX, mouseY);
		}
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
		// Example: contentH 300 and a view of 200 give max 100; one notch moves 28 px.
		int max = Math.max(0, contentH - (viewBottom - top - LINE - 6));
		scroll = Math.max(0, Math.min(max, scroll - delta * 14 * 2));
		return true;
	}

	/** Roughly over a text line's hit-box. */
	private static boolean over(int mx, int my, int x, int y, int w) {
		// The hit box is about one text line tall, from y-1 to y+9, and as wide as the measured
		// name.
		return mx >= x && mx < x + w && my >= y - 1 && my < y + 9;
	}

	@Override
	public void onClose() {
		// A null parent closes to no screen.
		Minecraft.getInstance().setScreen(parent);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
