// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.util;

public interface INBTSerializable<T extends net.minecraft.nbt.Tag> {
    T serializeNBT();
    void deserializeNBT(T nbt);
}
