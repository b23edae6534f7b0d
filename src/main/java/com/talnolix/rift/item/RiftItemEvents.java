/*
 * Server-side handlers for the Seam Totem and the Rift armor set bonuses, plus a client-only
 * nested subscriber that adds a translated description line to Rift item tooltips. setBonus counts
 * the worn pieces of each material with pieces() and refreshes short effects at a fixed tick
 * interval. death scans both hands for the totem and cancels the event at the first match.
 */
package com.talnolix.rift.item;

import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Behavior hooks for armor set bonuses, the Seam Totem, and tooltip
 * descriptions for Rift items.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class RiftItemEvents {

    private RiftItemEvents() {
    }

    // --- Seam Totem: a totem held in either hand cancels a player's death ---

    @SubscribeEvent
    public static void death(LivingDeathEvent e) {
        // Only server players are saved, and never when the damage source is in the DamageTypeTags
        // tag tested here.
        if (!(e.getEntity() instanceof ServerPlayer p) || e.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        // Hands are checked in InteractionHand order, and only the first totem found is used; the
        // return stops a second one from being consumed.
        for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
            ItemStack inHand = p.m_21120_(hand);
            if (inHand.m_150930_(RiftItems.SEAM_TOTEM.get())) {
                // One totem is used up, then the values and effects below are applied: two effects
                // for 200 ticks and one for 400, each at amplifier 1.
                inHand.m_41774_(1);
                p.m_21153_(6.0f);
                p.m_21219_();
                p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 1));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 200, 1));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 400, 1));
                p.m_9236_().m_7605_(p, (byte) 35); // totem animation
                // Cancelling the death event is what keeps the player alive.
                e.setCanceled(true);
                return;
            }
        }
    }

    // --- Armor set bonuses ---

    @SubscribeEvent
    public static void setBonus(LivingEvent.LivingTickEvent e) {
        // Runs when the player's f_19797_ counter is a multiple of 40. The effects last 100 ticks,
        // so they stay active between refreshes.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.f_19797_ % 40 != 0) return;
        // Each material is counted on its own, so two Riftsteel and two Cinderplate pieces earn
        // both two-piece bonuses.
        int steel = pieces(p, RiftArmorMaterial.RIFTSTEEL);
        int cinder = pieces(p, RiftArmorMaterial.CINDERPLATE);
        if (steel >= 2) {
            // The amplifier rises from 0 to 1 when all four Riftsteel pieces are worn.
            p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 100, steel >= 4 ? 1 : 0, false, false, true));
            if (steel >= 4) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 100, 0, false, false, true));
            }
        }
        if (cinder >= 2) {
            // ablaze is read before the extinguish call below, which would otherwise change what
            // this check sees.
            boolean ablaze = p.m_20077_() || p.m_20094_() > 0;
            p.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 100, 0, false, false, true));
            p.m_20095_(); // extinguish
            // The extra effect needs both the full Cinderplate set and ablaze at this tick.
            if (cinder >= 4 && ablaze) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100, 0, false, false, true));
            }
        }
    }

    /**
     * Checks only head, chest, legs and feet, and counts each slot whose ArmorItem has material m.
     */
    private static int pieces(ServerPlayer p, RiftArmorMaterial m) {
        int n = 0;
        for (net.minecraft.world.entity.EquipmentSlot s : new net.minecraft.world.entity.EquipmentSlot[]{
                net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
                net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET}) {
            if (p.m_6844_(s).m_41720_() instanceof ArmorItem a && a.m_40401_() == m) n++;
        }
        return n;
    }

    /**
     * True only when all four armor slots hold ArmorItems of material m; one empty or different
     * slot returns false.
     */
    private static boolean wearing(ServerPlayer p, RiftArmorMaterial m) {
        for (net.minecraft.world.entity.EquipmentSlot s : new net.minecraft.world.entity.EquipmentSlot[]{
                net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
                net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET}) {
            if (!(p.m_6844_(s).m_41720_() instanceof ArmorItem a) || a.m_40401_() != m) return false;
        }
        return true;
    }

    // --- Client tooltips: `item.<ns>.<path>.desc` for any Rift item ---

    @Mod.EventBusSubscriber(modid = "shadowslave", value = net.minecraftforge.api.distmarker.Dist.CLIENT)
    public static final class Tooltips {
        @SubscribeEvent
        public static void tooltip(ItemTooltipEvent e) {
            net.minecraft.world.item.Item item = e.getItemStack().m_41720_();
            net.minecraft.resources.ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
            if (!"ssriftbound".equals(id.m_135827_())) return;
            // Builds a key such as item.ssriftbound.<path>.desc from the item's registry id.
            String key = "item." + id.m_135827_() + "." + id.m_135815_() + ".desc";
            // The line is added only when a translation exists for the key, so items without one
            // show no raw key.
            if (I18n.m_118936_(key)) {
                e.getToolTip().add(1, Component.m_237115_(key).m_130940_(ChatFormatting.GRAY));
            }
        }
    }

}
