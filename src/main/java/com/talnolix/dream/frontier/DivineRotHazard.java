package com.talnolix.dream.frontier;

import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionHazard;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;

/**
 * Divine rot. Every fifty ticks at night and every hundred by day, a player on
 * the ground outside camp loses up to one point of health, never dropping below
 * {@link #FLOOR}, unless they wear the Gravewarden set or stand on one
 * particular block.
 */
public final class DivineRotHazard implements RegionHazard {

    /** The rhythm: shorter at night. */
    static final int DAY_EVERY = 100, NIGHT_EVERY = 50;

    /** The health the rot never takes a player below. */
    private static final float FLOOR = 2.0f; // one heart

    public static boolean night(long dayTime) {
        // floorMod keeps the time of day in 0 to 23999 even for negative day times.
        int t = (int) Math.floorMod(dayTime, 24000L);
        return t >= 13000 && t < 23000;
    }

    @Override
    public void tick(net.minecraft.server.level.ServerPlayer player, Region region) {
        // The night check uses the level's current day time, so the rhythm switches between 100
        // and 50 ticks as night begins or ends.
        if (!night(player.m_9236_().m_46468_())) {
            if (player.f_19797_ % DAY_EVERY != 0) return;
        } else if (player.f_19797_ % NIGHT_EVERY != 0) return;
        if (!(region instanceof FrontierRegion r)) return;
        if (r.inCamp(player.m_20185_(), player.m_20189_()) || !player.m_20096_()) return;
        if (com.talnolix.forge.FallenSet.GRAVEWARDEN.worn(player)) return;
        // Health at or below the floor is left alone, so the damage below can never be zero or
        // negative.
        if (player.m_21223_() <= FLOOR) return;
        var under = player.m_20097_();
        if (player.m_9236_().m_8055_(under).m_60713_(Blocks.f_50453_)) return;
        // One point, but never below the floor.
        var channel = (player.m_269291_().m_269425_());
        // Damage is the smaller of one point and the margin above the floor; at 2.5 health it
        // deals 0.5, leaving exactly 2.
        player.m_6469_(channel, Math.min(1f, player.m_21223_() - FLOOR));
        player.m_5661_(Component.m_237115_("dream.shadowslave.godgrave.rot")
            .m_130940_(net.minecraft.ChatFormatting.DARK_GREEN), true);
    }
}
