package com.talnolix.dream.client;

import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;

import java.util.Map;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The registry: region → its HUD. Regions without an entry render nothing.
 */
public final class RegionHuds {

    private static final Map<Region, RegionHud> HUDS = Map.of(
            Regions.SHORE, new ShoreHud(),
            Regions.PALE_STEPPE, new SteppeHud(),
            Regions.BASTION, new BastionHud(),
            Regions.CHAINED_ISLES, new IslesHud(),
            Regions.GODGRAVE, new FrontierHuds.Godgrave(),
            Regions.HOLLOW_MOUNTAINS, new FrontierHuds.Hollow(),
            Regions.RAVENHEART, new FrontierHuds.Ravenheart());

    @Nullable
    public static RegionHud get(@Nullable Region region) {
        // A null region has no HUD, same as a region without an entry.
        return region == null ? null : HUDS.get(region);
    }

    // ── thin helpers the region HUDs share ───────────────────────────────────

    private static final String[] ARROWS = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};

    /** Which way to the objective relative to where the player is looking. */
    public static String arrow(LocalPlayer player, double dx, double dz) {
        // Bearing in Minecraft yaw terms: 0 = south (+z), 90 = west (-x).
        double bearing = Math.toDegrees(Math.atan2(-dx, dz));
        // Wrapped to -180..180 so the rounding below picks the nearest of eight arrows.
        double rel = Mth.m_14175_(bearing - player.m_146908_()); // + = to our right
        // floorMod maps -4..4 onto 0..7; e.g. rel -100 rounds to -2, giving index 6, the left
        // arrow.
        return ARROWS[Math.floorMod((int) Math.round(rel / 45.0), 8)];
    }

    public static String clock(int ticks) {
        // Negative ticks read as 0:00; e.g. 2500 ticks is 125 seconds, shown as "2:05".
        int seconds = Math.max(0, ticks) / 20;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    private RegionHuds() {
    }
}
