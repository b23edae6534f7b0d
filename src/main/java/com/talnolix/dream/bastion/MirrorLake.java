package com.talnolix.dream.bastion;

import com.talnolix.TalnoLix;
import com.talnolix.forge.FallenSet;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/** Time-of-day rules, position checks and proof for the Mirror Lake. */
public final class MirrorLake {

    /** Memory that makes its bearer proof against the lake. */
    public static final ResourceLocation CHARM =
            TalnoLix.id("mirrorwater_charm");

    /** The night hours of the day cycle. */
    public static boolean night(long dayTime) {
        // floorMod keeps negative day times in 0..23999.
        int t = (int) Math.floorMod(dayTime, 24000L);
        return t >= 13000 && t < 23000;
    }

    /** Dawn's mist. */
    public static boolean mist(long dayTime) {
        int t = (int) Math.floorMod(dayTime, 24000L);
        // Wraps past midnight: 22500 to 23999 and 0 to 2499.
        return t >= 22500 || t < 2500;
    }

    /** Within 20 blocks of the water's edge, or in the lake. */
    public static boolean nearLake(double x, double z) {
        // Floors world coordinates to blocks before converting them to local ones.
        return BastionLayout.lakeDistance((int) Math.floor(x) - BastionLayout.CX,
                (int) Math.floor(z) - BastionLayout.CZ) < 20;
    }

    /** In water, inside the lake's bank. */
    public static boolean inLake(Player player) {
        int lx = player.m_146903_() - BastionLayout.CX, lz = player.m_146907_() - BastionLayout.CZ;
        // Needs both being in water and being inside the bank, so rivers or pools elsewhere do not
        // count.
        return player.m_20069_() && BastionLayout.lakeDistance(lx, lz) < 0;
    }

    /** Proof against the lake: the Bastion's fallen set worn, or the charm memory present. */
    public static boolean charmed(Player player) {
        // The worn set is checked first; the soul data lookup is skipped when it applies.
        if (FallenSet.BASTION.worn(player)) return true;
        SoulData data = SoulDataHelper.get(player).orElse(null);
        if (data == null) return false;
        MemoryEntry charm = data.findMemory(CHARM);
        return charm != null && Memories.isPresent(player, charm);
    }

    private MirrorLake() {}
}
