package com.talnolix.rift.dream;

import com.mojang.logging.LogUtils;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Checks the registered regions for overlapping areas that involve one of this addon's regions and
 * logs each overlap as a warning when the server has started.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class RegionCheck {

    private RegionCheck() {
    }

    /** Human-readable overlaps among registered regions that involve one of ours. Empty when clean. */
    public static List<String> overlaps() {
        List<String> out = new ArrayList<>();
        List<Region> all = Regions.ALL;
        for (int i = 0; i < all.size(); i++) {
            for (int j = i + 1; j < all.size(); j++) {
                Region a = all.get(i);
                Region b = all.get(j);
                // only overlaps that involve at least one of our regions are reported
                boolean ours = "ssriftbound".equals(a.id().m_135827_())
                        || "ssriftbound".equals(b.id().m_135827_());
                // Strict less-than on both axes means regions that only share an edge, such as one
                // max equal to another min, do not count as overlapping.
                boolean overlap = a.minX() < b.maxX() && b.minX() < a.maxX()
                        && a.minZ() < b.maxZ() && b.minZ() < a.maxZ();
                if (ours && overlap) {
                    out.add(a.id() + " (x " + a.minX() + ".." + a.maxX() + ") overlaps "
                            + b.id() + " (x " + b.minX() + ".." + b.maxX() + ")");
                }
            }
        }
        return out;
    }

    @SubscribeEvent
    public static void started(final ServerStartedEvent e) {
        for (String s : overlaps()) {
            LogUtils.getLogger().warn("[Riftbound] Region overlap: {}", s);
        }
    }
}
