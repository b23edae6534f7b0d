// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

// Enchantments live in the stack's tag: "Enchantments" ("StoredEnchantments" on books), entries {id, lvl}.
public class EnchantmentHelper {
    public static CompoundTag m_182443_(@Nullable ResourceLocation id, int level) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("id", String.valueOf(id));
        t.m_128376_("lvl", (short) level);
        return t;
    }
    public static void m_182440_(CompoundTag t, int level) { t.m_128376_("lvl", (short) level); }
    public static int m_182438_(CompoundTag t) { return Math.max(0, Math.min(255, t.m_128451_("lvl"))); }
    @Nullable public static ResourceLocation m_182446_(CompoundTag t) { return ResourceLocation.m_135820_(t.m_128461_("id")); }
    @Nullable public static ResourceLocation m_182432_(Enchantment e) { return BuiltInRegistries.f_256876_.m_7981_(e); }

    public static int m_44843_(Enchantment e, ItemStack stack) { // item enchantment level
        if (stack.m_41619_()) return 0;
        ResourceLocation id = m_182432_(e);
        ListTag list = stack.m_41785_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            ResourceLocation here = m_182446_(t);
            if (here != null && here.equals(id)) return m_182438_(t);
        }
        return 0;
    }
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        return m_44882_(stack.m_150930_(Items.f_42690_) ? EnchantedBookItem.m_41163_(stack) : stack.m_41785_());
    }
    public static Map<Enchantment, Integer> m_44882_(ListTag list) {
        Map<Enchantment, Integer> out = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            ResourceLocation id = m_182446_(t);
            Enchantment e = id == null ? null : BuiltInRegistries.f_256876_.m_7745_(id);
            if (e != null) out.put(e, m_182438_(t));
        }
        return out;
    }
    public static void m_44865_(Map<Enchantment, Integer> map, ItemStack stack) {
        ListTag list = new ListTag();
        for (Map.Entry<Enchantment, Integer> en : map.entrySet()) {
            Enchantment e = en.getKey();
            if (e == null) continue;
            int level = en.getValue();
            list.add(m_182443_(m_182432_(e), level));
            if (stack.m_150930_(Items.f_42690_)) EnchantedBookItem.m_41153_(stack, new EnchantmentInstance(e, level));
        }
        if (list.isEmpty()) stack.m_41749_("Enchantments");
        else if (!stack.m_150930_(Items.f_42690_)) stack.m_41700_("Enchantments", list);
    }
}
