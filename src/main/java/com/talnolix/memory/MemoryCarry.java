package com.talnolix.memory;

import com.talnolix.config.SoulConfig;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Carries a player's summoned Memories across a dimension change when MEMORIES_FOLLOW is on:
 * the summoned ones are noted on leaving and summoned again on arriving.
 */
public final class MemoryCarry {

    private MemoryCarry() { }

    // --- leaving -------------------------------------------------------------

    /** The stored Memories summoned at the moment of leaving, by their vault index. */
    public static List<Integer> summoned(ServerPlayer sp) {
        List<Integer> out = new ArrayList<>();
        // With MEMORIES_FOLLOW off, the list stays empty, so resummon does nothing on arrival.
        if (!SoulConfig.MEMORIES_FOLLOW.get()) return out;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return out;
        // Indices are positions in the vault list, so resummon is only correct if the list keeps
        // its order between leaving and arriving.
        for (int i = 0; i < data.getMemories().size(); i++)
            if (Memories.isPresent(sp, data.getMemories().get(i))) out.add(i);
        return out;
    }

    // --- arriving ------------------------------------------------------------

    /**
     * Summon a set of stored Memories again by their vault index. Each one's nonce is reset
     * first and the vault validated before the summons.
     */
    public static void resummon(ServerPlayer sp, List<Integer> which) {
        if (which.isEmpty()) return;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return;
        // Indices past the end are skipped here, but the summon loop below still passes every
        // index through unchecked.
        for (int i : which) if (i < data.getMemories().size())
            data.getMemories().get(i).nonce = 0L;
        Memories.validate(sp, data);
        for (int i : which) Memories.summon(sp, i);
    }

}
