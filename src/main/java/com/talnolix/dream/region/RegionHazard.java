package com.talnolix.dream.region;

import net.minecraft.server.level.ServerPlayer;

/**
 * A regional hazard, ticked for a player inside a region.
 */
public interface RegionHazard {

    /** One tick of the hazard for this player in this region. */
    void tick(ServerPlayer sp, Region region);

    /** Drop any per-player state for this player; no-op by default. */
    default void forget(ServerPlayer sp) {}
}
