/*
 * Two deferred registers each register the soul_veins path. The feature entry constructs a new
 * SoulVeinFeature, while the modifier entry returns the existing static SoulVeinsModifier.CODEC
 * instead of creating a codec. Both registers must be attached to the mod event bus for the
 * feature and the codec to be available.
 */
package com.talnolix.registry;

import com.mojang.serialization.Codec;
import com.talnolix.compat.SoulVeinFeature;
import com.talnolix.compat.SoulVeinsModifier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.common.world.BiomeModifier;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Deferred registrations for the Soul Veins worldgen: the feature itself and the
 * biome-modifier codec that places it.
 */
public final class ModWorldgen {

    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.f_256833_, "shadowslave");

    /**
     * Keyed by Forge's biome-modifier serializer registry, so the entries here are codecs, not
     * biome modifiers themselves.
     */
    public static final DeferredRegister<Codec<? extends BiomeModifier>> BIOME_MODIFIERS =
            DeferredRegister.create(ForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS, "shadowslave");

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> SOUL_VEINS =
            FEATURES.register("soul_veins", SoulVeinFeature::new);

    /**
     * Same path as SOUL_VEINS but in a different registry, so the two ids do not collide. Each
     * get() returns that single static codec.
     */
    public static final RegistryObject<Codec<? extends BiomeModifier>> SOUL_VEINS_MODIFIER =
            BIOME_MODIFIERS.register("soul_veins", () -> SoulVeinsModifier.CODEC);

    private ModWorldgen() {
    }
}
