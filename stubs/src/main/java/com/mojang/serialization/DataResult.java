// Stand-in for Mojang's DataFixerUpper (serialization): only the members this mod calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** A value, or the message saying why there is none. */
public final class DataResult<R> {
    private final R value;
    private final Supplier<String> error;

    private DataResult(R value, Supplier<String> error) { this.value = value; this.error = error; }
    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message); }

    public Optional<R> result() { return error == null ? Optional.ofNullable(value) : Optional.empty(); }
    public Optional<PartialResult<R>> error() { return error == null ? Optional.empty() : Optional.of(new PartialResult<>(error.get())); }
    public boolean isSuccess() { return error == null; }
    public <T> DataResult<T> map(Function<? super R, ? extends T> f) { return error == null ? success(f.apply(value)) : error(error); }
    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> f) { return error == null ? f.apply(value) : error(error); }
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) onError.accept(error.get());
        return result();
    }
    /**
     * No partial value is kept, so allowPartial is ignored and every error calls onError and then
     * throws, and resultOrPartial above gives empty. DataFixerUpper returns the partial value in
     * both cases when one exists.
     */
    public R getOrThrow(boolean allowPartial, Consumer<String> onError) {
        if (error == null) return value;
        String message = error.get();
        onError.accept(message);
        throw new RuntimeException(message);
    }

    public record PartialResult<R>(String message) { }

    @Override public String toString() { return error == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + error.get() + "']"; }
}
