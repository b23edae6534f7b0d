// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

// A potion stack keeps its potion id under "Potion" and extra effects under "CustomPotionEffects".
public class PotionUtils {
    public static List<MobEffectInstance> m_43547_(ItemStack stack) { return m_43566_(stack.m_41783_()); }
    public static List<MobEffectInstance> m_43566_(@Nullable CompoundTag t) {
        List<MobEffectInstance> out = new ArrayList<>(m_43577_(t).m_43488_());
        m_43568_(t, out);
        return out;
    }
    public static List<MobEffectInstance> m_43571_(ItemStack stack) { List<MobEffectInstance> l = new ArrayList<>(); m_43568_(stack.m_41783_(), l); return l; }
    public static void m_43568_(@Nullable CompoundTag t, List<MobEffectInstance> out) {
        if (t != null && t.m_128425_("CustomPotionEffects", 9)) {
            ListTag list = t.m_128437_("CustomPotionEffects", 10);
            for (int i = 0; i < list.size(); i++) { MobEffectInstance e = MobEffectInstance.m_19560_(list.m_128728_(i)); if (e != null) out.add(e); }
        }
    }
    public static Potion m_43579_(ItemStack stack) { return m_43577_(stack.m_41783_()); }
    public static Potion m_43577_(@Nullable CompoundTag t) {
        if (t == null) return Potions.f_43598_;
        ResourceLocation id = ResourceLocation.m_135820_(t.m_128461_("Potion"));
        Potion p = id == null ? null : BuiltInRegistries.f_256980_.m_7745_(id);
        return p == null ? Potions.f_43598_ : p;
    }
    public static ItemStack m_43549_(ItemStack stack, Potion potion) {
        ResourceLocation id = BuiltInRegistries.f_256980_.m_7981_(potion);
        if (potion == Potions.f_43598_) stack.m_41749_("Potion");
        else stack.m_41784_().m_128359_("Potion", String.valueOf(id));
        return stack;
    }
    public static ItemStack m_43552_(ItemStack stack, Collection<MobEffectInstance> effects) {
        if (effects.isEmpty()) return stack;
        CompoundTag t = stack.m_41784_();
        ListTag list = t.m_128437_("CustomPotionEffects", 9);
        for (MobEffectInstance e : effects) list.add(e.m_19555_(new CompoundTag()));
        t.m_128365_("CustomPotionEffects", list);
        return stack;
    }
}
