/*
 * Drains a player who works hard in a frontier region's high, open ground. tick runs on one call
 * in EVERY and returns early unless every condition is met: a frontier region, outside its camp,
 * at or above THIN_FROM, the level check on the player's position passing, and no DEEPDELVER set
 * worn. Only then does it add exhaustion, take essence, add an effect when food is low, and show a
 * message.
 */
package com.talnolix.dream.frontier;

import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionHazard;
import com.talnolix.forge.FallenSet;
import com.talnolix.soul.SoulDataHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Thin air: sprinting or climbing under open sky at or above THIN_FROM,
 * outside the camp, costs food and essence.
 */
public final class ThinAirHazard implements RegionHazard {

    private static final int EVERY = 10;            // ticks
    private static final float EXHAUSTION = 1.2f;   // per 10 ticks
    /**
     * Share of current essence taken on each drain, with a floor of one point.
     */
    private static final float ESSENCE_SHARE = 0.03f;
    private static final int THIN_FROM = 90;        // minimum Y

    @Override
    public void tick(ServerPlayer player, Region region) {
        // Cuts the work to one call in every 10 ticks, so EXHAUSTION applies at that rate.
        if (player.f_19797_ % EVERY != 0) return;
        if (!(region instanceof FrontierRegion f) || f.inCamp(player.m_20185_(), player.m_20189_())) return;
        if (player.m_20186_() < THIN_FROM || !player.m_9236_().m_45527_(player.m_20183_())
                || FallenSet.DEEPDELVER.worn(player)) {
            return;
        }
        // The drain only goes ahead while one of the player's two activity states is true.
        boolean working = player.m_20142_() || player.m_6147_();
        if (!working) return;
        player.m_36399_(EXHAUSTION);
        SoulDataHelper.get(player).ifPresent(d -> {
            if (d.getEssence() > 0) {
                // Takes 3% but at least 1, never going below 0. For example, 200 drops to 194, 20
                // drops to 19 (0.6 is raised to 1), and 0.5 drops to 0.
                d.setEssence(Math.max(0, d.getEssence()
                        - Math.max(1, d.getEssence() * ESSENCE_SHARE)));
                // Runs only when essence changed, to push the new value out.
                SoulDataHelper.refresh(player);
            }
        });
        // At food level 6 or less, a 30-tick effect is added at amplifier 1. It is renewed on
        // every 10-tick drain, so it lasts as long as the player keeps working.
        if (player.m_36324_().m_38702_() <= 6) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 1, true, false, true));
        }
        player.m_5661_(Component.m_237115_("dream.shadowslave.hollow.thin_air")
                .m_130940_(ChatFormatting.AQUA), true);
    }
}
