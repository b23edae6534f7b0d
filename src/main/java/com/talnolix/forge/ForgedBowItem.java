/*
 * Bow whose arrow damage, enchantability and repair item all come from its ForgedTier.
 */
package com.talnolix.forge;

import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

//Bow whose arrows gain the tier's bow damage; enchantability and repair
//material come from the tier.
public class ForgedBowItem extends BowItem {

    private final ForgedTier tier;

    public ForgedBowItem(ForgedTier tier, Item.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    @Override
    public AbstractArrow customArrow(AbstractArrow arrow) {
        // Adds to the arrow's current damage instead of replacing it, so with Hunters' 0.5 a base
        // of 2.0 becomes 2.5.
        arrow.m_36781_(arrow.m_36789_() + tier.bowDamage());
        return arrow;
    }

    @Override
    public int m_6473_() {
        return tier.m_6646_();
    }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack repair) {
        // Repair is accepted only with the tier's repair item, resolved through its supplier on
        // each call.
        return tier.m_6230_().test(repair);
    }
}
