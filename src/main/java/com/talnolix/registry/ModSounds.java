/*
 * Registers five sound events, two charge/fire pairs and one call sound. Each is created by
 * m_262824_ from TalnoLix.id with the same path as its registry name. Events are built only when
 * the register fires, so callers must use get() after registration.
 */
package com.talnolix.registry;

import com.talnolix.TalnoLix;

import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Custom sound events. */
public final class ModSounds {

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "shadowslave");

    /**
     * The registry name and the path passed to TalnoLix.id are both atomic_charge. The entries
     * below keep the same one-name-per-sound pattern, so a rename has to change both strings.
     */
    public static final RegistryObject<SoundEvent> ATOMIC_CHARGE = SOUNDS.register("atomic_charge",
            () -> SoundEvent.m_262824_(TalnoLix.id("atomic_charge")));

    public static final RegistryObject<SoundEvent> ATOMIC_FIRE = SOUNDS.register("atomic_fire",
            () -> SoundEvent.m_262824_(TalnoLix.id("atomic_fire")));

    public static final RegistryObject<SoundEvent> GRAVITY_CHARGE = SOUNDS.register("gravity_charge",
            () -> SoundEvent.m_262824_(TalnoLix.id("gravity_charge")));

    public static final RegistryObject<SoundEvent> GRAVITY_FIRE = SOUNDS.register("gravity_fire",
            () -> SoundEvent.m_262824_(TalnoLix.id("gravity_fire")));

    public static final RegistryObject<SoundEvent> ZERO_CALL = SOUNDS.register("zero_call",
            () -> SoundEvent.m_262824_(TalnoLix.id("zero_call")));

    /**
     * The private constructor keeps this a holder of static entries only.
     */
    private ModSounds() {
    }
}
