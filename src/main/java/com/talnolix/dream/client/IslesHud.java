/*
 * The first line always shows height above y 62, with its wording and colour switched when the
 * player is over the chain zone. A night gust warning follows only over the chains. Unless inside
 * the camp, a last line points to whichever of the landing and the temple is nearer.
 */
package com.talnolix.dream.client;

import com.talnolix.dream.isles.IslesLayout;

import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Chained Isles HUD: height above the sea, night gusts on the chains, and a
 * pointer to the nearer of the landing and the temple.
 */
public final class IslesHud implements RegionHud {

    @Override
    public void lines(LocalPlayer player, List<RegionHud.Line> out) {
        // Clamped at zero and truncated: y 80.7 gives 18, and y 50 gives 0.
        int depth = (int) Math.max(0.0, player.m_20186_() - 62.0);
        boolean over = IslesLayout.zoneAt(player.m_146903_(), player.m_146907_())
                == IslesLayout.Zone.CHAIN;

        out.add(new RegionHud.Line(Component.m_237110_(
                over ? "hud.shadowslave.isles.chain" : "hud.shadowslave.isles.height", depth),
                over ? 0xF2B35B : 0xB8C8E8));

        // floorMod keeps the time of day in 0 to 23999 even for a negative time; gusts run from
        // 13000 up to, not including, 23000.
        long t = Math.floorMod(player.m_9236_().m_46468_(), 24000L);
        if (over && t >= 13000 && t < 23000) {
            out.add(new RegionHud.Line(
                    Component.m_237115_("hud.shadowslave.isles.gusts"), 0xFF8A8A));
        }

        // The camp test also takes height, unlike the x/z checks elsewhere.
        if (IslesLayout.inCamp(player.m_20185_(), player.m_20186_(), player.m_20189_())) return;
        double dx = IslesLayout.LANDING.x() + 0.5 - player.m_20185_();
        double dz = IslesLayout.LANDING.z() + 0.5 - player.m_20189_();
        double tx = IslesLayout.NOCTIS.x() + 0.5 - player.m_20185_();
        double tz = IslesLayout.NOCTIS.z() + 0.5 - player.m_20189_();
        // Squared distances give the same order as real ones; on a tie the landing wins.
        boolean temple = tx * tx + tz * tz < dx * dx + dz * dz;
        if (temple) {
            dx = tx;
            dz = tz;
        }
        out.add(new RegionHud.Line(Component.m_237110_(
                temple ? "hud.shadowslave.isles.temple" : "hud.shadowslave.isles.landing",
                RegionHuds.arrow(player, dx, dz),
                (int) Math.round(Math.sqrt(dx * dx + dz * dz))), 0xF0C060));
    }
}
