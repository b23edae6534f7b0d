// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

public class NbtOps implements com.mojang.serialization.DynamicOps<Tag> {
    public static final NbtOps f_128958_ = new NbtOps();
    protected NbtOps() {}

    // DynamicOps over tags (added by the server helper, for codecs such as Level.f_46427_).
    @Override public Tag empty() { return new CompoundTag(); }
    /**
     * Keeps the boxed type here; vanilla always makes a double tag.
     */
    @Override public Tag createNumeric(Number n) {
        if (n instanceof Byte b) return ByteTag.m_128266_(b);
        if (n instanceof Short s) return ShortTag.m_129258_(s);
        if (n instanceof Integer i) return IntTag.m_128679_(i);
        if (n instanceof Long l) return LongTag.m_128882_(l);
        if (n instanceof Float f) return FloatTag.m_128566_(f);
        return DoubleTag.m_128500_(n.doubleValue());
    }
    @Override public Tag createString(String s) { return StringTag.m_129297_(s); }
    /**
     * Always a list tag here; vanilla packs all-byte, all-int or all-long streams into array tags.
     */
    @Override public Tag createList(java.util.stream.Stream<Tag> values) { ListTag l = new ListTag(); values.forEach(l::add); return l; }
    @Override public Tag createMap(java.util.stream.Stream<com.mojang.datafixers.util.Pair<Tag, Tag>> entries) {
        CompoundTag c = new CompoundTag();
        entries.forEach(p -> c.m_128365_(p.getFirst().m_7916_(), p.getSecond()));
        return c;
    }
    @Override public com.mojang.serialization.DataResult<Number> getNumberValue(Tag t) {
        return t instanceof NumericTag n ? com.mojang.serialization.DataResult.success(n.m_8103_()) : com.mojang.serialization.DataResult.error(() -> "Not a number");
    }
    @Override public com.mojang.serialization.DataResult<String> getStringValue(Tag t) {
        return t instanceof StringTag s ? com.mojang.serialization.DataResult.success(s.m_7916_()) : com.mojang.serialization.DataResult.error(() -> "Not a string");
    }
    @Override public com.mojang.serialization.DataResult<java.util.stream.Stream<Tag>> getStream(Tag t) {
        return t instanceof ListTag l ? com.mojang.serialization.DataResult.success(l.stream()) : com.mojang.serialization.DataResult.error(() -> "Not a list: " + t);
    }
    @Override public com.mojang.serialization.DataResult<java.util.stream.Stream<com.mojang.datafixers.util.Pair<Tag, Tag>>> getMapValues(Tag t) {
        if (!(t instanceof CompoundTag c)) return com.mojang.serialization.DataResult.error(() -> "Not a map: " + t);
        return com.mojang.serialization.DataResult.success(c.m_128431_().stream().map(k -> com.mojang.datafixers.util.Pair.of(createString(k), c.m_128423_(k))));
    }
}
