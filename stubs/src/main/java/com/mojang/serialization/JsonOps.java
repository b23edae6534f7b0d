// Stand-in for Mojang's DataFixerUpper (serialization): only the members this mod calls.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    /**
     * Unlike DataFixerUpper's JsonOps, which takes a compressed flag and also offers a COMPRESSED
     * instance, this constructor takes nothing, and the stub has only the uncompressed INSTANCE.
     */
    protected JsonOps() { }

    @Override public JsonElement empty() { return JsonNull.INSTANCE; }
    @Override public JsonElement createNumeric(Number value) { return new JsonPrimitive(value); }
    @Override public JsonElement createString(String value) { return new JsonPrimitive(value); }
    @Override public JsonElement createBoolean(boolean value) { return new JsonPrimitive(value); }
    @Override public JsonElement createList(Stream<JsonElement> values) { JsonArray a = new JsonArray(); values.forEach(a::add); return a; }
    @Override public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> entries) {
        JsonObject o = new JsonObject();
        entries.forEach(p -> o.add(p.getFirst().getAsString(), p.getSecond()));
        return o;
    }
    /**
     * Only a numeric primitive gives a number here, whereas DataFixerUpper's JsonOps also reads a
     * boolean primitive as 1 or 0.
     */
    @Override public DataResult<Number> getNumberValue(JsonElement in) {
        return in instanceof JsonPrimitive p && p.isNumber() ? DataResult.success(p.getAsNumber()) : DataResult.error(() -> "Not a number: " + in);
    }
    @Override public DataResult<Boolean> getBooleanValue(JsonElement in) {
        if (in instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean());
        return getNumberValue(in).map(n -> n.byteValue() != 0);
    }
    @Override public DataResult<String> getStringValue(JsonElement in) {
        return in instanceof JsonPrimitive p && p.isString() ? DataResult.success(p.getAsString()) : DataResult.error(() -> "Not a string: " + in);
    }
    @Override public DataResult<Stream<JsonElement>> getStream(JsonElement in) {
        return in instanceof JsonArray a ? DataResult.success(StreamSupport.stream(a.spliterator(), false)) : DataResult.error(() -> "Not a json array: " + in);
    }
    @Override public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement in) {
        return in instanceof JsonObject o
                ? DataResult.success(o.entrySet().stream().map(e -> Pair.of((JsonElement) new JsonPrimitive(e.getKey()), e.getValue())))
                : DataResult.error(() -> "Not a JSON object: " + in);
    }
    @Override public String toString() { return "JSON"; }
}
