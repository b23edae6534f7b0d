package com.talnolix.dream;

import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionHazard;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Coastal region hazard.
 *
 * <p>Inland of the shore the flood tide runs in; stand submerged in it and you
 * drown by inches. Out past the shore line, being in the water slows you and
 * wears you down.
 */
public final class TideHazard implements RegionHazard {

    /** Last tide each player was told about, to announce transitions once. */
    private final Map<UUID, ShoreLayout.Tide> last = new HashMap<>();

    @Override
    public void tick(ServerPlayer sp, Region region) {
        darkSea(sp);
        if (sp.f_19797_ % 20 == 0) announce(sp);
    }

    @Override
    public void forget(ServerPlayer sp) {
        // Dropping the entry makes the next entry into the region count as a first sighting again.
        last.remove(sp.m_20148_());
    }

    private static void darkSea(ServerPlayer sp) {
        long time = sp.m_9236_().m_46468_();
        boolean inSea = ShoreLayout.zoneAt(sp.m_146903_(), sp.m_146907_()) == ShoreLayout.Zone.SEA;
        // Only players outside the sea zone count as flooded, and only while the simulated flood
        // is on and the real flood is off.
        boolean flooded = DreamConfig.FLOODING.get() && !DreamConfig.REAL_FLOOD.get()
                && !inSea
                && ShoreLayout.submerged(time, sp.m_20185_(), sp.m_20188_(), sp.m_20189_());
        // Sea players are hit only while actually in water; flooded players need no real water at
        // all.
        if (!(flooded || (inSea && sp.m_20069_()))) return;

        // Tide-proof players escape both the air drain and the slow pull.
        if (DreamRealm.tideProof(sp)) return;

        // Simulated flood water: drain air as if drowning, offsetting the natural refill.
        if (flooded && !sp.m_204029_(FluidTags.f_13131_)) {
            // Air lost per tick is max air spread over the configured seconds at 20 ticks each;
            // with 300 air and 15 seconds that is 300/300 = 1, and it never drops below 1.
            int perTick = Math.max(1, Math.round(sp.m_6062_()
                    / ((float) DreamConfig.FLOOD_AIR_SECONDS.get() * 20f)));
            // The extra 4 cancels the natural refill a player gets out of water, so the net loss
            // is perPerTick alone.
            int air = sp.m_20146_() - 4 - perTick;
            // Once air reaches -20 it wraps to 0 and deals 2 damage, so drowning hurts about once
            // per 20 points lost below zero.
            if (air <= -20) {
                air = 0;
                sp.m_6469_(sp.m_269291_().m_269063_(), 2.0f);
            }
            sp.m_20301_(air);
        }

        // The pull runs once per second, and its 40-tick slowness covers the gap until the next
        // refresh.
        if (sp.f_19797_ % 20 == 0) {
            // The slow pull.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, inSea ? 1 : 0,
                    true, false, true));
            if (inSea) {
                sp.m_6469_(sp.m_269291_().m_269425_(), 1.5f);
                sp.m_5661_(Component.m_237115_(
                        "dream.shadowslave.sea.pull").m_130940_(ChatFormatting.DARK_AQUA), true);
            }
        }
    }

    /** The tide's turning, said once, with a sound. */
    private void announce(ServerPlayer sp) {
        ShoreLayout.Tide now = ShoreLayout.tide(sp.m_9236_().m_46468_());
        // The map is updated even when flooding is off, so turning it on later does not replay an
        // old transition.
        ShoreLayout.Tide before = last.put(sp.m_20148_(), now);
        // The first reading only records the tide, so a player's first second in the region stays
        // silent; an unchanged tide stays silent too.
        if (before == null || before == now || !DreamConfig.FLOODING.get()) return;
        switch (now) {
            case STIRRING -> {
                sp.m_6330_(SoundEvents.f_11878_, SoundSource.AMBIENT, 1f, 0.5f);
                Spell.say(sp, "dream.shadowslave.tide.stirring");
            }
            case FLOOD -> {
                sp.m_6330_(SoundEvents.f_11880_, SoundSource.AMBIENT, 0.7f, 0.5f);
                Spell.say(sp, "dream.shadowslave.tide.flood");
            }
            case EBB -> {
                sp.m_6330_(SoundEvents.f_12590_, SoundSource.AMBIENT, 1f, 0.8f);
                Spell.say(sp, "dream.shadowslave.tide.ebb");
            }
            default -> { }
        }
    }
}
