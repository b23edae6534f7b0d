/*
 * Builds the HUDs for three far regions. Godgrave and Hollow may add a hazard warning line first,
 * then each of the three calls wayBack, which points to a fixed spot beside the region and gives
 * its distance. Ravenheart's single fogged test drives both its spinning arrow and its fog
 * distance, so the two always agree.
 */
package com.talnolix.dream.client;

import com.talnolix.dream.frontier.CrimsonFogHazard;
import com.talnolix.dream.frontier.DivineRotHazard;
import com.talnolix.dream.frontier.FrontierRegion;
import com.talnolix.dream.region.Regions;
import com.talnolix.forge.FallenSet;

import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** HUD for every far region shares the same way-back shape — one helper pays for the three. */
final class FrontierHuds {

    private FrontierHuds() {}

    private static void wayBack(LocalPlayer player, List<RegionHud.Line> out,
                                FrontierRegion r, String key, boolean lost) {
        // Inside the camp there is nothing to point at, so no line is added.
        if (r.inCamp(player.m_20185_(), player.m_20189_())) return;
        // The target is the block centre 120 blocks toward +z from the region centre; with centre
        // (1000, 2000) and player at (990.5, 2200.5), tx is 10 and tz is -80.
        double tx = r.centerX() + 0.5 - player.m_20185_();
        double tz = r.centerZ() + 120 + 0.5 - player.m_20189_();

        // When lost, the arrow just spins instead of pointing the way.
        String arrow = lost
                ? RegionHuds.arrow(player, Math.sin(player.f_19797_ / 17.0),
                        Math.cos(player.f_19797_ / 17.0))
                : RegionHuds.arrow(player, tx, tz);
        // For that example, sqrt(100 + 6400) is about 80.62, shown as 81.
        int dist = (int) Math.round(Math.sqrt(tx * tx + tz * tz));
        // The lost line takes only the spinning arrow and has no distance, in a red colour;
        // otherwise the caller's key gets the arrow and distance.
        out.add(new RegionHud.Line(
                lost ? Component.m_237110_("hud.shadowslave.ravenheart.lost", arrow)
                        : Component.m_237110_(key, arrow, dist),
                lost ? 0xFF8A8A : 0xF0C060));
    }

    static final class Godgrave implements RegionHud {

        @Override
        public void lines(LocalPlayer player, List<RegionHud.Line> out) {
            FrontierRegion r = Regions.GODGRAVE;
            // The rot warning shows only outside the camp and while the Gravewarden set is not
            // worn.
            if (!r.inCamp(player.m_20185_(), player.m_20189_())
                    && !FallenSet.GRAVEWARDEN.worn(player)) {
                // The rot warning has its own wording at night.
                out.add(new RegionHud.Line(
                        Component.m_237115_(DivineRotHazard
                                .night(player.m_9236_().m_46468_())
                                ? "hud.shadowslave.godgrave.rot_night"
                                : "hud.shadowslave.godgrave.rot"), 0x8FBF6A));
            }
            // Runs after the warning so the way-back line always sits below it.
            wayBack(player, out, r, "hud.shadowslave.godgrave.camp", false);
        }
    }

    static final class Hollow implements RegionHud {

        @Override
        public void lines(LocalPlayer player, List<RegionHud.Line> out) {
            FrontierRegion r = Regions.HOLLOW_MOUNTAINS;
            // Thin air needs all four: outside the camp, no Deepdelver set, height at least 90,
            // and the level's m_45527_ test true at the player's block.
            if (!r.inCamp(player.m_20185_(), player.m_20189_())
                    && !FallenSet.DEEPDELVER.worn(player)
                    && player.m_20186_() >= 90.0
                    && player.m_9236_().m_45527_(player.m_20183_())) {
                out.add(new RegionHud.Line(
                        Component.m_237115_("hud.shadowslave.hollow.thin_air"),
                        0x9AD8F0));
            }
            wayBack(player, out, r, "hud.shadowslave.hollow.hold", false);
        }
    }

    /** Outside town, the crimson fog hides the way back unless the player can see through it. */
    static final class Ravenheart implements RegionHud {

        /**
         * Fogged means outside the town and CrimsonFogHazard.sees is false.
         */
        private static boolean fogged(LocalPlayer p) {
            return !Regions.RAVENHEART.inCamp(p.m_20185_(), p.m_20189_())
                    && !CrimsonFogHazard.sees(p);
        }

        @Override
        public void lines(LocalPlayer player, List<RegionHud.Line> out) {
            wayBack(player, out, Regions.RAVENHEART, "hud.shadowslave.ravenheart.town",
                    fogged(player));
        }

        @Override
        public float fogFar(LocalPlayer p) {
            // While fogged, fog closes in to 14 blocks; -1 leaves the fog alone.
            return fogged(p) ? 14f : -1f;
        }

        @Override
        public float[] fogColor(LocalPlayer p) {
            // A fresh dark red array each call, returned even when not fogged.
            return new float[] {0.42f, 0.06f, 0.08f};
        }
    }
}
