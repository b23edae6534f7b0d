/*
 * Applies the Whitewind hazard to one player on each tick. It reads the wind's phase from the
 * level time and announces phase changes. During the gale, it pushes, chills and slows players who
 * are outside the hold, not wind-proof and exposed. Two per-player maps keyed by UUID hold the
 * last announced phase and a cached wind-proof result, and forget clears both for that player.
 */
package com.talnolix.dream.steppe;

import com.talnolix.compat.ToughAsNailsCompat;
import com.talnolix.dream.DreamConfig;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionHazard;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * The Whitewind: during the gale, exposed players outside the hold are
 * pushed along with the wind, chilled and slowed. Phase changes are
 * announced to each player.
 */
public final class WhitewindHazard implements RegionHazard {

    /** Ticks between pushes. */
    private static final int PUSH_EVERY = 4;
    private final Map<UUID, Whitewind.Phase> last = new HashMap<>();
    private final Map<UUID, Boolean> proof = new HashMap<>();

    @Override
    public void tick(ServerPlayer sp, Region region) {
        // With the option off nothing runs, announcements included, so the stored phase can be out
        // of date when the option is turned back on.
        if (!DreamConfig.WHITEWIND.get()) return;
        long time = sp.m_9236_().m_46468_();
        Whitewind.Phase phase = Whitewind.phase(time);
        // Announcing runs before the gale and hold checks, so phase changes reach players wherever
        // they are, at most 20 ticks late.
        if (sp.f_19797_ % 20 == 0) announce(sp, phase, time);

        // Not the gale, or somewhere the wind can't reach: done.
        if (phase != Whitewind.Phase.GALE
                || SteppeLayout.inHold(sp.m_20185_(), sp.m_20186_(), sp.m_20189_())) return;
        // Wind-proofing is re-checked every ten ticks.
        if (sp.f_19797_ % 10 == 0 || !proof.containsKey(sp.m_20148_()))
            proof.put(sp.m_20148_(), Whitewind.windProof(sp));
        // The containsKey check above guarantees an entry here, so unboxing never meets null.
        if (proof.get(sp.m_20148_())) return;
        if (!Whitewind.exposed(sp.m_9236_(), sp)) return;

        if (sp.f_19797_ % PUSH_EVERY == 0 && !sp.m_150110_().f_35935_) {
            double[] to = Whitewind.blowsToward(time);
            // The push is 0.09 normally and 0.03 when m_6144_() is true, and either value is
            // scaled by 0.6 when m_20096_() is false, for example 0.09 × 0.6 = 0.054.
            double strength = (sp.m_6144_() ? 0.03 : 0.09)
                    * (sp.m_20096_() ? 1.0 : 0.6);
            sp.m_5997_(to[0] * strength, 0, to[1] * strength);
            sp.f_19864_ = true;
        }

        // The cold builds up frost on the player.
        if (sp.m_142079_() && !ToughAsNailsCompat.handlesCold()) {
            // The setting is floored at 1 before being multiplied by 20, so the divisor below is
            // never zero; a setting of 5 gives 100.
            int grace = Math.max(1, DreamConfig.WHITEWIND_GRACE.get()) * 20;
            int perTick = 2 + Math.max(1, Math.round((float) sp.m_146891_() / grace));
            // With grace 100 and m_146891_() at 140, perTick is 2 + round(1.4) = 3, and the new
            // value is capped at m_146891_() plus 40.
            sp.m_146917_(Math.min(sp.m_146891_() + 40, sp.m_146888_() + perTick));
        }
        // And it slows you down.
        if (sp.f_19797_ % 20 == 0)
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 0, true, false, true));
    }

    @Override
    public void forget(ServerPlayer sp) {
        last.remove(sp.m_20148_());
        proof.remove(sp.m_20148_());
    }

    /** Tells the player when the wind changes phase. */
    private void announce(ServerPlayer sp, Whitewind.Phase now, long time) {
        // put returns the previous phase, so the first call for a player only records it and
        // announces nothing.
        Whitewind.Phase before = last.put(sp.m_20148_(), now);
        if (before == null || before == now) return;
        Component from = Component.m_237115_(
                "dream.shadowslave.wind." + Whitewind.directionKey(time));
        switch (now) {
            case RISING -> {
                sp.m_6330_(SoundEvents.f_11886_, SoundSource.AMBIENT, 0.4f, 0.5f);
                Spell.say(sp, "dream.shadowslave.whitewind.rising", from);
            }
            case GALE -> {
                sp.m_6330_(SoundEvents.f_11886_, SoundSource.AMBIENT, 1.0f, 0.7f);
                Spell.say(sp, "dream.shadowslave.whitewind.gale", from);
            }
            case CALM -> Spell.say(sp, "dream.shadowslave.whitewind.calm");
            default -> {}
        }
    }
}
