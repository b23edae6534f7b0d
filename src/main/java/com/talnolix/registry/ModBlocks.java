/*
 * Declares six blocks, each built by a supplier that chains block property calls and wraps them in
 * a block class: DropExperienceBlock for the three ores, and SacredShrineBlock, NightmareSeedBlock
 * and SoulForgeBlock for the rest. The ores share one instrument and the m_60999_ call but differ
 * in map colour, strength pair, sound, m_60953_ value and experience range. The shore ore uses 5
 * and a 5–9 range, while the other two use 3 and 3–7. Shrine and seed both pass -1 and 3,600,000
 * as their strength pair.
 */
package com.talnolix.registry;

import com.talnolix.forge.SoulForgeBlock;
import com.talnolix.nightmare.second.NightmareSeedBlock;
import com.talnolix.sacred.SacredShrineBlock;

import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Block registrations: the three soul crystal ores, the sacred shrine, the
 * nightmare seed and the Soul Forge.
 */
public final class ModBlocks {

    /**
     * Suppliers passed to this register run only when it fires during registration, so no block
     * instance exists before then. ModBlockEntities.SOUL_FORGE calls SOUL_FORGE.get() inside its
     * own supplier and depends on blocks being registered first. Each id string becomes the
     * block's registry path, so renaming one changes its id.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "shadowslave");

    // --- Soul Crystal Ore: drops 3-7 experience.
    public static final RegistryObject<Block> SOUL_CRYSTAL_ORE = BLOCKS.register("soul_crystal_ore",
            () -> new DropExperienceBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283947_)
                    .m_280658_(NoteBlockInstrument.BASEDRUM)
                    .m_60999_()
                    .m_60913_(3.0F, 3.0F)
                    .m_60953_(state -> 3),
                    UniformInt.m_146622_(3, 7)));

    // --- Deepslate Soul Crystal Ore: harder variant, drops 3-7 experience.
    public static final RegistryObject<Block> DEEPSLATE_SOUL_CRYSTAL_ORE = BLOCKS.register("deepslate_soul_crystal_ore",
            () -> new DropExperienceBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283875_)
                    .m_280658_(NoteBlockInstrument.BASEDRUM)
                    .m_60999_()
                    .m_60913_(4.5F, 3.0F)
                    .m_60918_(SoundType.f_154677_)
                    .m_60953_(state -> 3),
                    UniformInt.m_146622_(3, 7)));

    // --- Shore Soul Crystal Ore: brighter, tougher variant, drops 5-9 experience.
    public static final RegistryObject<Block> SHORE_SOUL_CRYSTAL_ORE = BLOCKS.register("shore_soul_crystal_ore",
            () -> new DropExperienceBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283927_)
                    .m_280658_(NoteBlockInstrument.BASEDRUM)
                    .m_60999_()
                    .m_60913_(4.0F, 6.0F)
                    .m_60918_(SoundType.f_56730_)
                    .m_60953_(state -> 5),
                    UniformInt.m_146622_(5, 9)));

    // --- Sacred Shrine: unbreakable and drops nothing.
    public static final RegistryObject<Block> SACRED_SHRINE = BLOCKS.register("sacred_shrine",
            () -> new SacredShrineBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283927_)
                    .m_60913_(-1.0F, 3_600_000.0F) // -1 destroy time: unbreakable
                    .m_60953_(state -> 12)
                    .m_222994_()));

    // --- Nightmare Seed: unbreakable, drops nothing, cannot be pushed.
    public static final RegistryObject<Block> NIGHTMARE_SEED = BLOCKS.register("nightmare_seed",
            () -> new NightmareSeedBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283889_)
                    .m_60913_(-1.0F, 3_600_000.0F) // unbreakable
                    .m_222994_() // drops nothing
                    .m_60955_() // no occlusion
                    .m_60953_(state -> 15) // light level 15
                    .m_60918_(SoundType.f_154654_)
                    .m_278166_(PushReaction.BLOCK))); // immovable

    // --- Soul Forge: crafting station backed by SoulForgeBlockEntity.
    public static final RegistryObject<Block> SOUL_FORGE = BLOCKS.register("soul_forge",
            () -> new SoulForgeBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283927_)
                    .m_280658_(NoteBlockInstrument.BASEDRUM)
                    .m_60999_()
                    .m_60913_(5.0F, 1200.0F)
                    .m_60918_(SoundType.f_56730_)
                    .m_60953_(state -> 9)));

    /**
     * The private constructor prevents instances, since the class only holds static registry
     * entries.
     */
    private ModBlocks() {
    }
}
