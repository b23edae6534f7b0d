/*
 * Applies three passive player effects driven by skill flag values, each gated by
 * RiftConfig.SKILLS_ENABLED: it scales down hurt amounts from a tagged damage source, grants heal
 * and essence to a player who kills something, and periodically refills a percentage of maximum
 * essence.
 */
package com.talnolix.rift.skill;

import com.talnolix.aspect.Abilities;
import com.talnolix.rift.RiftConfig;
import com.talnolix.soul.SoulDataHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Passive Vessel + Resonance effects that aren't casts: fall guard, kill-heal/essence, regen. */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class VesselEvents {

    private VesselEvents() {}

    /* ---- Fall Guard — take less fall damage ---- */
    @SubscribeEvent
    public static void fall(LivingHurtEvent e) {
        if (!RiftConfig.SKILLS_ENABLED.get() || !(e.getEntity() instanceof ServerPlayer p)
                || !e.getSource().m_269533_(DamageTypeTags.f_268549_)) return;
        // The flag is read as a percentage reduction capped at 90. For example, a flag of 30 turns
        // 10 damage into 7, while a flag of 150 is clamped to 90 and turns 10 into 1.
        double g = Math.min(90, Skills.flag(p, "vessel.fall_guard"));
        // A zero or negative flag leaves the amount unchanged.
        if (g > 0) e.setAmount((float) (e.getAmount() * (1 - g / 100)));
    }

    /* ---- Vessel / Resonance — heal and essence on kill ---- */
    @SubscribeEvent
    public static void kill(LivingDeathEvent e) {
        if (!RiftConfig.SKILLS_ENABLED.get() || !(e.getSource().m_7639_() instanceof ServerPlayer p)) return;
        // A player who causes their own death gets neither reward.
        if (e.getEntity() == p) return;
        double heal = Skills.flag(p, "vessel.kill_heal");
        if (heal > 0) p.m_5634_((float) heal);
        double ess = Skills.flag(p, "resonance.kill_essence");
        // Essence is granted only when SoulDataHelper yields soul data for the killer.
        if (ess > 0) com.talnolix.soul.SoulDataHelper.get(p)
                .ifPresent(sd -> Abilities.giveEssence(p, sd, (float) ess));
    }

    /* ---- Vessel — passive essence regen every 100 ticks ---- */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        // The cheap modulo check runs before the config lookup, so the effect fires only when
        // p.f_19797_ is a multiple of 100.
        if (p.f_19797_ % 100 != 0 || !RiftConfig.SKILLS_ENABLED.get()) return;
        double pct = Skills.flag(p, "vessel.essence_regen");
        if (pct <= 0) return;
        // The refill is pct percent of the current maximum. For example, a max of 200 with pct 5
        // gives 10 essence.
        com.talnolix.soul.SoulDataHelper.get(p).ifPresent(sd ->
                Abilities.giveEssence(p, sd, (float) (Abilities.maxEssence(sd) * pct / 100)));
    }
}
