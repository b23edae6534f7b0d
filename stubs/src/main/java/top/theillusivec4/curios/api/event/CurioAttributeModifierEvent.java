// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.api.event;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import java.util.UUID;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;

/** The attribute modifiers a worn curio gives; listeners may add or remove some. */
public class CurioAttributeModifierEvent extends net.minecraftforge.eventbus.api.Event {
    private final ItemStack stack;
    private final SlotContext slotContext;
    private final UUID uuid;
    private final Multimap<Attribute, AttributeModifier> originalModifiers;
    private final Multimap<Attribute, AttributeModifier> modifiers;

    public CurioAttributeModifierEvent(ItemStack stack, SlotContext slotContext, UUID uuid, Multimap<Attribute, AttributeModifier> modifiers) {
        this.stack = stack; this.slotContext = slotContext; this.uuid = uuid;
        this.originalModifiers = modifiers;
        this.modifiers = LinkedHashMultimap.create(modifiers);
    }
    public ItemStack getItemStack() { return stack; }
    public SlotContext getSlotContext() { return slotContext; }
    public UUID getUuid() { return uuid; }
    public Multimap<Attribute, AttributeModifier> getModifiers() { return Multimaps.unmodifiableMultimap(modifiers); }
    public Multimap<Attribute, AttributeModifier> getOriginalModifiers() { return originalModifiers; }
    public boolean addModifier(Attribute attribute, AttributeModifier modifier) { return modifiers.put(attribute, modifier); }
    public boolean removeModifier(Attribute attribute, AttributeModifier modifier) { return modifiers.remove(attribute, modifier); }
}
