/*
 * Registers the Soul Forge block entity type, binding SoulForgeBlockEntity's constructor to the
 * block held in ModBlocks.SOUL_FORGE. The supplier calls ModBlocks.SOUL_FORGE.get(), so the block
 * must already be registered when this supplier runs.
 */
package com.talnolix.registry;

import com.talnolix.forge.SoulForgeBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Block entity registrations. */
public final class ModBlockEntities {

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "shadowslave");

    public static final RegistryObject<BlockEntityType<SoulForgeBlockEntity>> SOUL_FORGE =
            BLOCK_ENTITIES.register("soul_forge",
                    () -> BlockEntityType.Builder.m_155273_(SoulForgeBlockEntity::new, ModBlocks.SOUL_FORGE.get()).m_58966_(null));

    private ModBlockEntities() {
    }
}
