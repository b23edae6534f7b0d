// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.alchemy;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;

public class Potion {
    @Nullable private final String name;
    private final List<MobEffectInstance> effects;
    public Potion(MobEffectInstance... effects) { this(null, effects); }
    public Potion(@Nullable String name, MobEffectInstance... effects) { this.name = name; this.effects = List.of(effects); }
    public String m_43492_(String prefix) { // name with a prefix, e.g. item.minecraft.potion.effect.healing
        if (name != null) return prefix + name;
        ResourceLocation id = BuiltInRegistries.f_256980_.m_7981_(this);
        return prefix + (id == null ? "empty" : id.m_135815_());
    }
    public List<MobEffectInstance> m_43488_() { return effects; }
    public boolean m_43491_() { for (MobEffectInstance e : effects) if (e.m_19544_().m_8093_()) return true; return false; }
}
