// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> f_58918_ = register("chest", Builder.m_155273_(ChestBlockEntity::new, Blocks.f_50087_)); // CHEST
    /**
     * Only four blocks are valid for signs here; Minecraft lists every standing and wall sign of
     * each wood.
     */
    public static final BlockEntityType<SignBlockEntity> f_58924_ = register("sign", Builder.m_155273_(SignBlockEntity::new, Blocks.f_50095_, // SIGN
            Blocks.f_50159_, Blocks.f_50160_, Blocks.f_50163_));
    public static final BlockEntityType<BarrelBlockEntity> f_58941_ = register("barrel", Builder.m_155273_(BarrelBlockEntity::new, Blocks.f_50618_)); // BARREL

    private final BlockEntitySupplier<? extends T> factory;
    private Set<Block> validBlocks; // replaced whole by mods that add blocks to a type

    /**
     * The data type is ignored here; Minecraft keeps it.
     */
    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, com.mojang.datafixers.types.Type<?> dataType) { this.factory = factory; this.validBlocks = validBlocks; }

    /**
     * This passes null as the data type; Minecraft looks up a data-fixer type for the id.
     */
    private static <T extends BlockEntity> BlockEntityType<T> register(String id, Builder<T> builder) { return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, builder.m_58966_(null)); }

    public T m_155264_(BlockPos pos, BlockState state) { return factory.m_155267_(pos, state); } // create
    public boolean m_155262_(BlockState state) { return validBlocks.contains(state.m_60734_()); } // isValid

    public interface BlockEntitySupplier<T extends BlockEntity> {
        T m_155267_(BlockPos pos, BlockState state); // create
    }

    public static class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;
        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) { this.factory = factory; this.validBlocks = validBlocks; }
        /**
         * Set.of throws on a repeated block; Minecraft's ImmutableSet.copyOf keeps a single copy.
         */
        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... blocks) { return new Builder<>(factory, Set.of(blocks)); } // of
        public BlockEntityType<T> m_58966_(com.mojang.datafixers.types.Type<?> dataType) { return new BlockEntityType<>(factory, validBlocks, dataType); } // build
    }
}
