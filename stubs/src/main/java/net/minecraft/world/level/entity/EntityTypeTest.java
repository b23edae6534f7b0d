// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.entity;

import javax.annotation.Nullable;

public interface EntityTypeTest<B, T extends B> {
    @Nullable T m_141992_(B value); // tryCast

    static <B, T extends B> EntityTypeTest<B, T> m_156916_(Class<T> type) { // forClass
        return new EntityTypeTest<>() {
            @Override public T m_141992_(B value) { return type.isInstance(value) ? type.cast(value) : null; }
        };
    }
}
