// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.enchantment;

import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public abstract class Enchantment {
    private final EquipmentSlot[] slots;
    private final Rarity rarity;
    public final EnchantmentCategory f_44672_; // category
    @Nullable protected String f_44673_;       // description id

    protected Enchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots) {
        this.rarity = rarity; this.f_44672_ = category; this.slots = slots;
    }
    public Rarity m_44699_() { return rarity; }
    public EquipmentSlot[] slots() { return slots; }
    public int m_44702_() { return 1; }                 // min level
    public int m_6586_() { return 1; }                  // max level
    public int m_6183_(int level) { return 1 + level * 10; }          // min cost
    public int m_6175_(int level) { return m_6183_(level) + 5; }      // max cost
    protected boolean m_5975_(Enchantment other) { return this != other; } // check compatibility
    public final boolean m_44695_(Enchantment other) { return m_5975_(other) && other.m_5975_(this); }
    public String m_44704_() {
        if (f_44673_ == null) {
            ResourceLocation id = BuiltInRegistries.f_256876_.m_7981_(this);
            if (id == null) return "enchantment.unregistered_sadface";
            f_44673_ = "enchantment." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return f_44673_;
    }
    public Component m_44700_(int level) { // full name with level
        MutableComponent c = Component.m_237115_(m_44704_());
        c.m_130940_(m_6589_() ? ChatFormatting.RED : ChatFormatting.GRAY);
        if (level != 1 || m_6586_() != 1) c.m_130946_(" ").m_7220_(Component.m_237115_("enchantment.level." + level));
        return c;
    }
    public boolean m_6081_(ItemStack stack) { return f_44672_.m_7454_(stack.m_41720_()); } // can enchant
    /**
     * This stub's table check calls m_6081_ directly, so an override of it also decides table
     * results; Forge instead asks the stack, whose default tests only the category against the
     * item.
     */
    public boolean canApplyAtEnchantingTable(ItemStack stack) { return m_6081_(stack); }
    public boolean m_6591_() { return false; } // treasure only
    public boolean m_6589_() { return false; } // curse
    public boolean m_6594_() { return true; }  // tradeable
    public boolean m_6592_() { return true; }  // discoverable
    public boolean isAllowedOnBooks() { return true; }

    public enum Rarity {
        COMMON(10), UNCOMMON(5), RARE(2), VERY_RARE(1);
        private final int weight;
        Rarity(int weight) { this.weight = weight; }
        public int m_44716_() { return weight; }
    }
}
