/*
 * Repairs the dream realm's gates in two passes and reports counts. First it rebuilds every
 * waygate of the region whose id matches GateCourt.ID, plus the hub entry gate through the Pale
 * Steppe's builder. Then it empties a small area above the ground at each gate position listed in
 * the config. Chunks are loaded before each rebuild or clear so the block writes land. Result
 * carries the number of gates rebuilt, the number of old sites where anything was removed, and a
 * note that is empty on success.
 */
package com.talnolix.rift.dream.court;

import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Regions;
import com.talnolix.dream.region.Waygate;
import com.talnolix.dream.steppe.SteppeLayout;
import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.dream.front.HubGates;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/** Rebuilds the Gate Court's gates and the Pale Steppe entry gate, and clears whatever still stands at the old
 *  gate sites. */
public final class CourtFix {
    private CourtFix() {}

    public record Result(int built, int cleared, String note) { }

    /** The gate positions from the config, where the gates used to stand. */
    private static int[][] oldGates() {
        // Fifteen X/Z pairs, read from the config on each call so the current settings apply.
        return new int[][] {
            { RiftConfig.IRONFALL_GATE_X.get(), RiftConfig.IRONFALL_GATE_Z.get() },
            { RiftConfig.RIFT_GATE_X.get(), RiftConfig.RIFT_GATE_Z.get() },
            { RiftConfig.HIVE_GATE_X.get(), RiftConfig.HIVE_GATE_Z.get() },
            { RiftConfig.WILDHUNT_GATE_X.get(), RiftConfig.WILDHUNT_GATE_Z.get() },
            { RiftConfig.WORMWOOD_GATE_X.get(), RiftConfig.WORMWOOD_GATE_Z.get() },
            { RiftConfig.DRAGON_GATE_X.get(), RiftConfig.DRAGON_GATE_Z.get() },
            { RiftConfig.WILD_GATE_X.get(), RiftConfig.WILD_GATE_Z.get() },
            { RiftConfig.CRYSTAL_GATE_X.get(), RiftConfig.CRYSTAL_GATE_Z.get() },
            { RiftConfig.STONE_GATE_X.get(), RiftConfig.STONE_GATE_Z.get() },
            { RiftConfig.THRONE_GATE_X.get(), RiftConfig.THRONE_GATE_Z.get() },
            { RiftConfig.OASIS_GATE_X.get(), RiftConfig.OASIS_GATE_Z.get() },
            { RiftConfig.CARAPACE_GATE_X.get(), RiftConfig.CARAPACE_GATE_Z.get() },
            { RiftConfig.LANTERN_GATE_X.get(), RiftConfig.LANTERN_GATE_Z.get() },
            { RiftConfig.BAZAAR_GATE_X.get(), RiftConfig.BAZAAR_GATE_Z.get() },
            { RiftConfig.ANVIL_GATE_X.get(), RiftConfig.ANVIL_GATE_Z.get() },
        };
    }

    public static Result run(MinecraftServer server) {
        ServerLevel realm = server.m_129880_(DreamDimensions.DREAM_REALM);
        // Without the dimension nothing is touched and both counts are zero.
        if (realm == null) {
            return new Result(0, 0, "The Dream Realm dimension is not loaded.");
        }

        // 1) Rebuild the Court's gates and the Pale Steppe entry gate.
        int built = 0;
        Region court = Regions.ALL.stream().filter(r -> r.id().equals(GateCourt.ID))
                .findFirst().orElse(null);
        // If no region matches, the Court pass is skipped silently and only the entry gate is
        // counted.
        if (court != null) {
            RegionWorld cw = RegionWorld.get(realm, court);
            RegionBuilder cb = court.builder(realm, cw);
            for (Waygate g : court.waygates()) {
                // Loads the chunk holding the portal; shifting by 4 turns a block coordinate into
                // a chunk coordinate, so x 40118 becomes chunk 2507 and -3 becomes -1.
                realm.m_6325_(g.portal().m_123341_() >> 4, g.portal().m_123343_() >> 4);
                cb.rebuildGate(g);
                GateCourtBuilder.dressLive(realm, g);
                built++;
            }
        }
        Waygate entry = HubGates.entry();
        Region steppe = Regions.PALE_STEPPE;
        realm.m_6325_(entry.portal().m_123341_() >> 4, entry.portal().m_123343_() >> 4);
        steppe.builder(realm, RegionWorld.get(realm, steppe)).rebuildGate(entry);
        // The entry gate is rebuilt and counted even when the Court region is absent.
        built++;

        // 2) Clear the old gate sites, except one lying where the entry gate now stands.
        int cleared = 0;
        BlockPos origin = entry.portal();
        for (int[] g : oldGates()) {
            // A site within 8 blocks of the entry portal on both axes is skipped so the new entry
            // gate is not wiped; a site 5 and 3 blocks off is skipped, one 9 blocks off on either
            // axis is cleared.
            if (Math.abs(g[0] - origin.m_123341_()) <= 8 && Math.abs(g[1] - origin.m_123343_()) <= 8) {
                continue;
            }
            realm.m_6325_(g[0] >> 4, g[1] >> 4);
            boolean any = false;
            // Covers an 11 by 11 square of columns centred on the site, and in each column the
            // twelve blocks from just above the layout's ground height upward.
            for (int dx = -5; dx <= 5; dx++) {
                for (int dz = -5; dz <= 5; dz++) {
                    int wx = g[0] + dx, wz = g[1] + dz;
                    // offset into the steppe layout's coordinates
                    int ground = SteppeLayout.ground(wx - 4096, wz);
                    for (int y = ground + 1; y <= ground + 12; y++) {
                        BlockPos p = new BlockPos(wx, y, wz);
                        // Only non-air blocks are replaced, so any becomes true only when
                        // something was actually removed.
                        if (!realm.m_8055_(p).m_60795_()) {
                            realm.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
                            any = true;
                        }
                    }
                }
            }
            // cleared counts sites where anything was removed, not blocks removed.
            if (any) {
                cleared++;
            }
        }
        return new Result(built, cleared, "");
    }
}
