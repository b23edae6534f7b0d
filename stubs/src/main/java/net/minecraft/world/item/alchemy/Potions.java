// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

// Vanilla potions the mod names, registered under their vanilla ids when this class loads.
public class Potions {
    public static final Potion f_43598_ = reg("empty", new Potion());
    public static final Potion f_43599_ = reg("water", new Potion());
    public static final Potion f_43623_ = reg("healing", new Potion(new MobEffectInstance(MobEffects.f_19601_, 1)));
    public static final Potion f_43581_ = reg("strong_healing", new Potion("healing", new MobEffectInstance(MobEffects.f_19601_, 1, 1)));

    private static Potion reg(String id, Potion p) {
        return Registry.m_122965_(BuiltInRegistries.f_256980_, new ResourceLocation("minecraft", id), p);
    }
}
