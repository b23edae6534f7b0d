package com.talnolix.client;

import com.talnolix.network.PartyStatePacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The party panel in the top-left corner, below the soul readout: every other member's name and
 * health bar, the leader starred, offline members greyed. Drawn from {@link ClientPartyState}.
 */
public final class PartyHudOverlay implements IGuiOverlay {

    public static final PartyHudOverlay INSTANCE = new PartyHudOverlay();

    private static final int X = 6;
    private static final int BAR_W = 82;
    private static final int BAR_H = 3;
    /** Name line plus bar plus gap. */
    private static final int ROW = 16;

    private static final int NAME = 0xE6E0F2;
    private static final int LEADER = 0xF2D36B;
    private static final int OFFLINE = 0x6A6478;

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Hidden with F1 and on the debug screen, like the soul readout above it.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_) return;
        List<PartyStatePacket.Member> members = ClientPartyState.members();
        // A list of one holds only the viewer, so nothing is drawn until there is a real party.
        if (members.size() < 2) return;

        Font font = mc.f_91062_;
        // Starts under the soul readout, or at the top when it drew nothing this frame.
        int y = Math.max(6, SoulHudOverlay.bottom() + 4);
        for (PartyStatePacket.Member m : members) {
            // The player sees their own health already; only the others are listed.
            if (m.id().equals(mc.f_91074_.m_20148_())) continue;
            // The star marks the leader in the name itself, so it still shows when the member is
            // offline and greyed.
            String name = (m.leader() ? "\u2605 " : "") + m.name();
            // Offline grey takes precedence over the leader's gold.
            g.m_280056_(font, name, X, y, !m.online() ? OFFLINE : m.leader() ? LEADER : NAME, true);
            // The bar is empty for an offline member, whose health is sent as zero.
            float frac = m.maxHealth() <= 0 ? 0 : Math.max(0, Math.min(1, m.health() / m.maxHealth()));
            int by = y + font.f_92710_ + 1;
            g.m_280509_(X, by, X + BAR_W, by + BAR_H, 0x90000000);
            // The ratio is clamped to 0..1, so overhealing never draws past the bar. A zero
            // maximum counts as empty rather than dividing by it. For example, 15 of 20 health is
            // 0.75 of 82, which rounds to 62 pixels wide.
            if (frac > 0) g.m_280509_(X, by, X + Math.round(BAR_W * frac), by + BAR_H, color(frac));
            y += ROW;
        }
    }

    /** Green when healthy, amber below half, red below a quarter. */
    private static int color(float frac) {
        // Exactly a quarter counts as amber, and exactly half counts as green.
        return frac < 0.25f ? 0xFFE0605A : frac < 0.5f ? 0xFFF2A03D : 0xFF6FD66F;
    }

    private PartyHudOverlay() {}
}
