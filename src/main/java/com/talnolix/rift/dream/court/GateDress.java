package com.talnolix.rift.dream.court;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Dressing shared by the gates of the court. */
public final class GateDress {

    private GateDress() {}

    /** A banner whose colour is picked from the key's hash, so each key always gets the same colour. */
    public static BlockState banner(String key) {
        DyeColor[] dyes = DyeColor.values();
        // floorMod keeps the index in range even when hashCode is negative.
        int i = Math.floorMod(key.hashCode(), dyes.length);
        return BannerBlock.m_49014_(dyes[i]).m_49966_();
    }


}
