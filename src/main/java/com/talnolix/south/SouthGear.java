package com.talnolix.south;

import com.talnolix.forge.FallenSet;
import com.talnolix.forge.ForgedTier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Frostwarden gear in the south: more damage against its creatures, and
 * relief from its blizzards at the second level.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SouthGear {

    private SouthGear() {
    }

    /** Whether this is armour of a Frostwarden forged tier. */
    public static boolean warm(ItemStack s) {
        return s.m_41720_() instanceof ArmorItem a
                && a.m_40401_() instanceof ForgedTier t
                && t.fallenSet() == FallenSet.FROSTWARDEN;
    }

    static boolean ofTheSouth(LivingEntity e) {
        // The tag test also covers entities that are not SouthMob but were marked as southern.
        return e instanceof SouthMob || e.m_19880_().contains("shadowslave_south_mob");
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Only damage credited to a player counts, and only against southern creatures.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer sp) || !ofTheSouth(event.getEntity())) return;
        int level = FallenSet.FROSTWARDEN.level(sp);
        // Level one multiplies damage by 1.25, level two and up by 1.5; 8 damage becomes 10 or 12.
        if (level > 0) event.setAmount(event.getAmount() * (level >= 2 ? 1.5F : 1.25F));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer sp)) return;
        // Checks once a second per player.
        if (sp.f_19797_ % 20 != 0) return;
        // At Frostwarden level two, a blizzard's effect is lifted and a short one granted in its place.
        if (SouthernQuadrant.in(sp) && SouthernQuadrant.blizzard(sp.f_8924_)
                && FallenSet.FROSTWARDEN.level(sp) >= 2) {
            sp.m_21195_(MobEffects.f_19597_);
            // Lasts 60 ticks (3 s) and is renewed every 20, so it never lapses while the blizzard
            // holds.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, true, false, false));
        }
    }
}
