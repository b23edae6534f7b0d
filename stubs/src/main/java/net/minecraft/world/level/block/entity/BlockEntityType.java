// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends net.minecraft.world.level.block.entity.BlockEntity> {

    public interface BlockEntitySupplier<T extends net.minecraft.world.level.block.entity.BlockEntity> {
    }

    public static class Builder<T extends net.minecraft.world.level.block.entity.BlockEntity> {
    }
}
