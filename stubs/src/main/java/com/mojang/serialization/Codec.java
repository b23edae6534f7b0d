// Stand-in for Mojang's DataFixerUpper (serialization): only the members this mod calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/** Turns values of A into a data format through {@link DynamicOps} and back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<String> STRING = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String v) { return DataResult.success(ops.createString(v)); }
        @Override public <T> DataResult<String> parse(DynamicOps<T> ops, T in) { return ops.getStringValue(in); }
    };
    Codec<Boolean> BOOL = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean v) { return DataResult.success(ops.createBoolean(v)); }
        @Override public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T in) { return ops.getBooleanValue(in); }
    };
    Codec<Integer> INT = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer v) { return DataResult.success(ops.createInt(v)); }
        @Override public <T> DataResult<Integer> parse(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::intValue); }
    };
    Codec<Long> LONG = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Long v) { return DataResult.success(ops.createLong(v)); }
        @Override public <T> DataResult<Long> parse(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::longValue); }
    };
    Codec<Float> FLOAT = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Float v) { return DataResult.success(ops.createFloat(v)); }
        @Override public <T> DataResult<Float> parse(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::floatValue); }
    };
    Codec<Double> DOUBLE = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Double v) { return DataResult.success(ops.createDouble(v)); }
        @Override public <T> DataResult<Double> parse(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::doubleValue); }
    };

    /** A map written as an object; keys through {@code keyCodec}. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> map) {
                List<Pair<T, T>> entries = new ArrayList<>();
                for (Map.Entry<K, V> e : map.entrySet()) {
                    Optional<T> k = keyCodec.encodeStart(ops, e.getKey()).result(), v = valueCodec.encodeStart(ops, e.getValue()).result();
                    if (k.isEmpty() || v.isEmpty()) return DataResult.error(() -> "Cannot encode map entry " + e);
                    entries.add(Pair.of(k.get(), v.get()));
                }
                return DataResult.success(ops.createMap(entries.stream()));
            }
            @Override public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T in) {
                return ops.getMapValues(in).flatMap(stream -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Pair<T, T> p : (Iterable<Pair<T, T>>) stream::iterator) {
                        DataResult<K> k = keyCodec.parse(ops, p.getFirst());
                        DataResult<V> v = valueCodec.parse(ops, p.getSecond());
                        // The first entry whose key or value fails ends decoding with an error and
                        // no partial map. DataFixerUpper's map codec instead gathers the errors
                        // and keeps the decoded entries as a partial result.
                        if (!k.isSuccess()) return DataResult.error(() -> k.error().get().message());
                        if (!v.isSuccess()) return DataResult.error(() -> v.error().get().message());
                        out.put(k.result().orElse(null), v.result().orElse(null));
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> list) {
                List<T> out = new ArrayList<>();
                for (A a : list) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    // Encoding and decoding both stop at the first failing element with no partial
                    // list. DataFixerUpper's list codec gathers the errors and keeps the good
                    // elements as a partial result.
                    if (!r.isSuccess()) return r;
                    out.add(r.result().orElse(null));
                }
                return DataResult.success(ops.createList(out.stream()));
            }
            @Override public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T in) {
                return ops.getStream(in).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    for (T t : (Iterable<T>) stream::iterator) {
                        DataResult<A> r = element.parse(ops, t);
                        if (!r.isSuccess()) return DataResult.error(() -> r.error().get().message());
                        out.add(r.result().orElse(null));
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) { return base.encodeStart(ops, from.apply(input)); }
            @SuppressWarnings("unchecked")
            @Override public <T> DataResult<S> parse(DynamicOps<T> ops, T in) { return base.parse(ops, in).flatMap(a -> (DataResult<S>) to.apply(a)); }
        };
    }

    /** This codec as the value of field {@code name} of a record. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                return value == null ? DataResult.error(() -> "No key " + name + " in " + input.keySet()) : codec.parse(ops, value);
            }
            @Override public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out) {
                return codec.encodeStart(ops, value).map(t -> { out.put(name, t); return out; });
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                return value == null ? DataResult.success(Optional.empty()) : codec.parse(ops, value).map(Optional::of);
            }
            @Override public <T> DataResult<Map<String, T>> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> out) {
                return value.isEmpty() ? DataResult.success(out) : codec.encodeStart(ops, value.get()).map(t -> { out.put(name, t); return out; });
            }
        };
    }

    /** A missing field reads as {@code defaultValue}; the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        MapCodec<Optional<A>> optional = optionalFieldOf(name);
        return new MapCodec<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) { return optional.decode(ops, input).map(o -> o.orElse(defaultValue)); }
            @Override public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out) {
                return optional.encode(Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value), ops, out);
            }
        };
    }
}
