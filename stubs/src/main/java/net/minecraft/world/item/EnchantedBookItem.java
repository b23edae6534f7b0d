// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

public class EnchantedBookItem extends Item {
    /**
     * No tooltip lines are added, as m_7373_ is not overridden; Minecraft's enchanted book lists
     * its stored enchantments.
     */
    public EnchantedBookItem(Properties p) { super(p); }
    @Override public boolean m_5812_(ItemStack stack) { return true; }
    @Override public boolean m_8120_(ItemStack stack) { return false; }
    public static ListTag m_41163_(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        return t != null ? t.m_128437_("StoredEnchantments", Tag.TAG_COMPOUND) : new ListTag();
    }
    // Adds the enchantment, or raises the stored level of the same one.
    public static void m_41153_(ItemStack stack, EnchantmentInstance inst) {
        ListTag list = m_41163_(stack);
        ResourceLocation id = EnchantmentHelper.m_182432_(inst.f_44947_);
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.m_128728_(i);
            if (id != null && id.equals(EnchantmentHelper.m_182446_(c))) {
                if (EnchantmentHelper.m_182438_(c) < inst.f_44948_) EnchantmentHelper.m_182440_(c, inst.f_44948_);
                found = true;
                break;
            }
        }
        if (!found) list.add(EnchantmentHelper.m_182443_(id, inst.f_44948_));
        stack.m_41784_().m_128365_("StoredEnchantments", list);
    }
    public static ItemStack m_41161_(EnchantmentInstance inst) {
        ItemStack s = new ItemStack(Items.f_42690_);
        m_41153_(s, inst);
        return s;
    }
}
