/*
 * Tags item stacks with a boolean flag under TAG, and for stacks carrying it hooks two Forge
 * events: extra flat attribute modifiers and a gold tooltip line. make writes the flag and
 * isDivine reads it; both handlers return unchanged when isDivine is false. Armor gains its bonus
 * only in its own slot, any other item only in the main hand.
 */
package com.talnolix.forge;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** NBT flag marking an item as divine-forged: it grants flat attribute bonuses and a tooltip note. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DivineForge {

    /**
     * Shared by make and isDivine; renaming it would stop stacks carrying the old key from being
     * recognised.
     */
    public static final String TAG = "shadowslave_divine";

    private DivineForge() {}

    /**
     * m_41783_ is only consulted when m_41782_ is true; otherwise the stack reads as not divine.
     */
    public static boolean isDivine(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128471_(TAG);
    }

    /**
     * Changes the given stack itself and returns that same reference.
     */
    public static ItemStack make(ItemStack stack) {
        stack.m_41784_().m_128379_(TAG, true);
        return stack;
    }

    /**
     * Indexed by the slot's m_20749_() in onAttributes, so that index must fall in 0 to 3; one id
     * per slot keeps worn pieces from sharing a modifier id.
     */
    static final UUID[] ARMOR = {
            UUID.fromString("1f6a0d2e-7c4b-4a9e-b1d3-5e6f7a8b9c01"),
            UUID.fromString("1f6a0d2e-7c4b-4a9e-b1d3-5e6f7a8b9c02"),
            UUID.fromString("1f6a0d2e-7c4b-4a9e-b1d3-5e6f7a8b9c03"),
            UUID.fromString("1f6a0d2e-7c4b-4a9e-b1d3-5e6f7a8b9c04"),
    };
    static final UUID[] TOUGH = {
            UUID.fromString("1f6a0d2e-7c4b-4a9e-b1d3-5e6f7a8b9c11"),
            UUID.fromString("1f6a0d2e-7c4b-4a9e-b1d3-5e6f7a8b9c12"),
            UUID.fromString("1f6a0d2e-7c4b-4a9e-b1d3-5e6f7a8b9c13"),
            UUID.fromString("1f6a0d2e-7c4b-4a9e-b1d3-5e6f7a8b9c14"),
    };
    static final UUID DAMAGE = UUID.fromString("1f6a0d2e-7c4b-4a9e-b1d3-5e6f7a8b9c21");

    @SubscribeEvent
    public static void onAttributes(ItemAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        if (!isDivine(stack)) {
            return;
        }
        if (stack.m_41720_() instanceof ArmorItem armor) {
            // A divine armor piece held in a hand adds nothing.
            if (event.getSlotType() != armor.m_40402_()) {
                return;
            }
            int i = armor.m_40402_().m_20749_();
            // ADDITION adds the amount as is, so each matching piece gives +3 on f_22284_ and +2
            // on f_22285_.
            event.addModifier(Attributes.f_22284_, new AttributeModifier(ARMOR[i], "Divine-forged", 3, AttributeModifier.Operation.ADDITION));
            event.addModifier(Attributes.f_22285_, new AttributeModifier(TOUGH[i], "Divine-forged", 2, AttributeModifier.Operation.ADDITION));
        } else if (event.getSlotType() == EquipmentSlot.MAINHAND) {
            event.addModifier(Attributes.f_22281_, new AttributeModifier(DAMAGE, "Divine-forged", 4, AttributeModifier.Operation.ADDITION));
        }
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        if (isDivine(event.getItemStack())) {
            // Index 1 puts the line right after the first tooltip entry; add(1, ...) needs one
            // entry already present.
            event.getToolTip().add(1, Component.m_237115_("item.shadowslave.divine_forged").m_130940_(ChatFormatting.GOLD));
        }
    }
}
