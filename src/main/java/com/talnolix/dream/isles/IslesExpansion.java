package com.talnolix.dream.isles;

import com.talnolix.TalnoLix;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Regions;

import net.minecraft.server.level.ServerLevel;

/**
 * Draws the chain links that touch the isles in {@link IslesLayout#NEW_IN_227} into tiles
 * that were already built inside the original plane ({@link IslesLayout#inOldEdge}).
 * Runs once per world, guarded by the {@link RegionWorld#markSite} site key.
 */
final class IslesExpansion {

    /**
     * The site key makes this patch run once; renaming it would draw the links a second time in
     * every world.
     */
    static final String SITE = "isles_expansion_2_2_7";

    private static final int TILE = 32;

    private IslesExpansion() {
    }

    static void patchIfNeeded(ServerLevel level) {
        RegionWorld world = RegionWorld.get(level, Regions.CHAINED_ISLES);
        if (world.siteBuilt(SITE)) return;
        IslesBuilder builder = (IslesBuilder) Regions.CHAINED_ISLES.builder(level, world);
        int patched = 0;
        for (IslesLayout.Chain chain : IslesLayout.CHAINS) {
            if (!IslesLayout.NEW_IN_227.contains(chain.a().name())
                && !IslesLayout.NEW_IN_227.contains(chain.b().name())) continue;
            // Bounding box of the chain, padded by a few blocks, walked tile by tile;
            // only tiles inside the original plane that are already built get patched.
            int x0 = (int) Math.floor(Math.min(chain.ax(), chain.bx())) - 4;
            int x1 = (int) Math.ceil(Math.max(chain.ax(), chain.bx())) + 4;
            int z0 = (int) Math.floor(Math.min(chain.az(), chain.bz())) - 4;
            int z1 = (int) Math.ceil(Math.max(chain.az(), chain.bz())) + 4;
            // floorDiv rounds toward minus infinity, so negative coordinates map to the right
            // tile; x0 = -5 gives tile -1, not 0.
            for (int tx = Math.floorDiv(x0, TILE); tx <= Math.floorDiv(x1, TILE); tx++) {
                for (int tz = Math.floorDiv(z0, TILE); tz <= Math.floorDiv(z1, TILE); tz++) {
                    int bx0 = tx * TILE, bz0 = tz * TILE;
                    // CX and OLD_HALF are both multiples of 32, so the old plane edge falls on
                    // tile borders and checking the tile origin covers the whole tile.
                    if (!IslesLayout.inOldEdge(bx0, bz0)) continue;
                    if (!world.isBuiltAt(bx0, bz0)) continue;
                    builder.decorateWith(bx0, bz0, bx0 + TILE - 1, bz0 + TILE - 1,
                        clip -> builder.chainInto(clip, chain));
                    patched++;
                }
            }
        }
        // Marked even when no tile was patched, so a world whose old tiles were never built is not
        // scanned again.
        world.markSite(SITE);
        TalnoLix.LOGGER.info(
            "[Chained Isles] 2.2.7 expansion: drew new chain links into {} already-built tiles", patched);
    }
}
