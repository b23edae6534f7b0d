// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.item.*;

// Which items an enchantment fits. A class rather than an enum so Forge's create() can add categories.
public final class EnchantmentCategory {
    private static final List<EnchantmentCategory> VALUES = new ArrayList<>();
    public static final EnchantmentCategory ARMOR = new EnchantmentCategory("ARMOR", i -> i instanceof ArmorItem);
    public static final EnchantmentCategory ARMOR_FEET = new EnchantmentCategory("ARMOR_FEET", i -> i instanceof ArmorItem a && a.m_40402_() == net.minecraft.world.entity.EquipmentSlot.FEET);
    public static final EnchantmentCategory ARMOR_LEGS = new EnchantmentCategory("ARMOR_LEGS", i -> i instanceof ArmorItem a && a.m_40402_() == net.minecraft.world.entity.EquipmentSlot.LEGS);
    public static final EnchantmentCategory ARMOR_CHEST = new EnchantmentCategory("ARMOR_CHEST", i -> i instanceof ArmorItem a && a.m_40402_() == net.minecraft.world.entity.EquipmentSlot.CHEST);
    public static final EnchantmentCategory ARMOR_HEAD = new EnchantmentCategory("ARMOR_HEAD", i -> i instanceof ArmorItem a && a.m_40402_() == net.minecraft.world.entity.EquipmentSlot.HEAD);
    public static final EnchantmentCategory WEAPON = new EnchantmentCategory("WEAPON", i -> i instanceof SwordItem);
    public static final EnchantmentCategory DIGGER = new EnchantmentCategory("DIGGER", i -> i instanceof DiggerItem);
    public static final EnchantmentCategory FISHING_ROD = new EnchantmentCategory("FISHING_ROD", i -> i instanceof FishingRodItem);
    public static final EnchantmentCategory TRIDENT = new EnchantmentCategory("TRIDENT", i -> i instanceof TridentItem);
    public static final EnchantmentCategory BREAKABLE = new EnchantmentCategory("BREAKABLE", Item::m_41465_);
    public static final EnchantmentCategory BOW = new EnchantmentCategory("BOW", i -> i instanceof BowItem);
    /**
     * Vanilla's WEARABLE also takes other equippable items and blocks, such as carved pumpkins and
     * mob heads; this stub takes only armor and elytra.
     */
    public static final EnchantmentCategory WEARABLE = new EnchantmentCategory("WEARABLE", i -> i instanceof ArmorItem || i instanceof ElytraItem);
    public static final EnchantmentCategory CROSSBOW = new EnchantmentCategory("CROSSBOW", i -> i instanceof CrossbowItem);
    /**
     * Vanilla's VANISHABLE also takes items and blocks marked vanishable, such as compasses,
     * besides breakable ones; here only breakable items pass.
     */
    public static final EnchantmentCategory VANISHABLE = new EnchantmentCategory("VANISHABLE", i -> i.m_41465_());

    private final String name;
    private final Predicate<Item> delegate;
    private EnchantmentCategory(String name, Predicate<Item> delegate) { this.name = name; this.delegate = delegate; VALUES.add(this); }
    public static EnchantmentCategory create(String name, Predicate<Item> delegate) { return new EnchantmentCategory(name, delegate); }
    public boolean m_7454_(Item item) { return delegate.test(item); } // can enchant
    public String name() { return name; }
    public int ordinal() { return VALUES.indexOf(this); }
    public static EnchantmentCategory[] values() { return VALUES.toArray(new EnchantmentCategory[0]); }
    @Override public String toString() { return name; }
}
