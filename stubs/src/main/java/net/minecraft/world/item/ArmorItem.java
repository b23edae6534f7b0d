// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.UUID;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ArmorItem extends Item {
    private static final UUID[] MODIFIERS = {
            UUID.fromString("845DB27C-C624-495F-8C9F-6020A9A58B6B"), UUID.fromString("D8499B04-0E66-4726-AB29-64469D734E0D"),
            UUID.fromString("9F3D476D-C118-4544-8365-64846904B48E"), UUID.fromString("2AD3F246-FEE1-4E67-B886-69FD380BB150")};
    protected final Type f_265916_;
    protected final ArmorMaterial f_40384_;
    private final int defense;
    private final float toughness;
    protected final float f_40383_; // knockback resistance
    private final Multimap<Attribute, AttributeModifier> defaultModifiers;

    /**
     * No dispenser behaviour is registered here, unlike Minecraft, whose constructor lets
     * dispensers equip this armor onto entities in front of them.
     */
    public ArmorItem(ArmorMaterial material, Type type, Properties p) {
        super(p.m_41499_(material.m_266425_(type)));
        this.f_40384_ = material; this.f_265916_ = type;
        this.defense = material.m_7366_(type); this.toughness = material.m_6651_(); this.f_40383_ = material.m_6649_();
        UUID id = MODIFIERS[type.ordinal()];
        ImmutableMultimap.Builder<Attribute, AttributeModifier> b = ImmutableMultimap.builder();
        b.put(Attributes.f_22284_, new AttributeModifier(id, "Armor modifier", defense, AttributeModifier.Operation.ADDITION));
        b.put(Attributes.f_22285_, new AttributeModifier(id, "Armor toughness", toughness, AttributeModifier.Operation.ADDITION));
        if (f_40383_ > 0) b.put(Attributes.f_22278_, new AttributeModifier(id, "Armor knockback resistance", f_40383_, AttributeModifier.Operation.ADDITION));
        this.defaultModifiers = b.build();
    }
    public Type m_266204_() { return f_265916_; }
    public EquipmentSlot m_40402_() { return f_265916_.m_266308_(); }
    public ArmorMaterial m_40401_() { return f_40384_; }
    public int m_40404_() { return defense; }
    public float m_40405_() { return toughness; }
    @Override public int m_6473_() { return f_40384_.m_6646_(); }
    @Override public boolean m_6832_(ItemStack stack, ItemStack repair) { return f_40384_.m_6230_().test(repair) || super.m_6832_(stack, repair); }
    @Override public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return slot == f_265916_.m_266308_() ? defaultModifiers : super.m_7167_(slot);
    }
    // Equips into the empty armor slot of its type, or swaps with what is there.
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Unlike Minecraft, which refuses the swap while the worn piece carries the binding curse,
        // this stub swaps whenever the held and worn stacks differ.
        ItemStack held = player.m_21120_(hand);
        EquipmentSlot slot = m_40402_();
        ItemStack worn = player.m_6844_(slot);
        if (ItemStack.m_41728_(held, worn)) return InteractionResultHolder.m_19100_(held);
        player.m_8061_(slot, held.m_41777_());
        ItemStack back = worn.m_41619_() ? ItemStack.f_41583_ : worn.m_41777_();
        return InteractionResultHolder.m_19092_(back, level.m_5776_());
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, "helmet"), CHESTPLATE(EquipmentSlot.CHEST, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, "leggings"), BOOTS(EquipmentSlot.FEET, "boots");
        private final EquipmentSlot slot;
        private final String name;
        Type(EquipmentSlot slot, String name) { this.slot = slot; this.name = name; }
        public EquipmentSlot m_266308_() { return slot; }
        public String m_266355_() { return name; }
    }
}
