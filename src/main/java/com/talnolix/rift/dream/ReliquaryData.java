package com.talnolix.rift.dream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-save state of the Reliquary gate. Only admin overrides live here; the normal open/closed state
 * is computed from game time. Also tracks edge state so broadcasts and the closing warning fire only
 * once per change.
 */
public final class ReliquaryData extends SavedData {

    private static final String NAME = "ssriftbound_reliquary";

    /** {@code /reliquary admin open N} -> force open until this game-time. 0 = no override. */
    public long forcedOpenUntil = 0L;
    /** {@code /reliquary admin close} -> force closed until this game-time. 0 = no override. */
    public long forcedClosedUntil = 0L;
    /** Last broadcast state so only edges broadcast. */
    public boolean wasOpen = false;
    /** Whether the warning has fired for the current window. */
    public boolean warned = false;

    /**
     * Stored with the overworld's data storage, so every dimension shares one gate state.
     */
    public static ReliquaryData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(ReliquaryData::load, ReliquaryData::new, NAME);
    }

    private static ReliquaryData load(CompoundTag tag) {
        ReliquaryData d = new ReliquaryData();
        // Missing keys read as 0/false, matching a fresh save with no overrides.
        d.forcedOpenUntil = tag.m_128454_("forcedOpenUntil");
        d.forcedClosedUntil = tag.m_128454_("forcedClosedUntil");
        d.wasOpen = tag.m_128471_("wasOpen");
        d.warned = tag.m_128471_("warned");
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128356_("forcedOpenUntil", forcedOpenUntil);
        tag.m_128356_("forcedClosedUntil", forcedClosedUntil);
        tag.m_128379_("wasOpen", wasOpen);
        tag.m_128379_("warned", warned);
        return tag;
    }
}
