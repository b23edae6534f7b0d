package com.talnolix.gate;

import com.talnolix.forge.FallenSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Riftbreaker set bonuses against the gates: level 1 and up boosts damage
 * dealt to gate creatures, level 2 gives regeneration inside a pocket. Both
 * read the player's current set level, so changes take effect immediately.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GateGear {

    private GateGear() {}

    /** A gate mob, anything in the gate room dimension, or a creature
     *  spilled out by a gate break. */
    static boolean ofTheGates(LivingEntity e) {
        return e instanceof GateMob || e.m_9236_().m_46472_() == GateRoom.DIMENSION
                || GateBreaks.spilled(e);
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        DamageSource src = event.getSource();
        // Only damage whose source entity is a server player counts, so indirect or mob damage
        // against gate creatures is never boosted.
        if (!(src.m_7639_() instanceof ServerPlayer sp) || !ofTheGates(event.getEntity())) return;
        int level = FallenSet.RIFTBREAKER.level(sp);
        // Level 1 multiplies damage by 1.25 and level 2 or more by 1.5; for example 8 damage
        // becomes 10 or 12. Levels of 0 or less leave it unchanged.
        if (level > 0) event.setAmount(event.getAmount() * (level >= 2 ? 1.5f : 1.25f));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer sp)) return;
        // Runs once every 20 ticks, in the END phase only, and only while the player is in a
        // pocket.
        if (sp.f_19797_ % 20 != 0 || !Gates.inPocket(sp)) return;
        // Re-applied every second so equipping inside the pocket works too.
        if (FallenSet.RIFTBREAKER.level(sp) >= 2) {
            // The 60-tick regeneration is refreshed every 20 ticks, so it never lapses while the
            // player stays. It wears off at most 3 seconds after leaving the pocket or dropping
            // below level 2.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, true, false, false));
        }
    }
}
