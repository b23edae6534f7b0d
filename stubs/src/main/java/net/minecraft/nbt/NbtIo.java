// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

import java.io.*;

// Binary NBT as vanilla reads and writes it; files are gzip-compressed.
public class NbtIo {
    public static CompoundTag m_128937_(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new java.util.zip.GZIPInputStream(new FileInputStream(file))))) { return m_128928_(in); }
    }
    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new java.util.zip.GZIPOutputStream(new FileOutputStream(file))))) { m_128941_(tag, out); }
    }
    public static CompoundTag m_128928_(DataInput in) throws IOException {
        byte id = in.readByte();
        if (id != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) read(id, in, 0);
    }
    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND); out.writeUTF(""); write(tag, out);
    }

    private static Tag read(byte id, DataInput in, int depth) throws IOException {
        // Too-deep input fails with IOException here, checked at every tag; vanilla throws
        // RuntimeException from list and compound loading.
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (id) {
            case Tag.TAG_BYTE: return ByteTag.m_128266_(in.readByte());
            case Tag.TAG_SHORT: return ShortTag.m_129258_(in.readShort());
            case Tag.TAG_INT: return IntTag.m_128679_(in.readInt());
            case Tag.TAG_LONG: return LongTag.m_128882_(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.m_128566_(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.m_128500_(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: { byte[] a = new byte[in.readInt()]; in.readFully(a); return new ByteArrayTag(a); }
            case Tag.TAG_STRING: return StringTag.m_129297_(in.readUTF());
            case Tag.TAG_INT_ARRAY: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new IntArrayTag(a); }
            case Tag.TAG_LONG_ARRAY: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new LongArrayTag(a); }
            case Tag.TAG_LIST: {
                byte type = in.readByte(); int n = in.readInt();
                ListTag l = new ListTag();
                for (int i = 0; i < n; i++) l.add(read(type, in, depth + 1));
                return l;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) { String k = in.readUTF(); c.m_128365_(k, read(t, in, depth + 1)); }
                return c;
            }
            default: throw new IOException("Invalid tag id: " + id);
        }
    }

    private static void write(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof NumericTag n) {
            switch (tag.m_7060_()) {
                case Tag.TAG_BYTE -> out.writeByte(n.m_7063_());
                case Tag.TAG_SHORT -> out.writeShort(n.m_7053_());
                case Tag.TAG_INT -> out.writeInt(n.m_7047_());
                case Tag.TAG_LONG -> out.writeLong(n.m_7046_());
                case Tag.TAG_FLOAT -> out.writeFloat(n.m_7057_());
                default -> out.writeDouble(n.m_7061_());
            }
        } else if (tag instanceof ByteArrayTag a) { out.writeInt(a.size()); out.write(a.m_128227_()); }
        else if (tag instanceof StringTag s) out.writeUTF(s.m_7916_());
        else if (tag instanceof IntArrayTag a) { out.writeInt(a.size()); for (int v : a.m_128648_()) out.writeInt(v); }
        else if (tag instanceof LongArrayTag a) { out.writeInt(a.size()); for (long v : a.m_128851_()) out.writeLong(v); }
        else if (tag instanceof ListTag l) {
            out.writeByte(l.isEmpty() ? Tag.TAG_END : l.m_7264_()); out.writeInt(l.size());
            for (Tag t : l) write(t, out);
        } else if (tag instanceof CompoundTag c) {
            for (String k : c.m_128431_()) {
                Tag t = c.m_128423_(k);
                out.writeByte(t.m_7060_()); out.writeUTF(k); write(t, out);
            }
            out.writeByte(Tag.TAG_END);
        }
    }
}
