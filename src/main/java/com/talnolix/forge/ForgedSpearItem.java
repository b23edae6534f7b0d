/*
 * Spear item built on the trident whose tier supplies melee stats, enchantability and repair item.
 * The constructor builds one fixed attack-damage and attack-speed modifier set from the tier.
 * m_7167_ hands out that set only for the main hand.
 */
package com.talnolix.forge;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;

//Trident-based spear whose main-hand melee damage comes from the tier's spear damage.
public class ForgedSpearItem extends TridentItem {

    private final ForgedTier tier;
    /**
     * Built once per item, so every stack of this spear shares the same immutable modifiers.
     */
    private final Multimap<Attribute, AttributeModifier> modifiers;

    public ForgedSpearItem(ForgedTier tier, Item.Properties properties) {
        super(properties);
        this.tier = tier;

        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        builder.put(Attributes.f_22281_,
                new AttributeModifier(f_41374_, "Weapon modifier",
                        tier.spearDamage() - 1.0f, AttributeModifier.Operation.ADDITION));
        builder.put(Attributes.f_22283_,
                new AttributeModifier(f_41375_, "Weapon modifier",
                        -2.9, AttributeModifier.Operation.ADDITION));
        this.modifiers = builder.build();
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // Any other slot gets an empty map, so holding the spear in the off hand grants none of
        // these modifiers.
        return slot == EquipmentSlot.MAINHAND ? this.modifiers : ImmutableMultimap.of();
    }

    @Override
    public int m_6473_() {
        return tier.m_6646_();
    }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack repair) {
        return tier.m_6230_().test(repair);
    }
}
