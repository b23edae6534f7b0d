package com.talnolix.dream.bastion;

import com.talnolix.compat.ToughAsNailsCompat;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionHazard;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Swimming in the lake without proof against it: the water freezes and slows the player, more so
 * at night, when it also drags them down. Players are warned once per night.
 */
public final class MirrorLakeHazard implements RegionHazard {

    /**
     * Per-player state kept on this shared hazard instance; forget clears it.
     */
    private final Set<UUID> warned = new HashSet<>();
    private final Map<UUID, Boolean> proof = new HashMap<>();

    @Override
    public void tick(ServerPlayer sp, Region region) {
        if (!MirrorLake.inLake(sp)) return;
        // Proof is recomputed every 10 ticks, or at once for a player with no entry yet.
        if (sp.f_19797_ % 10 == 0 || !proof.containsKey(sp.m_20148_())) {
            proof.put(sp.m_20148_(), MirrorLake.charmed(sp));
        }
        if (proof.get(sp.m_20148_())) return;

        long time = sp.m_9236_().m_46468_();
        boolean night = MirrorLake.night(time);

        // The water freezes them, unless Tough As Nails handles cold itself.
        if (sp.m_142079_() && !ToughAsNailsCompat.handlesCold()) {
            sp.m_146917_(Math.min(sp.m_146891_() + 40,
                    sp.m_146888_() + (night ? 4 : 3)));
        }

        // At night the lake drags swimmers down.
        if (night && !sp.m_20096_() && sp.f_19797_ % 2 == 0) {
            sp.m_5997_(0, -0.03, 0);
            sp.f_19864_ = true;
        }

        // Once a second: slowness that lasts 30 ticks so it overlaps into the next refresh, and an
        // action-bar message.
        if (sp.f_19797_ % 20 == 0) {
            // Slowness, stronger at night.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, night ? 1 : 0, true, false, true));
            // add returns false if the player was already warned, so the night message is shown
            // once.
            if (night && warned.add(sp.m_20148_())) {
                Spell.say(sp, "dream.shadowslave.mirror_lake.night");
            }
            sp.m_5661_(Component.m_237115_(night
                            ? "dream.shadowslave.mirror_lake.pull" : "dream.shadowslave.mirror_lake.cold")
                    .m_130940_(ChatFormatting.DARK_AQUA), true);
        }

        // Daytime resets the warning for the next night.
        if (!night) warned.remove(sp.m_20148_());
    }

    @Override
    public void forget(ServerPlayer sp) {
        // Clears both maps so a returning player is re-checked and can be warned again.
        warned.remove(sp.m_20148_());
        proof.remove(sp.m_20148_());
    }
}
