// Stand-in for Mojang's DataFixerUpper (serialization): only the members this mod calls.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** One field of a record codec (its map codec and its getter), or the whole record built from its fields. */
public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    public static final class Mu<O> implements K1 { }
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) { this.getter = getter; this.codec = codec; }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) { return new RecordCodecBuilder<>(getter, codec); }
    public static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) { return (RecordCodecBuilder<O, F>) box; }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) { return mapCodec(builder).codec(); }
    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) { return unbox(builder.apply(new Instance<>())).codec; }

    public static final class Instance<O> implements Applicative<RecordCodecBuilder.Mu<O>, Instance.Mu<O>> {
        public static final class Mu<O> implements Applicative.Mu { }

        /**
         * Only one to four fields can be grouped here, whereas DataFixerUpper's Instance.group has
         * overloads for up to sixteen.
         */
        public <T1> Products.P1<RecordCodecBuilder.Mu<O>, T1> group(App<RecordCodecBuilder.Mu<O>, T1> t1) { return new Products.P1<>(t1); }
        public <T1, T2> Products.P2<RecordCodecBuilder.Mu<O>, T1, T2> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2) {
            return new Products.P2<>(t1, t2);
        }
        public <T1, T2, T3> Products.P3<RecordCodecBuilder.Mu<O>, T1, T2, T3> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2,
                                                                                  App<RecordCodecBuilder.Mu<O>, T3> t3) {
            return new Products.P3<>(t1, t2, t3);
        }
        public <T1, T2, T3, T4> Products.P4<RecordCodecBuilder.Mu<O>, T1, T2, T3, T4> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2,
                                                                                          App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4) {
            return new Products.P4<>(t1, t2, t3, t4);
        }

        /** Decodes every field in order and builds the record; encodes every field through its getter. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override public <R> App<RecordCodecBuilder.Mu<O>, R> combine(List<App<RecordCodecBuilder.Mu<O>, ?>> parts, Function<Object[], R> constructor) {
            List<RecordCodecBuilder<O, Object>> fields = new ArrayList<>();
            for (App<RecordCodecBuilder.Mu<O>, ?> part : parts) fields.add((RecordCodecBuilder<O, Object>) (RecordCodecBuilder) part);
            MapCodec<R> codec = new MapCodec<>() {
                @Override public <T> DataResult<R> decode(DynamicOps<T> ops, Map<String, T> input) {
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        DataResult<Object> r = fields.get(i).codec.decode(ops, input);
                        // Decoding stops at the first failing field and passes on only its
                        // message, whereas DataFixerUpper's applicative combination goes through
                        // every field and joins the error messages.
                        if (!r.isSuccess()) return DataResult.error(() -> r.error().get().message());
                        values[i] = r.result().orElse(null);
                    }
                    return DataResult.success(constructor.apply(values));
                }
                @Override public <T> DataResult<Map<String, T>> encode(R value, DynamicOps<T> ops, Map<String, T> out) {
                    for (RecordCodecBuilder<O, Object> field : fields) {
                        DataResult<Map<String, T>> r = field.codec.encode(field.getter.apply((O) value), ops, out);
                        // Encoding likewise returns at the first failing field instead of
                        // collecting every field's error.
                        if (!r.isSuccess()) return r;
                    }
                    return DataResult.success(out);
                }
            };
            return new RecordCodecBuilder<>(o -> (R) o, codec);
        }
    }
}
