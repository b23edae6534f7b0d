/*
 * Shows two scrollable, clickable columns built from a RebirthKeepPacket, memories on the left and
 * echoes on the right, where each row copies its starting chosen flag from the packet. Clicking a
 * row toggles it, with at most KEEP chosen per column. Strongest marks rows by position, and Save
 * sends the server a new packet that lists only the chosen keys, then closes. The layout fields
 * set in init are read by render, click and scroll, so they depend on init having run for the
 * current screen size.
 */
package com.talnolix.client;

import com.talnolix.network.ModNetwork;
import com.talnolix.network.RebirthKeepPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Lets the player pick up to 5 memories and 5 echoes to keep at rebirth,
 * or take the strongest ones. Cancel closes without sending a choice.
 */
public class RebirthKeepScreen extends Screen {
	/**
	 * KEEP caps the chosen rows in each column. ROW is the pixel height of a row, used for
	 * drawing, for turning a click's y into an index and for the scroll step.
	 */
	private static final int KEEP = 5, ROW = 14;

	private static final int TITLE = 0xD8B4FF, TEXT = 0xE6E0F2, DIM = 0x9A8AB0,
			GOLD = 0xF2D36B, PICK = 0x40F2D36B, HOVER = 0x20FFFFFF;

	/**
	 * The chosen flag is copied from src.chosen() once, at construction; later toggles change only
	 * this flag, never src.
	 */
	private static final class Row {
		final RebirthKeepPacket.Row src;
		boolean chosen;
		Row(RebirthKeepPacket.Row src) { this.src = src; this.chosen = src.chosen(); }
	}

	private final List<Row> memories = new ArrayList<>();
	private final List<Row> echoes = new ArrayList<>();

	/**
	 * scrollM and scrollE are per-column pixel offsets, kept between 0 and the column's overflow
	 * by clamp.
	 */
	private int left, top, colW, listTop, listBottom, scrollM, scrollE;

	public RebirthKeepScreen(RebirthKeepPacket msg) {
		super(Component.translatable("screen.shadowslave.rebirth_keep.title"));
		for (var r : msg.memories()) memories.add(new Row(r));
		for (var r : msg.echoes()) echoes.add(new Row(r));
	}

	public static void open(RebirthKeepPacket msg) {
		Minecraft.getInstance().setScreen(new RebirthKeepScreen(msg));
	}

	@Override
	protected void init() {
		// Example: width 500 gives w=460, left=20, colW=225; width 300 gives w=280, left=10,
		// colW=135, with a 10 px gap between columns.
		int w = Math.min(this.width - 20, 460);
		this.left = (this.width - w) / 2;
		this.colW = (w - 10) / 2;
		this.top = 10;
		this.listTop = top + 34;
		this.listBottom = this.height - 34;

		// Save is centred on cx, and Strongest and Cancel sit one button width plus 4 px to either
		// side.
		int bw = 96, cx = this.width / 2;
		addRenderableWidget(Button.builder(Component.translatable("screen.shadowslave.rebirth_keep.strongest"),
				b -> strongest()).bounds(cx - bw - bw / 2 - 4, this.height - 26, bw, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("screen.shadowslave.rebirth_keep.save"),
				b -> save()).bounds(cx - bw / 2, this.height - 26, bw, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("gui.cancel"),
				b -> onClose()).bounds(cx + bw / 2 + 4, this.height - 26, bw, 20).build());
	}

	private void strongest() {
		// Selects by list position, the first KEEP rows as received, and clears every row after
		// them, so any earlier picks are replaced.
		for (int i = 0; i < memories.size(); i++) memories.get(i).chosen = i < KEEP;
		for (int i = 0; i < echoes.size(); i++) echoes.get(i).chosen = i < KEEP;
	}

	private void save() {
		// Unchosen rows are left out entirely, and each sent row carries only the original key.
		List<RebirthKeepPacket.Row> m = new ArrayList<>(), e = new ArrayList<>();
		for (var r : memories) if (r.chosen)
			m.add(new RebirthKeepPacket.Row(r.src.key(), Component.empty(), 0, 0, true));
		for (var r : echoes) if (r.chosen)
			e.add(new RebirthKeepPacket.Row(r.src.key(), Component.empty(), 0, 0, true));
		ModNetwork.sendToServer(new RebirthKeepPacket(false, m, e));
		onClose();
	}

	/**
	 * Feeds both the "n / KEEP" headers and the cap check in click.
	 */
	private static long count(List<Row> rows) { return rows.stream().filter(r -> r.chosen).count(); }

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
		renderBackground(g);
		g.drawCenteredString(this.font, this.title, this.width / 2, top, TITLE);
		g.drawCenteredString(this.font,
				Component.translatable("screen.shadowslave.rebirth_keep.help"),
				this.width / 2, top + 11, DIM);

		// The echo column starts colW + 10 to the right; click uses the same offset, and
		// mouseScrolled splits the columns at the middle of that gap.
		column(g, mouseX, mouseY, left, memories, scrollM,
				Component.translatable("screen.shadowslave.rebirth_keep.memories", count(memories), KEEP), true);
		column(g, mouseX, mouseY, left + colW + 10, echoes, scrollE,
				Component.translatable("screen.shadowslave.rebirth_keep.echoes", count(echoes), KEEP), false);
		super.render(g, mouseX, mouseY, pt);
	}

	private void column(GuiGraphics g, int mx, int my, int x, List<Row> rows, int scroll,
			Component head, boolean memory) {
		g.drawString(this.font, head, x, listTop - 11, GOLD, false);
		g.fill(x - 2, listTop - 2, x + colW + 2, listBottom + 2, 0x60000000); // visible panel
		if (rows.isEmpty()) {
			g.drawString(this.font, Component.translatable("screen.shadowslave.rebirth_keep.none"),
					x + 4, listTop + 4, DIM, false);
		}
		g.enableScissor(x - 2, listTop - 2, x + colW + 2, listBottom + 2);

		// Rows outside the visible band are skipped, but y still advances by ROW, so row positions
		// match the index maths in click.
		int y = listTop - scroll;
		for (Row r : rows) {
			if (y + ROW >= listTop && y <= listBottom) {
				// The extra listTop/listBottom test keeps a row that is partly clipped from
				// highlighting when the mouse is outside the panel.
				boolean over = mx >= x && mx < x + colW && my >= y && my < y + ROW
						&& my >= listTop && my < listBottom;
				if (r.chosen) g.fill(x, y, x + colW, y + ROW, PICK);
				else if (over) g.fill(x, y, x + colW, y + ROW, HOVER);
				g.drawString(this.font, r.chosen ? "✔" : "○", x + 3, y + 3,
						r.chosen ? GOLD : DIM, false);
				// Memories show a tier translation plus the level; echoes show the stage key with
				// tier + 1 and the level.
				String grade = memory
						? Component.translatable("memory.shadowslave.tier." + r.src.tier()).getString()
								+ " " + r.src.level()
						: Component.translatable("screen.shadowslave.rebirth_keep.stage",
								r.src.tier() + 1, r.src.level()).getString();
				int gw = this.font.width(grade);
				String name = r.src.name().getString();
				// Example: colW 225 and grade width 30 give room 225-18-30-6 = 171; a wider name
				// is cut to 171 minus the width of "..." and then gets "..." appended.
				int room = colW - 18 - gw - 6;
				if (this.font.width(name) > room)
					name = this.font.plainSubstrByWidth(name, Math.max(0, room - this.font.width("...")))
							+ "...";
				g.drawString(this.font, name, x + 14, y + 3, TEXT, false);
				g.drawString(this.font, grade, x + colW - gw - 3, y + 3, DIM, false);
			}
			y += ROW;
		}
		g.disableScissor();
	}

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		if (super.mouseClicked(mx, my, button)) return true;
		// Buttons get the click first, and list clicks count only inside the panel's vertical
		// band.
		if (my < listTop || my >= listBottom) return false;
		if (click(mx, my, left, memories, scrollM)) return true;
		return click(mx, my, left + colW + 10, echoes, scrollE);
	}

	private boolean click(double mx, double my, int x, List<Row> rows, int scroll) {
		if (mx < x || mx >= x + colW) return false;
		// Example: listTop 44, scroll 28, click at y 60: (60-44+28)/14 = 3, so the click hits row
		// index 3.
		int i = (int) ((my - listTop + scroll) / ROW);
		if (i < 0 || i >= rows.size()) return false;
		Row r = rows.get(i);
		// A chosen row can still be unchecked when the column is full.
		if (!r.chosen && count(rows) >= KEEP) return true; // full: consume, don't toggle
		r.chosen = !r.chosen;
		// Higher pitch (1.3) on check and lower (0.9) on uncheck, at volume 0.5.
		Minecraft.getInstance().getSoundManager().play(
				SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), r.chosen ? 1.3f : 0.9f, 0.5f));
		return true;
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double delta) {
		int view = listBottom - listTop;
		// One wheel notch moves two rows (28 px). Example: 20 memories in a 200 px view give a
		// maximum of 280-200 = 80.
		if (mx < left + colW + 5) scrollM = clamp(scrollM - (int) (delta * ROW * 2), memories.size() * ROW - view);
		else scrollE = clamp(scrollE - (int) (delta * ROW * 2), echoes.size() * ROW - view);
		return true;
	}

	/**
	 * A negative max (the content fits) becomes 0, so the result is always in [0, max(0, max)].
	 */
	private static int clamp(int v, int max) { return Math.max(0, Math.min(Math.max(0, max), v)); }

	@Override
	public boolean isPauseScreen() { return false; }
}
