package com.talnolix.kingdom;

import com.talnolix.forge.FallenSet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Kingdom's gear passives: the Hopeforged set deals +25% damage to the
 * Kingdom's creatures and bosses (+50% at level 2), and at level 2 keeps
 * regeneration on its wearer inside the Kingdom.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HopeGear {
    private HopeGear() {}

    /** Whether an entity belongs to the Kingdom: its creatures and bosses. */
    static boolean ofThePast(LivingEntity entity) {
        return entity.m_19880_().contains("shadowslave_kingdom_mob")
                || entity.m_19880_().contains(HopeBosses.TAG);
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Only damage whose source entity is a server player is boosted, so projectiles count
        // through their owner.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)
                || !ofThePast(event.getEntity())) return;
        int level = FallenSet.HOPEFORGED.level(player);
        // Level 1 multiplies the damage by 1.25 and level 2 or above by 1.5: a hit of 8 becomes 10
        // or 12.
        if (level > 0) event.setAmount(event.getAmount() * (level >= 2 ? 1.5F : 1.25F));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 20 != 0) return;
        // Full Hopeforged keeps a light regeneration on inside the Kingdom.
        if (KingdomOfHope.in(player) && FallenSet.HOPEFORGED.level(player) >= 2) {
            // Ambient, with no particles and no icon, at amplifier 0.
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19605_, 60, 0, true, false, false));
        }
    }
}
