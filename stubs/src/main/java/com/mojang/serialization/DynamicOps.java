// Stand-in for Mojang's DataFixerUpper (serialization): only the members this mod calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.stream.Stream;

/** How one data format (JSON, NBT) builds and takes apart numbers, strings, lists and maps. */
public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number value);
    T createString(String value);
    T createList(Stream<T> values);
    T createMap(Stream<Pair<T, T>> entries);
    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Stream<T>> getStream(T input);
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default T createByte(byte v) { return createNumeric(v); }
    default T createShort(short v) { return createNumeric(v); }
    default T createInt(int v) { return createNumeric(v); }
    default T createLong(long v) { return createNumeric(v); }
    default T createFloat(float v) { return createNumeric(v); }
    default T createDouble(double v) { return createNumeric(v); }
    default T createBoolean(boolean v) { return createByte((byte) (v ? 1 : 0)); }
    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }
}
