package com.talnolix.client;

import com.talnolix.stats.StatSnapshot;

import org.jetbrains.annotations.Nullable;

/** Client-side store for the synced stat snapshot and the time it arrived. */
public final class ClientStatState {

    @Nullable public static StatSnapshot snapshot = null;
    public static long received = 0L;

    /**
     * The arrival time is stamped with the snapshot so readers can tell how old it is.
     */
    public static void accept(StatSnapshot s) {
        snapshot = s;
        received = System.currentTimeMillis();
    }

    private ClientStatState() {}
}
