// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

public class DyeableArmorItem extends ArmorItem implements DyeableLeatherItem {
    public DyeableArmorItem(ArmorMaterial material, Type type, Properties p) { super(material, type, p); }
}
