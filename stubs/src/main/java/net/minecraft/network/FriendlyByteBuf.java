// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** A packet buffer over a netty ByteBuf; every write has the matching read. */
public class FriendlyByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;
    /**
     * Wrapped, not inherited: vanilla's buffer is itself a ByteBuf that forwards to its source.
     */
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public ByteBuf unwrap() { return source; }
    public int readableBytes() { return source.readableBytes(); }
    public boolean isReadable() { return source.isReadable(); }

    // ---- plain values (ByteBuf's own names)
    public FriendlyByteBuf writeBoolean(boolean v) { source.writeBoolean(v); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeByte(int v) { source.writeByte(v); return this; }
    public byte readByte() { return source.readByte(); }
    public short readUnsignedByte() { return source.readUnsignedByte(); }
    public FriendlyByteBuf writeShort(int v) { source.writeShort(v); return this; }
    public short readShort() { return source.readShort(); }
    public FriendlyByteBuf writeInt(int v) { source.writeInt(v); return this; }
    public int readInt() { return source.readInt(); }
    public FriendlyByteBuf writeLong(long v) { source.writeLong(v); return this; }
    public long readLong() { return source.readLong(); }
    public FriendlyByteBuf writeFloat(float v) { source.writeFloat(v); return this; }
    public float readFloat() { return source.readFloat(); }
    public FriendlyByteBuf writeDouble(double v) { source.writeDouble(v); return this; }
    public double readDouble() { return source.readDouble(); }
    public FriendlyByteBuf writeBytes(byte[] v) { source.writeBytes(v); return this; }
    public FriendlyByteBuf readBytes(byte[] into) { source.readBytes(into); return this; }

    // ---- variable-length numbers: 7 bits a byte, high bit set while more follow
    public FriendlyByteBuf m_130130_(int value) {                                         // writeVarInt
        while ((value & ~0x7F) != 0) { source.writeByte(value & 0x7F | 0x80); value >>>= 7; }
        source.writeByte(value);
        return this;
    }
    public int m_130242_() {                                                              // readVarInt
        int value = 0, shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }
    public FriendlyByteBuf m_130103_(long value) {                                        // writeVarLong
        while ((value & ~0x7FL) != 0) { source.writeByte((int) (value & 0x7F) | 0x80); value >>>= 7; }
        source.writeByte((int) value);
        return this;
    }
    public long m_130258_() {                                                             // readVarLong
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    // ---- strings, ids, text
    public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, MAX_STRING_LENGTH); } // writeUtf
    public FriendlyByteBuf m_130072_(String s, int maxLength) {                           // writeUtf
        // Throws IllegalArgumentException here and checks only the char count; vanilla throws
        // EncoderException and also rejects more than three encoded bytes per allowed char.
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }
    public String m_130277_() { return m_130136_(MAX_STRING_LENGTH); }                   // readUtf
    public String m_130136_(int maxLength) {                                              // readUtf
        int length = m_130242_();
        // Limits fail with IllegalStateException here; vanilla throws DecoderException for the
        // same checks.
        if (length > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String s = source.toString(source.readerIndex(), length, StandardCharsets.UTF_8);
        source.readerIndex(source.readerIndex() + length);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }
    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }   // writeResourceLocation
    public ResourceLocation m_130281_() { return new ResourceLocation(m_130136_(MAX_STRING_LENGTH)); } // readResourceLocation
    public FriendlyByteBuf m_130083_(Component c) { return m_130072_(Component.Serializer.m_130703_(c), 262144); } // writeComponent
    public Component m_130238_() { return Component.Serializer.m_130701_(m_130136_(262144)); }   // readComponent

    // ---- game values
    public FriendlyByteBuf m_130077_(UUID id) { source.writeLong(id.getMostSignificantBits()); source.writeLong(id.getLeastSignificantBits()); return this; } // writeUUID
    public UUID m_130259_() { return new UUID(source.readLong(), source.readLong()); }   // readUUID
    public FriendlyByteBuf m_130064_(BlockPos pos) { source.writeLong(pos.m_121878_()); return this; } // writeBlockPos
    public BlockPos m_130135_() { return BlockPos.m_122022_(source.readLong()); }        // readBlockPos
    /** Registry entries go by their id here (the stand-in registries have no numeric ids). */
    public <T> void m_236818_(Registry<T> registry, T value) { m_130085_(registry.m_7981_(value)); }      // writeId
    public <T> T m_236816_(Registry<T> registry) { return registry.m_7745_(m_130281_()); }               // readById
    public FriendlyByteBuf m_130068_(Enum<?> value) { return m_130130_(value.ordinal()); } // writeEnum
    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; } // readEnum

    /** A compound as binary NBT, or a single end byte for null. */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {                                   // writeNbt
        if (tag == null) { source.writeByte(0); return this; }
        // Vanilla wraps this failure in EncoderException rather than UncheckedIOException.
        try { NbtIo.m_128941_(tag, new ByteBufOutputStream(source)); } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }
    public CompoundTag m_130260_() {                                                      // readNbt
        // No size quota here and IOException becomes UncheckedIOException; vanilla reads with a 2
        // MiB accounter and wraps failures in EncoderException.
        int start = source.readerIndex();
        if (source.readByte() == 0) return null;
        source.readerIndex(start);
        try { return NbtIo.m_128928_(new ByteBufInputStream(source)); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    /** Presence flag, then the stack saved as NBT. */
    public FriendlyByteBuf m_130055_(ItemStack stack) {                                   // writeItem
        // Vanilla sends the item's registry id, a count byte and a tag compound instead of the
        // whole saved stack.
        if (stack.m_41619_()) return writeBoolean(false);
        writeBoolean(true);
        return m_130079_(stack.m_41739_(new CompoundTag()));
    }
    public ItemStack m_130267_() {                                                        // readItem
        if (!readBoolean()) return ItemStack.f_41583_;
        CompoundTag tag = m_130260_();
        return tag == null ? ItemStack.f_41583_ : ItemStack.m_41712_(tag);
    }
    public FriendlyByteBuf m_130087_(byte[] bytes) { m_130130_(bytes.length); source.writeBytes(bytes); return this; } // writeByteArray
    /**
     * No length check here; vanilla rejects a length above the readable bytes.
     */
    public byte[] m_130052_() { byte[] b = new byte[m_130242_()]; source.readBytes(b); return b; }                  // readByteArray
    public FriendlyByteBuf m_130089_(int[] values) { m_130130_(values.length); for (int v : values) m_130130_(v); return this; } // writeVarIntArray
    /**
     * Unchecked count here; vanilla rejects one above the readable bytes.
     */
    public int[] m_130100_() { int[] a = new int[m_130242_()]; for (int i = 0; i < a.length; i++) a[i] = m_130242_(); return a; } // readVarIntArray

    // ---- collections: a var-int count, then the elements
    public <T> void m_236828_(Collection<T> values, Writer<T> writer) {                   // writeCollection
        m_130130_(values.size());
        for (T v : values) writer.accept(this, v);
    }
    public <T, C extends Collection<T>> C m_236838_(IntFunction<C> factory, Reader<T> reader) { // readCollection
        int n = m_130242_();
        C out = factory.apply(n);
        for (int i = 0; i < n; i++) out.add(reader.apply(this));
        return out;
    }
    public <T> List<T> m_236845_(Reader<T> reader) { return m_236838_(ArrayList::new, reader); } // readList
    public <K, V> void m_236831_(Map<K, V> map, Writer<K> keys, Writer<V> values) {       // writeMap
        m_130130_(map.size());
        map.forEach((k, v) -> { keys.accept(this, k); values.accept(this, v); });
    }
    public <K, V> Map<K, V> m_236847_(Reader<K> keys, Reader<V> values) {                 // readMap
        int n = m_130242_();
        // Keeps wire order; vanilla's two-reader form builds a HashMap.
        Map<K, V> out = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) { K k = keys.apply(this); out.put(k, values.apply(this)); }
        return out;
    }
    public <T> void m_236835_(Optional<T> value, Writer<T> writer) {                      // writeOptional
        writeBoolean(value.isPresent());
        value.ifPresent(v -> writer.accept(this, v));
    }
    public <T> Optional<T> m_236860_(Reader<T> reader) { return readBoolean() ? Optional.of(reader.apply(this)) : Optional.empty(); } // readOptional

    @FunctionalInterface public interface Writer<T> extends BiConsumer<FriendlyByteBuf, T> { }
    @FunctionalInterface public interface Reader<T> extends Function<FriendlyByteBuf, T> { }
}
