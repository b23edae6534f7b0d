// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Unlike the game's trident, nothing here throws it on release, and hits wear nothing.
 */
public class TridentItem extends Item {
    private final Multimap<Attribute, AttributeModifier> defaultModifiers;
    public TridentItem(Properties p) {
        super(p);
        this.defaultModifiers = ImmutableMultimap.<Attribute, AttributeModifier>builder()
                .put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Tool modifier", 8.0, AttributeModifier.Operation.ADDITION))
                .put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Tool modifier", -2.9F, AttributeModifier.Operation.ADDITION))
                .build();
    }
    @Override public int m_8105_(ItemStack stack) { return 72000; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.SPEAR; }
    @Override public int m_6473_() { return 1; }
    @Override public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? defaultModifiers : super.m_7167_(slot);
    }
}
