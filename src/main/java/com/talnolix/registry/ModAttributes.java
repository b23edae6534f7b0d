/*
 * Registers one ranged attribute, attaches it to a single entity type when the mod-bus
 * attribute-modification event fires, and offers a read helper for any living entity. The register
 * has to be attached to the mod event bus, or UNKNOWN_RESISTANCE has no entry for onModify and
 * unknownResistance to read. Entities whose type never received the attribute get no instance, and
 * the helper turns that into 0.
 */
package com.talnolix.registry;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Custom attributes.
 *
 * {@code shadowslave:unknown_resistance} is added to the player entity type.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModAttributes {

    /**
     * Entries registered here are created only when this register fires, so
     * UNKNOWN_RESISTANCE.get() is valid only after registration.
     */
    public static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "shadowslave");

    /** Ranged 0–100, default 0, synced to clients. */
    public static final RegistryObject<Attribute> UNKNOWN_RESISTANCE = ATTRIBUTES.register(
            "unknown_resistance",
            () -> new RangedAttribute("attribute.name.shadowslave.unknown_resistance", 0.0D, 0.0D, 100.0D)
                    .m_22084_(true));

    @SubscribeEvent
    public static void onModify(EntityAttributeModificationEvent event) {
        // Only entities of EntityType.f_20532_ get an instance of the attribute; every other
        // living entity falls into the null branch of unknownResistance.
        event.add(EntityType.f_20532_, UNKNOWN_RESISTANCE.get());
    }

    /** Current unknown-resistance value, read straight off the attribute; 0 if the entity lacks it. */
    public static double unknownResistance(LivingEntity entity) {
        AttributeInstance instance = entity.m_21051_(UNKNOWN_RESISTANCE.get());
        // The null check covers entities of any type not given the attribute in onModify: such an
        // entity yields 0.0 instead of a NullPointerException.
        return instance == null ? 0.0D : instance.m_22135_();
    }

    private ModAttributes() {
    }
}
