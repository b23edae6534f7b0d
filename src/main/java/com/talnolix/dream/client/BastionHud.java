package com.talnolix.dream.client;

import com.talnolix.dream.bastion.BastionLayout;
import com.talnolix.dream.bastion.MirrorLake;

import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * HUD lines and fog for the bastion: the mirror lake's state, the direction and distance to the
 * citadel while outside the walls, and mist over the lake.
 */
public final class BastionHud implements RegionHud {

    /** Fog distance while the mist lies over the lake. */
    private static final float MIST_FAR = 34.0F;
    private static final float[] NIGHT_MIST = {0.62F, 0.68F, 0.74F};

    @Override
    public void lines(LocalPlayer p, List<Line> out) {
        // Day time of the level, used for the lake's night and mist checks.
        long t = p.m_9236_().m_46468_();

        // Standing in the lake without the charm: the pull at night, the cold by day.
        if (MirrorLake.inLake(p) && !MirrorLake.charmed(p)) {
            out.add(new Line(Component.m_237115_(MirrorLake.night(t)
                    ? "hud.shadowslave.mirror_lake.pull" : "hud.shadowslave.mirror_lake.cold"),
                    0x7FB8E8));
        } else if (MirrorLake.nearLake(p.m_20185_(), p.m_20189_())) {
            out.add(new Line(Component.m_237115_(MirrorLake.night(t)
                    ? "hud.shadowslave.mirror_lake.night" : "hud.shadowslave.mirror_lake.still"),
                    0xA8C8E0));
        }

        if (!BastionLayout.inWalls(p.m_20185_(), p.m_20186_(), p.m_20189_())) {
            // Offsets point to the citadel at the block centre (4096.5, -4223.5); e.g. standing at
            // (4000.5, -4223.5) gives 96 blocks.
            double cx = 4096.5 - p.m_20185_();
            double cz = -4223.5 - p.m_20189_();
            int blocks = (int) Math.round(Math.sqrt(cx * cx + cz * cz));
            out.add(new Line(Component.m_237110_("hud.shadowslave.bastion.citadel",
                    RegionHuds.arrow(p, cx, cz), blocks), 0xE0B060));
        }
    }

    @Override
    public float fogFar(LocalPlayer p) {
        long t = p.m_9236_().m_46468_();
        // Returning -1 leaves the fog as it is; mist applies only when it is misty and the player
        // is near the lake.
        return (MirrorLake.mist(t) && MirrorLake.nearLake(p.m_20185_(), p.m_20189_())) ? MIST_FAR : -1.0F;
    }

    @Override
    public float[] fogColor(LocalPlayer p) {
        // A copy is returned so a caller changing the array cannot alter the shared colour.
        return NIGHT_MIST.clone();
    }
}
