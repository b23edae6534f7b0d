// Stand-in for Mojang's DataFixerUpper (serialization): only the members this mod calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** Reads and writes some named fields of a map-shaped value. */
public abstract class MapCodec<A> {
    /**
     * Fields come from and go into a plain map with string keys, whereas DataFixerUpper's MapCodec
     * decodes from a MapLike and encodes into a RecordBuilder.
     */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }

    /** This as a codec of whole map values. */
    public Codec<A> codec() {
        MapCodec<A> fields = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return fields.encode(input, ops, new LinkedHashMap<>())
                        .map(m -> ops.createMap(m.entrySet().stream().map(e -> Pair.of(ops.createString(e.getKey()), e.getValue()))));
            }
            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T in) {
                return ops.getMapValues(in).flatMap(stream -> {
                    Map<String, T> map = new LinkedHashMap<>();
                    for (Pair<T, T> p : (Iterable<Pair<T, T>>) stream::iterator) {
                        DataResult<String> key = ops.getStringValue(p.getFirst());
                        if (!key.isSuccess()) return DataResult.error(() -> "Map key is not a string: " + p.getFirst());
                        map.put(key.result().orElse(null), p.getSecond());
                    }
                    return fields.decode(ops, map);
                });
            }
        };
    }
}
