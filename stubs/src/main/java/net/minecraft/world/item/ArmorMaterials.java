// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import com.google.common.base.Suppliers;
import java.util.function.Supplier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.crafting.Ingredient;

public enum ArmorMaterials implements ArmorMaterial {
    LEATHER("leather", 5, new int[]{1, 2, 3, 1}, 15, () -> SoundEvents.f_11678_, 0.0F, 0.0F, () -> Ingredient.m_43929_(Items.f_42454_)),
    CHAIN("chainmail", 15, new int[]{1, 4, 5, 2}, 12, () -> SoundEvents.f_11672_, 0.0F, 0.0F, () -> Ingredient.m_43929_(Items.f_42416_)),
    IRON("iron", 15, new int[]{2, 5, 6, 2}, 9, () -> SoundEvents.f_11677_, 0.0F, 0.0F, () -> Ingredient.m_43929_(Items.f_42416_)),
    GOLD("gold", 7, new int[]{1, 3, 5, 2}, 25, () -> SoundEvents.f_11676_, 0.0F, 0.0F, () -> Ingredient.m_43929_(Items.f_42417_)),
    DIAMOND("diamond", 33, new int[]{3, 6, 8, 3}, 10, () -> SoundEvents.f_11673_, 2.0F, 0.0F, () -> Ingredient.m_43929_(Items.f_42415_)),
    TURTLE("turtle", 25, new int[]{2, 5, 6, 2}, 9, () -> SoundEvents.f_11680_, 0.0F, 0.0F, () -> Ingredient.m_43929_(Items.f_42355_)),
    NETHERITE("netherite", 37, new int[]{3, 6, 8, 3}, 15, () -> SoundEvents.f_11679_, 3.0F, 0.1F, () -> Ingredient.m_43929_(Items.f_42418_));

    // durability factor per type, in HELMET, CHESTPLATE, LEGGINGS, BOOTS order
    private static final int[] HEALTH = {11, 16, 15, 13};
    private final String name;
    private final int durabilityMultiplier, enchantmentValue;
    private final int[] defense; // boots, leggings, chestplate, helmet
    private final Supplier<SoundEvent> sound;
    private final float toughness, knockbackResistance;
    private final Supplier<Ingredient> repair;

    ArmorMaterials(String name, int durabilityMultiplier, int[] defense, int enchantmentValue, Supplier<SoundEvent> sound,
                   float toughness, float knockbackResistance, Supplier<Ingredient> repair) {
        this.name = name; this.durabilityMultiplier = durabilityMultiplier; this.defense = defense;
        this.enchantmentValue = enchantmentValue; this.sound = sound; this.toughness = toughness;
        this.knockbackResistance = knockbackResistance; this.repair = Suppliers.memoize(repair::get);
    }
    @Override public int m_266425_(ArmorItem.Type type) { return HEALTH[type.ordinal()] * durabilityMultiplier; }
    @Override public int m_7366_(ArmorItem.Type type) { return defense[3 - type.ordinal()]; }
    @Override public int m_6646_() { return enchantmentValue; }
    @Override public SoundEvent m_7344_() { return sound.get(); }
    @Override public Ingredient m_6230_() { return repair.get(); }
    @Override public String m_6082_() { return name; }
    @Override public float m_6651_() { return toughness; }
    @Override public float m_6649_() { return knockbackResistance; }
}
