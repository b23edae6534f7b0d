/*
 * Registers two mob effects, frenzy and bleeding. Each effect class's no-argument constructor is
 * handed to the deferred register as its supplier, so an instance is created only when the
 * register fires.
 */
package com.talnolix.registry;

import com.talnolix.effect.BleedingEffect;
import com.talnolix.effect.FrenzyEffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Custom mob effects. */
public final class ModEffects {

    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "shadowslave");

    /**
     * FrenzyEffect::new acts as the supplier, so each get() returns the one instance the register
     * created.
     */
    public static final RegistryObject<MobEffect> FRENZY = EFFECTS.register("frenzy", FrenzyEffect::new);

    public static final RegistryObject<MobEffect> BLEEDING = EFFECTS.register("bleeding", BleedingEffect::new);

    private ModEffects() {}
}
