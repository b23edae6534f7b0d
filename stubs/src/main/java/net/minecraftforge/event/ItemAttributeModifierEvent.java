// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import java.util.Collection;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;

/** The attribute modifiers a stack gives in a slot; listeners may add or remove (the first change copies the original). */
public class ItemAttributeModifierEvent extends net.minecraftforge.eventbus.api.Event {
    private final ItemStack stack;
    private final EquipmentSlot slotType;
    private final Multimap<Attribute, AttributeModifier> originalModifiers;
    private Multimap<Attribute, AttributeModifier> unmodifiableModifiers, modifiableModifiers;

    public ItemAttributeModifierEvent(ItemStack stack, EquipmentSlot slotType, Multimap<Attribute, AttributeModifier> modifiers) {
        this.stack = stack;
        this.slotType = slotType;
        this.originalModifiers = modifiers;
        this.unmodifiableModifiers = Multimaps.unmodifiableMultimap(modifiers);
    }
    public Multimap<Attribute, AttributeModifier> getOriginalModifiers() { return originalModifiers; }
    public Multimap<Attribute, AttributeModifier> getModifiers() { return unmodifiableModifiers; }
    private Multimap<Attribute, AttributeModifier> getModifiableMap() {
        if (modifiableModifiers == null) {
            modifiableModifiers = HashMultimap.create(originalModifiers);
            unmodifiableModifiers = Multimaps.unmodifiableMultimap(modifiableModifiers);
        }
        return modifiableModifiers;
    }
    public boolean addModifier(Attribute attribute, AttributeModifier modifier) { return getModifiableMap().put(attribute, modifier); }
    public boolean removeModifier(Attribute attribute, AttributeModifier modifier) { return getModifiableMap().remove(attribute, modifier); }
    public Collection<AttributeModifier> removeAttribute(Attribute attribute) { return getModifiableMap().removeAll(attribute); }
    public void clearModifiers() { getModifiableMap().clear(); }
    public EquipmentSlot getSlotType() { return slotType; }
    public ItemStack getItemStack() { return stack; }
}
