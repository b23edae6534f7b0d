// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

public interface EntityDataSerializer<T> {
    void m_6856_(FriendlyByteBuf buf, T value);                                           // write
    T m_6709_(FriendlyByteBuf buf);                                                       // read
    default T m_7020_(T value) { return value; }                                          // copy
    default EntityDataAccessor<T> m_135021_(int id) { return new EntityDataAccessor<>(id, this); } // createAccessor

    static <T> EntityDataSerializer<T> m_238095_(FriendlyByteBuf.Writer<T> writer, FriendlyByteBuf.Reader<T> reader) { // simple
        return new EntityDataSerializer<>() {
            @Override public void m_6856_(FriendlyByteBuf buf, T value) { writer.accept(buf, value); }
            @Override public T m_6709_(FriendlyByteBuf buf) { return reader.apply(buf); }
        };
    }
}
