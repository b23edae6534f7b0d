/*
 * Shows the client's copy of the skill trees from ClientSkills as a tabbed panel that is rebuilt
 * each frame. Rendering picks the current tree, refits the grid, and then draws the tabs, the
 * prerequisite links, the nodes, the level and xp bar, the point count and the respec area. A
 * click switches tabs or sends a SkillSpendPacket to the server: an empty node id with 1 for the
 * respec area, or the node id with 0 for a node. The screen never changes levels itself. Click hit
 * tests reuse the layout fields (left, top, pw, ph, ox, oy, cell, node) set by init and by the
 * last fit.
 */
package com.talnolix.rift.client;

import com.talnolix.rift.net.RiftNet;
import com.talnolix.rift.net.SkillSpendPacket;
import com.talnolix.rift.skill.SkillTree;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Skill screen: a dark panel with one tab per tree in the tree's colour, skills placed
 * on the tree's grid with coloured prerequisite links, per-node levels, a tree level
 * bar with xp, and a respec button. White frames mark maxed nodes.
 */
public class SkillScreen extends Screen {

	private static final int TAB_H = 18, BAR_H = 30;

	/** Tab width: fit every tree in the panel width. */
	private int tabW() {
		// Clamped to 1 so an empty tree list doesn't divide by zero.
		int n = Math.max(1, ClientSkills.trees.size());
		// Width 470 with three trees gives 458/3-4 = 148, clamped to 86. Eight trees give 57-4 =
		// 53.
		return Math.max(40, Math.min(86, (pw - 12) / n - 4));
	}

	private int tab;
	/**
	 * cell and node hold defaults only until fit recomputes them for the shown tree.
	 */
	private int left, top, pw, ph, ox, oy, cell = 40, node = 28;

	public SkillScreen() {
		super(Component.m_237115_("key.ssriftbound.skills"));
	}

	@Override
	public boolean m_7043_() {
		// Returning false keeps the game running while the screen is open.
		return false;
	}

	@Override
	protected void m_7856_() {
		// The panel is at most 470 by 300 and keeps a 12 px margin on each side of smaller
		// windows.
		pw = Math.min(f_96543_ - 24, 470);
		ph = Math.min(f_96544_ - 24, 300);
		left = (f_96543_ - pw) / 2;
		top = (f_96544_ - ph) / 2;
		ox = left + 26;
		oy = top + TAB_H + 22;
		m_142416_(Button.m_253074_(
				Component.m_237113_("Keys"), b -> f_96541_.m_91152_(new KeyScreen(this)))
				.m_252987_(left + 8, top + ph - BAR_H + 6, 42, 18).m_253136_());
	}

	private SkillTree tree() {
		var ts = ClientSkills.trees;
		if (ts.isEmpty()) return null;
		// The clamped index is written back, so a shrunken tree list never indexes past its end.
		tab = Math.max(0, Math.min(tab, ts.size() - 1));
		return ts.get(tab);
	}

	private int nx(SkillTree.Node n) { return ox + n.x() * cell; }

	private int ny(SkillTree.Node n) { return oy + n.y() * cell; }

	/** Fit the grid to the space between the tabs and the bottom bar. */
	private void fit(SkillTree t) {
		int mx = 0, my = 0;
		for (var n : t.nodes()) {
			mx = Math.max(mx, n.x());
			my = Math.max(my, n.y());
		}
		int availW = pw - 40, availH = ph - TAB_H - BAR_H - 40;
		// Adding 1 turns the highest grid index into a column or row count and avoids division by
		// zero when all nodes sit at 0.
		int byW = availW / (mx + 1), byH = availH / (my + 1);
		// Example: largest x 4, largest y 3, panel 470 by 300. availW is 430 and availH is 212, so
		// byW is 86 and byH is 53. cell becomes 53 and node becomes 41. The grid is then 253 by
		// 200, placed 108 px in from the left and 6 px below the tab band.
		cell = Math.max(24, Math.min(54, Math.min(byW, byH)));
		node = Math.max(18, cell - 12);
		int gw = mx * cell + node, gh = my * cell + node;
		ox = left + (pw - gw) / 2;
		oy = top + TAB_H + 16 + Math.max(0, (availH - gh) / 2);
	}

	/** Scale the brightness of a tree colour, returned fully opaque. */
	private static int shade(int rgb, double f) {
		int r = (int) (((rgb >> 16) & 0xFF) * f), g = (int) (((rgb >> 8) & 0xFF) * f), b = (int) ((rgb & 0xFF) * f);
		// Clamping to 255 keeps factors above 1 from spilling into the next channel. For example,
		// 0x3366FF at 0.55 gives 0xFF1C388C.
		return 0xFF000000 | (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b);
	}

	private boolean owned(SkillTree t, SkillTree.Node n) {
		return ClientSkills.nodeLevel(t, n.id()) > 0;
	}

	private boolean learnable(SkillTree t, SkillTree.Node n) {
		if (ClientSkills.nodeLevel(t, n.id()) >= n.maxLevel()
				|| ClientSkills.level(t) < n.minTreeLevel()
				|| ClientSkills.available(t) < n.cost())
			return false;
		// A prerequisite id that isn't in this tree is ignored rather than blocking the node.
		for (String r : n.requires())
			if (t.node(r) != null && ClientSkills.nodeLevel(t, r) < 1)
				return false;
		return true;
	}

	@Override
	public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
		m_280273_(g);
		// Translucent panel fill drawn over the dimmed background.
		g.m_280509_(left, top, left + pw, top + ph, 0xE60C0E13);
		// border
		g.m_280509_(left, top, left + pw, top + 1, 0xFF262C3A);
		g.m_280509_(left, top + ph - 1, left + pw, top + ph, 0xFF262C3A);
		g.m_280509_(left, top, left + 1, top + ph, 0xFF262C3A);
		g.m_280509_(left + pw - 1, top, left + pw, top + ph, 0xFF262C3A);

		SkillTree t = tree();
		// Without trees, only the message and the inherited widgets, such as the Keys button, are
		// drawn.
		if (t == null) {
			g.m_280653_(f_96547_, Component.m_237115_("ssriftbound.skill.none"),
					f_96543_ / 2, f_96544_ / 2 - 4, 0xFF9AA1B2);
			super.m_88315_(g, mx, my, pt);
			return;
		}
		fit(t);

		// Tree colours carry no alpha, so full opacity is added here.
		int argb = 0xFF000000 | t.color();
		// tabs
		for (int i = 0; i < ClientSkills.trees.size(); i++) {
			var o = ClientSkills.trees.get(i);
			// This tab geometry must match the hit test in the click handler.
			int x = left + 6 + i * (tabW() + 4), y = top + 6;
			g.m_280509_(x, y, x + tabW(), y + TAB_H, i == tab ? shade(o.color(), 0.55) : 0xFF1A1F2B);
			if (i == tab) g.m_280509_(x, y + TAB_H - 2, x + tabW(), y + TAB_H, 0xFF000000 | o.color());
			g.m_280137_(f_96547_, o.name(), x + tabW() / 2, y + 5, i == tab ? 0xFFFFFFFF : shade(o.color(), 0.85));
		}

		// links (behind the node frames)
		for (var n : t.nodes())
			for (String r : n.requires()) {
				var p = t.node(r);
				if (p == null) continue;
				int c = ClientSkills.nodeLevel(t, r) > 0 ? argb : shade(t.color(), 0.28);
				int x1 = nx(p) + node / 2, y1 = ny(p) + node / 2, x2 = nx(n) + node / 2, y2 = ny(n) + node / 2;
				// Each link is an L: a horizontal bar at the prerequisite's centre height, then a
				// vertical bar at the dependent's centre column. It is lit only once the
				// prerequisite is owned.
				g.m_280509_(Math.min(x1, x2), y1 - 1, Math.max(x1, x2) + 1, y1 + 1, c);
				g.m_280509_(x2 - 1, Math.min(y1, y2), x2 + 1, Math.max(y1, y2) + 1, c);
			}

		// nodes
		SkillTree.Node hover = null;
		for (var n : t.nodes()) {
			int x = nx(n), y = ny(n), lvl = ClientSkills.nodeLevel(t, n.id());
			boolean can = learnable(t, n);
			// Owned nodes get a bright fill, learnable nodes a dim tint of the tree colour, and
			// locked nodes a near-black fill.
			int fill = lvl > 0 ? shade(t.color(), 0.62) : can ? shade(t.color(), 0.22) : 0xFF12151D;
			int edge = lvl >= n.maxLevel() ? 0xFFFFFFFF : (lvl > 0 || can) ? argb : 0xFF2A3040;
			g.m_280509_(x - 1, y - 1, x + node + 1, y + node + 1, edge);
			g.m_280509_(x, y, x + node, y + node, fill);
			// level counter
			g.m_280137_(f_96547_, lvl + "/" + n.maxLevel(), x + node / 2, y + node / 2 - 4,
					lvl > 0 || can ? 0xFFFFFFFF : 0xFF5C6477);
			// Where nodes overlap, the last one under the cursor wins the tooltip.
			if (mx >= x && mx < x + node && my >= y && my < y + node) hover = n;
		}

		// bottom bar: level, xp, points, respec
		int by = top + ph - BAR_H;
		g.m_280509_(left + 1, by, left + pw - 1, by + 1, 0xFF262C3A);
		int lvl = ClientSkills.level(t);
		long xp = ClientSkills.xp(t), from = t.xpFor(lvl), to = t.xpFor(lvl + 1);
		int barX = left + 56, barW = pw - 266;
		g.m_280509_(barX, by + 8, barX + barW, by + 16, 0xFF1C212C);
		// Example: from 100, to 250, xp 175 gives 0.5. With the bar 204 px wide, 102 px are
		// filled. The to > from test avoids dividing by zero, and max level shows a full bar.
		double frac = lvl >= t.maxLevel() ? 1 : (to > from ? Math.min(1.0, (double) (xp - from) / (to - from)) : 0);
		g.m_280509_(barX, by + 8, barX + (int) (barW * frac), by + 16, argb);
		String xpText = lvl >= t.maxLevel() ? "Level " + lvl + " (max)"
				: "Level " + lvl + "  " + xp + " / " + to + " xp";
		g.m_280056_(f_96547_, xpText, barX, by + 18, 0xFFB8BECC, false);
		g.m_280056_(f_96547_, ClientSkills.available(t) + " point(s)", barX + barW + 12, by + 10, 0xFFFFFFFF, false);

		// respec
		int rx = left + pw - 78, ry = by + 6;
		// This 68 by 18 box must match the respec hit test in the click handler.
		g.m_280509_(rx, ry, rx + 68, ry + 18, 0xFF1C212C);
		g.m_280137_(f_96547_, "Respec", rx + 34, ry + 5, 0xFFB8BECC);

		// Inherited widgets are drawn after the panel, and the tooltip last, so it covers both.
		super.m_88315_(g, mx, my, pt);
		if (hover != null)
			g.m_280666_(f_96547_, tip(t, hover), mx, my);
	}

	private List<Component> tip(SkillTree t, SkillTree.Node n) {
		List<Component> l = new ArrayList<>();
		l.add(Component.m_237113_(n.name()).m_130940_(ChatFormatting.BOLD));
		if (!n.desc().isEmpty()) l.add(Component.m_237113_(n.desc()).m_130940_(ChatFormatting.GRAY));
		l.add(Component.m_237113_("Level " + ClientSkills.nodeLevel(t, n.id()) + "/" + n.maxLevel()
				+ "   Cost " + n.cost() + " per level").m_130940_(ChatFormatting.YELLOW));
		if (n.minTreeLevel() > 0)
			l.add(Component.m_237113_("Needs " + t.name() + " level " + n.minTreeLevel())
					.m_130940_(ClientSkills.level(t) >= n.minTreeLevel() ? ChatFormatting.GREEN : ChatFormatting.RED));
		// Each requirement line is green once that prerequisite has at least one level, and red
		// otherwise.
		for (String r : n.requires()) {
			SkillTree.Node rn = t.node(r);
			if (rn == null) continue;
			l.add(Component.m_237113_("Needs " + rn.name())
					.m_130940_(ClientSkills.nodeLevel(t, r) > 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
		}
		return l;
	}

	@Override
	public boolean m_6375_(double mx, double my, int button) {
		SkillTree t = tree();
		if (t != null && button == 0) {
			for (int i = 0; i < ClientSkills.trees.size(); i++) {
				int x = left + 6 + i * (tabW() + 4), y = top + 6;
				// Tabs are checked first, then respec, then nodes, and the first hit consumes the
				// click.
				if (mx >= x && mx < x + tabW() && my >= y && my < y + TAB_H) {
					tab = i;
					return true;
				}
			}
			int by = top + ph - BAR_H, rx = left + pw - 78, ry = by + 6;
			if (mx >= rx && mx < rx + 68 && my >= ry && my < ry + 18) {
				RiftNet.CHANNEL.sendToServer(new SkillSpendPacket(t.id(), "", 1));
				return true;
			}
			for (var n : t.nodes()) {
				int x = nx(n), y = ny(n);
				if (mx >= x && mx < x + node && my >= y && my < y + node) {
					RiftNet.CHANNEL.sendToServer(new SkillSpendPacket(t.id(), n.id(), 0));
					return true;
				}
			}
		}
		// Right clicks and misses fall through so the Keys button still responds.
		return super.m_6375_(mx, my, button);
	}
}
