// Stand-in for DataFixerUpper's result of a codec operation: a value or an error message (with an optional partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final Supplier<String> error;

    private DataResult(R value, Supplier<String> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }

    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message); }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) { return new DataResult<>(partial, message); }

    public boolean isSuccess() { return error == null; }

    public boolean isError() { return error != null; }

    public Optional<R> result() { return error == null ? Optional.ofNullable(value) : Optional.empty(); }

    public Optional<R> partialValue() { return Optional.ofNullable(value); }

    public Optional<Error<R>> error() { return error == null ? Optional.empty() : Optional.of(new Error<>(error.get(), value)); }

    public String message() { return error == null ? null : error.get(); }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        if (error == null) return success(f.apply(value));
        return new DataResult<>(value == null ? null : f.apply(value), error);
    }

    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
        // An error drops its partial value here without calling f, while DataFixerUpper applies f
        // to the partial and joins the two error messages.
        if (error == null) return f.apply(value);
        return new DataResult<>(null, error);
    }

    public DataResult<R> mapError(Function<String, String> f) {
        if (error == null) return this;
        Supplier<String> old = error;
        return new DataResult<>(value, () -> f.apply(old.get()));
    }

    public DataResult<R> setPartial(R partial) { return error == null ? this : new DataResult<>(partial, error); }

    public DataResult<R> ifSuccess(Consumer<? super R> action) {
        if (error == null) action.accept(value);
        return this;
    }

    public DataResult<R> ifError(Consumer<? super Error<R>> action) {
        if (error != null) action.accept(new Error<>(error.get(), value));
        return this;
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) onError.accept(error.get());
        return Optional.ofNullable(value);
    }

    public Optional<R> resultOrPartial() { return Optional.ofNullable(value); }

    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error.get());
        return value;
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (error != null) throw exception.apply(error.get());
        return value;
    }

    public R getPartialOrThrow() {
        if (value != null) return value;
        throw new IllegalStateException(error == null ? "No value" : error.get());
    }

    @Override
    public String toString() { return error == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + error.get() + "']"; }

    public record Error<R>(String message, R partial) {
        public Optional<R> partialValue() { return Optional.ofNullable(partial); }
    }
}
