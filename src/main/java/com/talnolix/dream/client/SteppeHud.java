/*
 * Shows the Whitewind phase with its countdown, adding the wind's side during a rising wind or a
 * gale. During a gale outside the hold it adds an exposed or sheltered line, and outside the hold
 * it always points to the hold. fogFar and tint share the same gate, gale and not in the hold, and
 * then both turn on exposed.
 */
package com.talnolix.dream.client;

import com.talnolix.dream.steppe.SteppeLayout;
import com.talnolix.dream.steppe.Whitewind;

import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** Pale Steppe HUD: the Whitewind phase and its clock, exposure during a gale, and the way to the hold. */
public final class SteppeHud implements RegionHud {

    @Override
    public void lines(LocalPlayer player, List<RegionHud.Line> out) {
        long time = player.m_9236_().m_46468_();
        Whitewind.Phase phase = Whitewind.phase(time);
        String clock = RegionHuds.clock(Whitewind.ticksUntilChange(time));
        // The side the wind blows from.
        Component from = Component.m_237115_(
                "dream.shadowslave.wind." + Whitewind.directionKey(time));

        // Calm, and any other phase, omits the wind's side.
        switch (phase) {
            case GALE -> out.add(new RegionHud.Line(
                    Component.m_237110_("hud.shadowslave.whitewind.gale", from, clock), 0xE8F0FF));
            case RISING -> out.add(new RegionHud.Line(
                    Component.m_237110_("hud.shadowslave.whitewind.rising", from, clock), 0xF2D58B));
            default -> out.add(new RegionHud.Line(
                    Component.m_237110_("hud.shadowslave.whitewind.calm", clock), 0xA8C4A0));
        }

        // Exposure matters only in a gale and only outside the hold.
        if (phase == Whitewind.Phase.GALE && !inHold(player)) {
            boolean exposed = exposed(player);
            int color = exposed ? 0xFF8A8A : 0x7FD6C4;
            out.add(new RegionHud.Line(Component.m_237115_(exposed
                            ? "hud.shadowslave.whitewind.exposed" : "hud.shadowslave.whitewind.sheltered"),
                    color));
        }

        if (!inHold(player)) {
            // The hold is the block centre at x 4096, z 0: from (4000.5, 100.5), dx is 96 and dz
            // is -100, so the distance is about 138.6, shown as 139.
            double dx = 4096.5 - player.m_20185_();
            double dz = 0.5 - player.m_20189_();
            out.add(new RegionHud.Line(Component.m_237110_("hud.shadowslave.steppe.hold",
                    RegionHuds.arrow(player, dx, dz),
                    (int) Math.round(Math.sqrt(dx * dx + dz * dz))), 0xF0C060));
        }
    }

    @Override
    public float fogFar(LocalPlayer player) {
        // -1 means no fog override outside a gale or inside the hold.
        if (Whitewind.phase(player.m_9236_().m_46468_()) != Whitewind.Phase.GALE || inHold(player))
            return -1f;
        // Exposed players see 26 blocks, sheltered ones 56.
        return exposed(player) ? 26f : 56f;
    }

    @Override
    public float[] fogColor(LocalPlayer player) {
        return new float[] {0.86f, 0.89f, 0.92f};
    }

    @Override
    public int tint(LocalPlayer player) {
        if (Whitewind.phase(player.m_9236_().m_46468_()) != Whitewind.Phase.GALE || inHold(player))
            return 0;
        // Alpha 0x30 is 48 of 255; a sheltered player gets no tint.
        return exposed(player) ? 0x30E8EEF4 : 0; // thin white wash while exposed
    }

    private static boolean inHold(LocalPlayer player) {
        return SteppeLayout.inHold(player.m_20185_(), player.m_20186_(), player.m_20189_());
    }

    private static boolean exposed(LocalPlayer player) {
        // Never exposed with either of the two player flags set or while windProof holds;
        // otherwise Whitewind.exposed decides.
        return !player.m_7500_() && !player.m_5833_()
                && !Whitewind.windProof(player)
                && Whitewind.exposed(player.m_9236_(), player);
    }
}
